/*
 * Wraps a bare list of rate items for a bulk update. It has no rowVersion of its own and declares
 * no constraints on the list.
 */
package de.minerel.erp.common.request.contract;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Labor Union Wage Groups Update Items Details")
public class LaborUnionWageGroupRatesUpdateRequest {

  private List<LaborUnionWageGroupRateUpdateItem> items;

  public List<LaborUnionWageGroupRateUpdateItem> getItems() {
    return items;
  }

  public void setItems(
      List<LaborUnionWageGroupRateUpdateItem> items) {
    this.items = items;
  }
}

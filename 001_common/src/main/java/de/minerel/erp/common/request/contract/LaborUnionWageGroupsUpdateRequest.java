/*
 * Wraps a list of wage group items for a bulk update, with no rowVersion of its own and no
 * constraints on the list.
 */
package de.minerel.erp.common.request.contract;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Labor Union Wage Groups Update Items Details")
public class LaborUnionWageGroupsUpdateRequest {

  private List<LaborUnionWageGroupUpdateItem> items;

  public List<LaborUnionWageGroupUpdateItem> getItems() {
    return items;
  }

  public void setItems(List<LaborUnionWageGroupUpdateItem> items) {
    this.items = items;
  }
}

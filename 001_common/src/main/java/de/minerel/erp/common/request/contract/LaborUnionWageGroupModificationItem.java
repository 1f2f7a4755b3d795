/*
 * Holds one wage group's name and its nested hourly rates. Concrete wage group items extend it,
 * whether they are nested under a contract or sent as a list. Its rowVersion comes from
 * UpdateItem, where the schema marks it read-only.
 */
package de.minerel.erp.common.request.contract;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import javax.annotation.Nullable;

@Schema(description = "Labor Union Wage Group Relation Details")
public abstract class LaborUnionWageGroupModificationItem extends UpdateItem {

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Id, if updating")
  @Nullable
  private Long id;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "the name of the Wage Group",
      requiredMode = RequiredMode.REQUIRED
  )
  @NotNull
  private String name;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "All Wage Group Rates for this Wage Group")
  @Nullable
  private List<LaborUnionWageGroupRateUpdateItem> wageGroupRates;

  @Nullable
  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public List<LaborUnionWageGroupRateUpdateItem> getWageGroupRates() {
    return wageGroupRates;
  }

  public void setId(@Nullable Long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setWageGroupRates(@Nullable List<LaborUnionWageGroupRateUpdateItem> wageGroupRates) {
    this.wageGroupRates = wageGroupRates;
  }
}

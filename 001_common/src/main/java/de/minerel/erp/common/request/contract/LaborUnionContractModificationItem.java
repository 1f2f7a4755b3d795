/*
 * Holds the editable fields of a labor union contract and its nested wage groups. The update-item
 * and update-request subclasses both extend it, so they accept the same payload shape. It takes
 * the writable rowVersion from UpdateRequest, and each nested wage group carries its own
 * rowVersion from UpdateItem. The constraint annotations are checked only when a Bean Validation
 * validator runs; the setters store any value, null included.
 */
package de.minerel.erp.common.request.contract;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nullable;

@Schema(description = "Labor Union Contract mo Item")
public abstract class LaborUnionContractModificationItem extends UpdateRequest {

  /**
   * The schema text says this is set only when the payload refers to an existing contract.
   */
  @Schema(accessMode = AccessMode.READ_WRITE, description = "Id, if updating")
  @Nullable
  private Long id;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Name of the Contract")
  @NotNull
  @Size(max = 250)
  private String name;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Description of the Contract")
  @NotNull
  @Size(max = 250)
  private String description;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Federal State, where the contract is valid in (Holiday related)")
  @NotNull
  @Size(max = 250)
  private String federalState;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Bad Weather Logging Flag (yes/no)")
  @NotNull
  private Boolean flagBadWeatherLogging;

  @Schema(accessMode = AccessMode.READ_WRITE, description = "All Wage Groups for this Labor Union Contract")
  @Nullable
  private List<LaborUnionWageGroupUpdateItem> wageGroups;

  @Nullable
  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getFederalState() {
    return federalState;
  }

  public Boolean getFlagBadWeatherLogging() {
    return flagBadWeatherLogging;
  }

  @Nullable
  public List<LaborUnionWageGroupUpdateItem> getWageGroups() {
    return wageGroups;
  }

  public void setId(@Nullable Long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setFederalState(String federalState) {
    this.federalState = federalState;
  }

  public void setFlagBadWeatherLogging(Boolean flagBadWeatherLogging) {
    this.flagBadWeatherLogging = flagBadWeatherLogging;
  }

  public void setWageGroups(@Nullable List<LaborUnionWageGroupUpdateItem> wageGroups) {
    this.wageGroups = wageGroups;
  }

}

/*
 * Describes one hourly wage rate of a wage group over a date range. Rate items extend it, whether
 * they are nested in a wage group or sent as a list. The start date, name and rate are required by
 * @NotNull and the schema requiredMode, while the id and end date may be null.
 */
package de.minerel.erp.common.request.contract;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

@Schema(description = "Labor Union Wage Group Rate Details")
public abstract class LaborUnionWageGroupRateModificationItem extends UpdateItem {

  @Schema(accessMode = AccessMode.READ_WRITE, description = "Id, if updating")
  @Nullable
  private Long id;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "the begin date of this relation",
      requiredMode = RequiredMode.REQUIRED
  )
  @NotNull
  private LocalDate validBegin;

  /**
   * A null end leaves the range open-ended; nothing here checks that validEnd falls on or after
   * validBegin.
   */
  @Schema(accessMode = AccessMode.READ_WRITE, description = "the end date of this relation")
  @Nullable
  private LocalDate validEnd;

  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "name of the wage group rate",
      requiredMode = RequiredMode.REQUIRED
  )
  @NotNull
  private String name;

  /**
   * BigDecimal keeps the exact decimal value that was sent; no sign, scale or range constraint is
   * declared.
   */
  @Schema(
      accessMode = AccessMode.READ_WRITE,
      description = "the wage group rate",
      requiredMode = RequiredMode.REQUIRED
  )
  @NotNull
  private BigDecimal wageRatePerHour;

  @Nullable
  public Long getId() {
    return id;
  }

  public LocalDate getValidBegin() {
    return validBegin;
  }

  @Nullable
  public LocalDate getValidEnd() {
    return validEnd;
  }

  public String getName() {
    return name;
  }

  public BigDecimal getWageRatePerHour() {
    return wageRatePerHour;
  }

  public void setId(@Nullable Long id) {
    this.id = id;
  }

  public void setValidBegin(LocalDate validBegin) {
    this.validBegin = validBegin;
  }

  public void setValidEnd(@Nullable LocalDate validEnd) {
    this.validEnd = validEnd;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setWageRatePerHour(BigDecimal wageRatePerHour) {
    this.wageRatePerHour = wageRatePerHour;
  }
}

/*
 * Holds the options and filters of a stage fulfilment query as a mutable bean of nullable fields,
 * each reached through a plain getter and setter pair. Three Boolean options choose how positions
 * are merged and whether discounts are calculated. Date, cost center, user, position id and
 * key/value entry lists narrow the selection. The class itself runs no validation, no defaulting
 * and no cross-field checks, so every rule about unset or conflicting values is left to the code
 * that reads the request.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

public class StageFulfilmentFilterRequest {

  /**
   * The three option flags are tri-state Boolean values: the schema documents null as meaning
   * false, but this class stores null unchanged, so readers must treat null as false themselves.
   */
  @Schema ( description = "Merge <all> Positions, if true", allowableValues = "true, false, null (false)" )
  private @Nullable Boolean optionMergePositions;

  @Schema ( description = "Merge <Change In Quantity> Positions, if true", allowableValues = "true, false, null (false)" )
  private @Nullable Boolean optionMergeChangeInQuantity;

  @Schema ( description = "disable discount calculation, if true", allowableValues = "true, false, null (false)" )
  private @Nullable Boolean optionDisableDiscount;

  /**
   * Start and end are set independently; nothing here requires both to be present or checks that
   * start is not after end.
   */
  @Schema ( description = "Project Execution Start Filter" )
  private @Nullable LocalDate filterProjectExecutionStart;

  @Schema ( description = "Project Execution End Filter" )
  private @Nullable LocalDate filterProjectExecutionEnd;

  /**
   * As the schema text states, cost centers are matched against the measurement user's cost center
   * as of the project execution begin, not the user's current one.
   */
  @Schema ( description = "Measurement.User.Cost Center at Measurement.ProjectExecutionBegin" )
  private @Nullable List < String > filterCostCenters;

  @Schema ( description = "Measurement.Assigned User Ids" )
  private @Nullable List < Long > filterAssignedUserIds;

  @Schema ( description = "Quotation Position Ids" )
  private @Nullable List < Long > quotationPositionIds;

  /**
   * Each entry pairs a key with an id; the schema lists ENTITY, STAGE and SUB_PROJECT as the
   * allowed kinds.
   */
  @Schema ( description = "filter for Key/Value Entries", allowableValues = "ENTITY,STAGE,SUB_PROJECT + ID" )
  private @Nullable List < StageFulfilmentFilterKVEntry > entries;

  public @Nullable Boolean getOptionMergePositions() {
    return this.optionMergePositions;
  }

  public @Nullable Boolean getOptionMergeChangeInQuantity() {
    return this.optionMergeChangeInQuantity;
  }

  public @Nullable Boolean getOptionDisableDiscount() {
    return this.optionDisableDiscount;
  }

  public @Nullable LocalDate getFilterProjectExecutionStart() {
    return this.filterProjectExecutionStart;
  }

  public @Nullable LocalDate getFilterProjectExecutionEnd() {
    return this.filterProjectExecutionEnd;
  }

  /**
   * List getters hand back the same reference the setter stored, so a caller that mutates it
   * changes this request's state.
   */
  public @Nullable List < String > getFilterCostCenters() {
    return this.filterCostCenters;
  }

  public @Nullable List < Long > getFilterAssignedUserIds() {
    return this.filterAssignedUserIds;
  }

  public @Nullable List < Long > getQuotationPositionIds() {
    return this.quotationPositionIds;
  }

  public @Nullable List < StageFulfilmentFilterKVEntry > getEntries() {
    return this.entries;
  }

  public void setOptionMergePositions( final @Nullable Boolean optionMergePositions ) {
    this.optionMergePositions = optionMergePositions;
  }

  public void setOptionMergeChangeInQuantity( final @Nullable Boolean optionMergeChangeInQuantity ) {
    this.optionMergeChangeInQuantity = optionMergeChangeInQuantity;
  }

  public void setOptionDisableDiscount( final @Nullable Boolean optionDisableDiscount ) {
    this.optionDisableDiscount = optionDisableDiscount;
  }

  public void setFilterProjectExecutionStart( final @Nullable LocalDate filterProjectExecutionStart ) {
    this.filterProjectExecutionStart = filterProjectExecutionStart;
  }

  public void setFilterProjectExecutionEnd( final @Nullable LocalDate filterProjectExecutionEnd ) {
    this.filterProjectExecutionEnd = filterProjectExecutionEnd;
  }

  /**
   * List setters keep the given reference without copying or checking elements, and a null list
   * stays distinct from an empty one.
   */
  public void setFilterCostCenters( final @Nullable List < String > filterCostCenters ) {
    this.filterCostCenters = filterCostCenters;
  }

  public void setFilterAssignedUserIds( final @Nullable List < Long > filterAssignedUserIds ) {
    this.filterAssignedUserIds = filterAssignedUserIds;
  }

  public void setQuotationPositionIds( final @Nullable List < Long > quotationPositionIds ) {
    this.quotationPositionIds = quotationPositionIds;
  }

  public void setEntries( final @Nullable List < StageFulfilmentFilterKVEntry > entries ) {
    this.entries = entries;
  }

}

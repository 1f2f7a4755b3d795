/*
 * Carries one measurement's identifiers, state, execution start date, overall value and invoice
 * date as a mutable holder, with Lombok generating accessors, toString and equals/hashCode over
 * all seven fields.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDate;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MeasurementAccountData {

  private Long             measurementId;
  private Long             stageId;
  private String           measurementNumber;
  private EMeasurementState measurementState;

  private LocalDate        projectExecutionStartDate;
  private BigDecimal       valueOverall;
  private LocalDate        invoiceDate;

  /**
   * Arguments follow field order; both ids are Long and both dates LocalDate, so swapped arguments
   * still compile.
   */
  public MeasurementAccountData(Long measurementId, Long stageId, String measurementNumber, EMeasurementState measurementState,
                                LocalDate projectExecutionStartDate, BigDecimal valueOverall, LocalDate invoiceDate) {
    this.measurementId = measurementId;
    this.stageId = stageId;
    this.measurementNumber = measurementNumber;
    this.measurementState = measurementState;
    this.projectExecutionStartDate = projectExecutionStartDate;
    this.valueOverall = valueOverall;
    this.invoiceDate = invoiceDate;
  }

  /**
   * Leaves every field null until set through the generated setters.
   */
  public MeasurementAccountData() {
  }
}

/*
 * Mutable wage aggregate that ties overall and squad wage totals to stage, project and measurement
 * identifiers and an accounting month. Lombok generates accessors, equals/hashCode and both
 * constructors.
 */
package de.minerel.erp.service.model.internal.measurement;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AggMeasurementWage {

    /**
     * The all-args constructor still takes this as its first argument, so positional callers must
     * keep supplying it.
     */
    @Deprecated(forRemoval = true)
    private String quotationNumber;

    private Long stageId;

    private String stageNumber;

    private String stageAlias;

    private Integer stageVersion;

    private String projectName;

    private String projectReferenceId;

    private String measurementNumber;

    private LocalDate accountingMonth;

    private BigDecimal wageOverall;

    private BigDecimal squadWageOverall;
}

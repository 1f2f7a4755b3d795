/*
 * Mutable value holder for one measurement's identifiers, state, type, dates and monetary totals.
 * Lombok generates the accessors, equals, hashCode, toString and both constructors, so the class
 * contains no logic of its own.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * The all-args constructor takes its parameters in field declaration order, so inserting or
 * reordering fields silently shifts values for every positional caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MeasurementExport {
    private String measurementNumber;
    private EMeasurementState measurementState;
    private EMeasurementType measurementType;
    private String constructionSite;
    private String personResponsibleAtCustomer;
    private LocalDate projectExecutionStartDate;
    private LocalDate projectExecutionEndDate;
    private LocalDate accountingMonth;
    private String addendumNumbers;
    private String assignedUserFullName;
    private String costCenter;
    private String quotationNumber;
    private String releaseOrderName;
    private Long pssReleaseOrderId;
    private String pssReleaseOrderState;
    private String invoiceNumber;
    /**
     * The generated equals compares BigDecimal by value and scale, so 1.0 and 1.00 make two
     * exports unequal.
     */
    private BigDecimal squadWageOverall;
    private BigDecimal valueOverall;

    /**
     * No field has a default or check, so amounts left unset after the no-arg constructor stay
     * null.
     */
    private BigDecimal materialSellingPriceOverall;
    private BigDecimal materialPurchasePriceOverall;
    private BigDecimal externalServicePurchasePriceOverall;
    private BigDecimal externalServiceSellingPriceOverall;
    private BigDecimal companyWageOverall;
    private BigDecimal internalWageOverall;
}

/*
 * Carries the data for the preliminary standard measurement print. It extends the common header
 * with discounted and undiscounted totals, an execution date range, the related measurement
 * numbers, group prices and a list of positions. It also redeclares three header fields and
 * overrides their accessors, so on this type those values live in the subclass fields instead of
 * the base ones.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.print.AddendumGroupPrice;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public class MeasurementPrintPreliminaryStandard extends MeasurementPrintInfo {
    /**
     * These fields hide the same-named private fields in MeasurementPrintInfo. Because the getters
     * and setters are overridden, every call on this type, including calls typed as
     * MeasurementPrintInfo, reads and writes these fields.
     */
    private String quotationNumber;
    private String orderDescription;
    private String releaseOrderName;
    private String personResponsibleAtCustomer;
    /**
     * Two totals, before and after discount. Nothing here computes one from the other or checks
     * that they match.
     */
    private BigDecimal valueOverallWithoutDiscount;
    private BigDecimal valueOverallWithDiscount;
    /**
     * Guava Range, so the execution period may be closed, open, half-bounded or unbounded. Readers
     * must test hasLowerBound and hasUpperBound before calling lowerEndpoint or upperEndpoint.
     */
    private Range<LocalDate> projectExecutionRange;
    /**
     * Stored as an Iterable. Consumers can only loop over it, and how often it can be looped
     * depends on the object passed in.
     */
    private Iterable<String> measurementNumbers;
    private Iterable<AddendumGroupPrice> groupPrices;
    /**
     * Line items of this print, in the order the list holds them. The reference is stored without
     * a copy.
     */
    private List<MeasurementPositionPrintPreliminaryStandard> positions;

    public String getQuotationNumber() {
        return quotationNumber;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public String getReleaseOrderName() {
        return releaseOrderName;
    }

    public String getPersonResponsibleAtCustomer() {
        return personResponsibleAtCustomer;
    }

    public BigDecimal getValueOverallWithoutDiscount() {
        return valueOverallWithoutDiscount;
    }

    public BigDecimal getValueOverallWithDiscount() {
        return valueOverallWithDiscount;
    }

    public Range<LocalDate> getProjectExecutionRange() {
        return projectExecutionRange;
    }

    public Iterable<String> getMeasurementNumbers() {
        return measurementNumbers;
    }

    public Iterable<AddendumGroupPrice> getGroupPrices() {
        return groupPrices;
    }

    public List<MeasurementPositionPrintPreliminaryStandard> getPositions() {
        return positions;
    }

    public void setQuotationNumber(final String quotationNumber) {
        this.quotationNumber = quotationNumber;
    }

    public void setOrderDescription(final String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public void setReleaseOrderName(final String releaseOrderName) {
        this.releaseOrderName = releaseOrderName;
    }

    public void setPersonResponsibleAtCustomer(final String personResponsibleAtCustomer) {
        this.personResponsibleAtCustomer = personResponsibleAtCustomer;
    }

    public void setValueOverallWithoutDiscount(final BigDecimal valueOverallWithoutDiscount) {
        this.valueOverallWithoutDiscount = valueOverallWithoutDiscount;
    }

    public void setValueOverallWithDiscount(final BigDecimal valueOverallWithDiscount) {
        this.valueOverallWithDiscount = valueOverallWithDiscount;
    }

    public void setProjectExecutionRange(final Range<LocalDate> projectExecutionRange) {
        this.projectExecutionRange = projectExecutionRange;
    }

    public void setMeasurementNumbers(final Iterable<String> measurementNumbers) {
        this.measurementNumbers = measurementNumbers;
    }

    public void setGroupPrices(final Iterable<AddendumGroupPrice> groupPrices) {
        this.groupPrices = groupPrices;
    }

    public void setPositions(final List<MeasurementPositionPrintPreliminaryStandard> positions) {
        this.positions = positions;
    }
}

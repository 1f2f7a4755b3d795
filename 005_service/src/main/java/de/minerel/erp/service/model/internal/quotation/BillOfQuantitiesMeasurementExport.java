/*
 * Mutable row holder for a bill-of-quantities measurement export, with eight fields of text and
 * decimal values. Lombok @Data generates the getters, setters, equals, hashCode and toString from
 * these fields.
 */
package de.minerel.erp.service.model.internal.quotation;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BillOfQuantitiesMeasurementExport {

    private String surrogatePositionNumber;
    private String unit;
    private String shortText;
    private BigDecimal product;
    private BigDecimal pricePerUnit;
    private BigDecimal priceAggregated;
    private BigDecimal discount;
    private String remarks;

    /**
     * Leaves every field null, so values can be filled in afterwards through the generated
     * setters.
     */
    public BillOfQuantitiesMeasurementExport() {
        // Empty...
    }

    /**
     * Copies the arguments into the fields in declaration order without null checks, so any
     * argument, including the BigDecimal amounts, may be null.
     */
    public BillOfQuantitiesMeasurementExport(final String surrogatePositionNumber,
            final String unit,
            final String shortText,
            final BigDecimal product,
            final BigDecimal pricePerUnit,
            final BigDecimal priceAggregated,
            final BigDecimal discount,
            final String remarks) {
        this.surrogatePositionNumber = surrogatePositionNumber;
        this.unit = unit;
        this.shortText = shortText;
        this.product = product;
        this.pricePerUnit = pricePerUnit;
        this.priceAggregated = priceAggregated;
        this.discount = discount;
        this.remarks = remarks;
    }

}

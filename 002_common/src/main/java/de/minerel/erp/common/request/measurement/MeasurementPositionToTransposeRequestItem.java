/*
 * Holds one measurement position's quantities, prices, texts and sort data as a request item, with
 * Bean Validation constraints and OpenAPI schema annotations on each field. The hand-written
 * getters and setters store and return values unchecked, so the constraints act only when a
 * validator inspects the object, typically after deserialization. The class satisfies SurrogateKey
 * through surrogatePositionNumber(), which reads the same field as getSurrogatePositionNumber. Two
 * integers order the position: one as the row in the standard table, the other as the column in
 * the transposed view.
 */
package de.minerel.erp.common.request.measurement;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Measurement Position Transpose Item
 */
@Schema(description = "Measurement Position Transpose Item")
public class MeasurementPositionToTransposeRequestItem implements SurrogateKey {
    /**
     * amount
     */
    @Schema(
            description = "Amount of the Position",
            example = "12345.678",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED,
            allowableValues = "range[-99999.9999, 99999.999]")
    @DecimalMin("-99999.999")
    @DecimalMax("99999.999")
    @Nullable
    private java.math.BigDecimal amount;

    /**
     * DecimalMin and DecimalMax are inclusive by default, so 0.000 and 99999.999 both pass while
     * -0.001 fails; a null factor passes because these constraints skip null values.
     */
    @Schema(
            description = "a factor / F1, e.g. length",
            example = "12345.678",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED,
            allowableValues = "range[0.000, 99999.999]")
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    @Nullable
    private java.math.BigDecimal factor1;

    /**
     * Same bounds as factor1; the schema does not list this factor as required, and null passes
     * validation.
     */
    @Schema(
            description = "a factor / F2, e.g. width",
            example = "12345.678",
            accessMode = AccessMode.READ_WRITE,
            allowableValues = "range[0.000, 99999.999]")
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    @Nullable
    private java.math.BigDecimal factor2;

    @Schema(
            description = "a factor / F3, e.g. height",
            example = "12345.678",
            accessMode = AccessMode.READ_WRITE,
            allowableValues = "range[0.000, 99999.999]")
    @DecimalMin("0.000")
    @DecimalMax("99999.999")
    @Nullable
    private java.math.BigDecimal factor3;

    /**
     * Size counts characters of the string, so up to 3000 characters are accepted; null passes
     * since no NotNull is present.
     */
    @Schema(
            description = "Comment / Freetext Remarks",
            accessMode = AccessMode.READ_WRITE)
    @Size(max = 3000)

    private String remarks;

    /**
     * No constraint applies here; any date, including null, passes validation.
     */
    @Schema(
            description = "The Month for Accounting this Measurement Position",
            accessMode = AccessMode.READ_WRITE)
    private LocalDate accountingMonth;

    /**
     * This field backs both the SurrogateKey accessor and the bean getter, so setting it changes
     * what both return. NotNull rejects null on validation, and Size caps it at 75 characters.
     */
    @Schema(
            description = "The Surrogate Position Number, *RPQP",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED)
    @NotNull
    @Size(max = 75)
    private String surrogatePositionNumber;

    /**
     * Digits allows at most 8 integer and 2 fraction digits: 12345.67 passes, 123456789.00 fails
     * with 9 integer digits, and 1.234 fails with 3 fraction digits. Null passes because of the
     * Nullable field.
     */
    @Schema(
            description = "per Unit Wage of a Squad, *RPQP",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]")
    @Digits(integer = 8, fraction = 2)
    @Nullable
    private java.math.BigDecimal squadWagePerUnit;

    /**
     * Uses the same Digits limits as squadWagePerUnit, so 99999999.99 is the largest value
     * accepted and null is accepted as well.
     */
    @Schema(
            description = "Price including material costs and wages charged to the customer per Unit " +
                    " (without taxes, discounts), *RPQP",
            accessMode = AccessMode.READ_WRITE,
            requiredMode = RequiredMode.REQUIRED,
            example = "12345.67",
            allowableValues = "range[0.00, 99999999.99]")
    @Digits(integer = 8, fraction = 2)
    @Nullable
    private java.math.BigDecimal pricePerUnit;

    /**
     * NotNull rejects a missing short text, and Size limits it to 500 characters; an empty string
     * still passes both.
     */
    @Schema(
            description = "Short Text, *RPQP",
            accessMode = AccessMode.READ_WRITE,
            example = "replace plug sockets",
            requiredMode = RequiredMode.REQUIRED)
    @NotNull
    @Size(max = 500)
    private String shortText;

    /**
     * Limited to 10 characters, which fits short unit labels such as the examples; null is
     * allowed.
     */
    @Schema(
            description = "per Unit Amount Unit (e.g. kg), *RPQP",
            accessMode = AccessMode.READ_WRITE,
            example = "kg, meter, m²")
    @Nullable
    @Size(max = 10)
    private String unit;

    /**
     * NotNull makes this row index mandatory on validation, unlike transposedSortIndex, which may
     * be null.
     */
    @Schema(
            description = "The Sorting Number for the Measurement / Row Index of the Position within " +
                    "the Standard-View Table, default: incremental number",
            accessMode = AccessMode.READ_WRITE,
            example = "0")
    @NotNull
    private Integer sequenceNumberMeasurementStandard;

    /**
     * Nullable and without a range constraint, so any integer, including a negative one, passes
     * validation.
     */
    @Schema(
            description = "Controlling Attribute for the Column Order in Transposed View",
            accessMode = AccessMode.READ_WRITE,
            example = "0")
    @Nullable
    private Integer transposedSortIndex;

    /**
     * the id of the MeasurementPositionToTranspose, in case of new it is null
     */
    @Schema(
            description = "Id of the Measurement Position, null in case of new",
            accessMode = AccessMode.READ_WRITE,
            example = "0")
    @Nullable
    private Long id;

    /**
     * the qp position that is the source of this MeasurementPositionToTranspose
     */
    @Schema(
            description = "Id of the referring Quotation Position - may be null (old synced data)",
            accessMode = AccessMode.READ_WRITE,
            example = "0")
    @Nullable
    private Long positionId;

    /**
     * Implements the SurrogateKey contract by returning the surrogatePositionNumber field; the
     * Nonnull promise relies on NotNull validation having passed, since the setter accepts null.
     */
    @Override
    @Nonnull
    public String surrogatePositionNumber() {
        return surrogatePositionNumber;
    }

    @Nullable
    public java.math.BigDecimal getAmount() {
        return amount;
    }

    @Nullable
    public java.math.BigDecimal getFactor1() {
        return factor1;
    }

    @Nullable
    public java.math.BigDecimal getFactor2() {
        return factor2;
    }

    @Nullable
    public java.math.BigDecimal getFactor3() {
        return factor3;
    }

    public String getRemarks() {
        return remarks;
    }

    public LocalDate getAccountingMonth() {
        return accountingMonth;
    }

    public String getSurrogatePositionNumber() {
        return surrogatePositionNumber;
    }

    @Nullable
    public java.math.BigDecimal getSquadWagePerUnit() {
        return squadWagePerUnit;
    }

    @Nullable
    public java.math.BigDecimal getPricePerUnit() {
        return pricePerUnit;
    }

    public String getShortText() {
        return shortText;
    }

    @Nullable
    public String getUnit() {
        return unit;
    }

    public Integer getSequenceNumberMeasurementStandard() {
        return sequenceNumberMeasurementStandard;
    }

    @Nullable
    public Integer getTransposedSortIndex() {
        return transposedSortIndex;
    }

    @Nullable
    public Long getId() {
        return id;
    }

    @Nullable
    public Long getPositionId() {
        return positionId;
    }

    /**
     * Setters assign the value as given without checking ranges or lengths, so invalid values stay
     * in the object until a validator reports them.
     */
    public void setAmount(@Nullable final java.math.BigDecimal amount) {
        this.amount = amount;
    }

    public void setFactor1(@Nullable final java.math.BigDecimal factor1) {
        this.factor1 = factor1;
    }

    public void setFactor2(@Nullable final java.math.BigDecimal factor2) {
        this.factor2 = factor2;
    }

    public void setFactor3(@Nullable final java.math.BigDecimal factor3) {
        this.factor3 = factor3;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setAccountingMonth(final LocalDate accountingMonth) {
        this.accountingMonth = accountingMonth;
    }

    public void setSurrogatePositionNumber(final String surrogatePositionNumber) {
        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setSquadWagePerUnit(@Nullable final java.math.BigDecimal squadWagePerUnit) {
        this.squadWagePerUnit = squadWagePerUnit;
    }

    public void setPricePerUnit(@Nullable final java.math.BigDecimal pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public void setShortText(final String shortText) {
        this.shortText = shortText;
    }

    public void setUnit(@Nullable final String unit) {
        this.unit = unit;
    }

    public void setSequenceNumberMeasurementStandard(final Integer sequenceNumberMeasurementStandard) {
        this.sequenceNumberMeasurementStandard = sequenceNumberMeasurementStandard;
    }

    public void setTransposedSortIndex(@Nullable final Integer transposedSortIndex) {
        this.transposedSortIndex = transposedSortIndex;
    }

    public void setId(@Nullable final Long id) {
        this.id = id;
    }

    public void setPositionId(@Nullable final Long positionId) {
        this.positionId = positionId;
    }
}

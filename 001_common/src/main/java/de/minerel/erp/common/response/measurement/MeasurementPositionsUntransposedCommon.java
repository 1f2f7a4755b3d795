/*
 * Carries one measurement position as a mutable bean: numeric quantities, pricing, texts, sorting
 * numbers and optional database ids, each exposed through a plain getter and setter. Range, digit
 * and length rules sit on the fields as Bean Validation constraints and are checked only when a
 * validator is run over an instance; the setters themselves accept any value. The position number
 * is served twice, through the SurrogateKey accessor and through its bean getter, both reading the
 * same field.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.request.measurement.SurrogateKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Schema( description = "Measurement Position Untransposed Item" )
public class MeasurementPositionsUntransposedCommon implements SurrogateKey {

    /**
     * DecimalMin and DecimalMax are inclusive by default, so -99999.999 and 99999.999 both pass
     * while 100000 fails; a null amount passes both checks, as Bean Validation treats null as
     * valid for these constraints.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "Amount of the Position", example = "12345.678", allowableValues = "range[-99999.9999, 99999.999]" )
    @DecimalMin( "-99999.999" )
    @DecimalMax( "99999.999" )
    @Nullable
    private BigDecimal amount;

    /**
     * The factors are bounded to zero or more, so a negative length such as -1 fails; no rule
     * limits their fraction digits, so 1.23456 passes the range check.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "a factor / F1, e.g. length", example = "12345.678", allowableValues = "range[0.000, 99999.999]" )
    @DecimalMin( "0.000" )
    @DecimalMax( "99999.999" )
    @Nullable
    private BigDecimal factor1;

    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "a factor / F2, e.g. width", example = "12345.678", allowableValues = "range[0.000, 99999.999]" )
    @DecimalMin( "0.000" )
    @DecimalMax( "99999.999" )
    @Nullable
    private BigDecimal factor2;

    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "a factor / F3, e.g. height", example = "12345.678", allowableValues = "range[0.000, 99999.999]" )
    @DecimalMin( "0.000" )
    @DecimalMax( "99999.999" )
    @Nullable
    private BigDecimal factor3;

    /**
     * Size counts the string's characters, so 251 characters fail; null passes.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "Comment / Freetext Remarks" )
    @Size( max = 250 )
    private String remarks;

    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "The Month for Accounting this Measurement Position" )
    private LocalDate accountingMonth;

    /**
     * NotNull rejects a missing number on validation, and this is the value handed out through the
     * SurrogateKey contract, whose accessor is marked Nonnull.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "The Surrogate Position Number, *RPQP" )
    @NotNull
    @Size( max = 75 )
    private String surrogatePositionNumber;

    /**
     * Digits allows at most eight integer and two fraction digits: 12345.67 passes, 12345.678
     * fails on the third decimal and 123456789.00 fails on the ninth integer digit; the sign is
     * not checked, so -1.00 passes.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "per Unit Wage of a Squad, *RPQP", allowableValues = "range[0.00, 99999999.99]", example = "12345.67" )
    @Digits( integer = 8, fraction = 2 )
    @Nullable
    private BigDecimal squadWagePerUnit;

    /**
     * Bound by the same Digits rule as the squad wage, so 99999999.99 is the largest value that
     * passes.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "Price including material costs and wages charged to the customer per Unit  (without taxes, discounts), *RPQP", allowableValues = "range[0.00, 99999999.99]", example = "12345.67" )
    @Digits( integer = 8, fraction = 2 )
    @Nullable
    private BigDecimal pricePerUnit;

    /**
     * NotNull alone lets an empty string through; only a null text or one longer than 400
     * characters fails.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, required = true, description = "Short Text, *RPQP", example = "replace plug sockets" )
    @Size( max = 400 )
    @NotNull
    private String shortText;

    /**
     * A unit of up to ten characters passes, so m² (two characters) fits; null passes as well.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "per Unit Amount Unit (e.g. kg), *RPQP", example = "kg, meter, m²" )
    @Size( max = 10 )
    @Nullable
    private String unit;


    /**
     * Both sequence numbers carry NotNull, so a freshly constructed instance fails validation on
     * each of them until its setter has been called.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "The Sorting Number for the Measurement / Row Index of the Position within the Standard-View Table," +
            " default: incremental number", example = "0" )
    @NotNull
    private Integer sequenceNumberMeasurementStandard;

    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "The Sorting Number for the Measurement / Row Index of the Position within the Standard-View Table," +
            " default: incremental number", example = "0" )
    @NotNull
    private Integer sequenceNumberMeasurementTransposed;


    /**
     * Unlike the two sequence numbers, this index may stay null and still pass validation.
     */
    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "Controlling Attribute for the Column Order in Transposed View", example = "0" )
    @Nullable
    private Integer transposedSortIndex;


    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "Id of the Measurement Position, null in case of new", example = "0" )
    @Nullable
    private Long measurementPositionId;

    @Schema( accessMode = Schema.AccessMode.READ_WRITE, description = "Id of the referring Quotation Position - may be null (old synced data)", example = "0" )
    @Nullable
    private Long quotationPositionId;

    /**
     * Implements the SurrogateKey accessor by returning the field directly; the Nonnull mark is
     * not enforced here, so it returns null until setSurrogatePositionNumber has been called.
     */
    @Override
    @Nonnull
    public String surrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }

    @Nullable
    public BigDecimal getAmount() {
        return this.amount;
    }

    @Nullable
    public BigDecimal getFactor1() {
        return this.factor1;
    }

    @Nullable
    public BigDecimal getFactor2() {
        return this.factor2;
    }

    @Nullable
    public BigDecimal getFactor3() {
        return this.factor3;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public LocalDate getAccountingMonth() {
        return this.accountingMonth;
    }

    /**
     * Reads the same field as surrogatePositionNumber(), so both always agree.
     */
    public String getSurrogatePositionNumber() {
        return this.surrogatePositionNumber;
    }

    @Nullable
    public BigDecimal getSquadWagePerUnit() {
        return this.squadWagePerUnit;
    }

    @Nullable
    public BigDecimal getPricePerUnit() {
        return this.pricePerUnit;
    }

    public String getShortText() {
        return this.shortText;
    }

    @Nullable
    public String getUnit() {
        return this.unit;
    }

    public Integer getSequenceNumberMeasurementStandard() {
        return this.sequenceNumberMeasurementStandard;
    }

    public Integer getSequenceNumberMeasurementTransposed() {
        return this.sequenceNumberMeasurementTransposed;
    }

    @Nullable
    public Integer getTransposedSortIndex() {
        return this.transposedSortIndex;
    }

    @Nullable
    public Long getMeasurementPositionId() {
        return this.measurementPositionId;
    }

    @Nullable
    public Long getQuotationPositionId() {
        return this.quotationPositionId;
    }

    /**
     * The setters assign without checking the constraints declared on the fields, so out-of-range
     * values stay in place until validation runs.
     */
    public void setAmount(@Nullable final BigDecimal amount) {
        this.amount = amount;
    }

    public void setFactor1(@Nullable final BigDecimal factor1) {
        this.factor1 = factor1;
    }

    public void setFactor2(@Nullable final BigDecimal factor2) {
        this.factor2 = factor2;
    }

    public void setFactor3(@Nullable final BigDecimal factor3) {
        this.factor3 = factor3;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setAccountingMonth(final LocalDate accountingMonth) {
        this.accountingMonth = accountingMonth;
    }

    /**
     * Changing this value also changes the key returned by surrogatePositionNumber().
     */
    public void setSurrogatePositionNumber(final String surrogatePositionNumber) {
        this.surrogatePositionNumber = surrogatePositionNumber;
    }

    public void setSquadWagePerUnit(@Nullable final BigDecimal squadWagePerUnit) {
        this.squadWagePerUnit = squadWagePerUnit;
    }

    public void setPricePerUnit(@Nullable final BigDecimal pricePerUnit) {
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

    public void setSequenceNumberMeasurementTransposed(final Integer sequenceNumberMeasurementTransposed) {
        this.sequenceNumberMeasurementTransposed = sequenceNumberMeasurementTransposed;
    }

    public void setTransposedSortIndex(@Nullable final Integer transposedSortIndex) {
        this.transposedSortIndex = transposedSortIndex;
    }

    public void setMeasurementPositionId(@Nullable final Long measurementPositionId) {
        this.measurementPositionId = measurementPositionId;
    }

    public void setQuotationPositionId(@Nullable final Long quotationPositionId) {
        this.quotationPositionId = quotationPositionId;
    }
}

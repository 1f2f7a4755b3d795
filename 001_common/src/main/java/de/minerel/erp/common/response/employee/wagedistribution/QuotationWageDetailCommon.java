/*
 * Carries one wage detail line, made of a measurement number, an accounting month and an overall
 * incentive wage, as a mutable bean documented for the OpenAPI schema. Setters reject null through
 * Lombok's parameter checks, while equals, hashCode and toString are generated from all three
 * fields.
 */
package de.minerel.erp.common.response.employee.wagedistribution;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@Schema(description = "An QuotationWage List")
@EqualsAndHashCode
@ToString(callSuper = true)
public class QuotationWageDetailCommon {

    @NonNull
    private String measurementNumber;
    @NonNull
    private LocalDate accountingMonth;
    @NonNull
    private BigDecimal incentiveWageOverall;

    @NonNull
    public String getMeasurementNumber() {
        return measurementNumber;
    }

    @NonNull
    public LocalDate getAccountingMonth() {
        return accountingMonth;
    }

    @NonNull
    public BigDecimal getIncentiveWageOverall() {
        return incentiveWageOverall;
    }

    public void setMeasurementNumber(@NonNull final String measurementNumber) {
        this.measurementNumber = measurementNumber;
    }

    public void setAccountingMonth(@NonNull final LocalDate accountingMonth) {
        this.accountingMonth = accountingMonth;
    }

    public void setIncentiveWageOverall(@NonNull final BigDecimal incentiveWageOverall) {
        this.incentiveWageOverall = incentiveWageOverall;
    }
}

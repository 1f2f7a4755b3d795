/*
 * Mutable row holding, per stage and project, the overall wage, the company wage, and purchase and
 * selling totals for material, nal and external services. Lombok generates accessors, value-based
 * equality and toString.
 */
package de.minerel.erp.service.model.internal.dashboard;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class NotAccountedMeasurementGrouped
{
    @Deprecated
    @NonNull
    private String quotationNumber;
    @NonNull
    private String stageNumber;
    @NonNull
    private String stageAlias;
    @NonNull
    private String projectName;
    @NonNull
    private String projectReferenceId;
    @NonNull
    private BigDecimal wageOverall;
    @NonNull
    private BigDecimal companyWageOverall;
    @NonNull
    private BigDecimal materialPurchasePriceOverall;
    @NonNull
    private BigDecimal materialSellingPriceOverall;
    @NonNull
    private BigDecimal nalPurchasePriceOverall;
    @NonNull
    private BigDecimal nalSellingPriceOverall;
    @NonNull
    private BigDecimal externalServicePurchasePriceOverall;
    @NonNull
    private BigDecimal externalServiceSellingPriceOverall;
}

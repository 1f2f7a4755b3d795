/*
 * Holds one flat row of measurement listing data: audit columns, measurement state, stage,
 * project, release order, values under the psx and pss prefixes, dates, money totals, invoice
 * fields and people fields. It stores values and does nothing else. Lombok's @Data supplies
 * getters, setters, equals, hashCode and toString over all 55 fields, and @NoArgsConstructor gives
 * an empty instance to fill through setters. The explicit constructor instead takes every field at
 * once, in declaration order, so callers either build an item step by step or pass all 55 values
 * positionally.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Data
@NoArgsConstructor
public class IMeasurementListingItem {

    /**
     * Wrapper types such as Long and Integer let any of these columns be null. Nothing here checks
     * for null or fills in defaults, so a missing value stays null through getters and toString.
     */
    private       Long   id;
    /**
     * Creation and update audit values are copied in as given; the class never sets or refreshes
     * them itself.
     */
    private LocalDateTime createdOn;
    private       String createdBy;
    private LocalDateTime updatedOn;
    private       String updatedBy;

    private String    measurementNumber;
    /**
     * The state is held with its timestamp and actor in the next two fields, and the constructor
     * sets all three independently, so they agree only if the caller supplies matching values.
     */
    private EMeasurementState measurementState;
    private LocalDateTime  measurementStateSince;
    private String    measurementStateBy;

    private       Long   stageId;
    private       String stageNumber;
    private       String stageAlias;
    /**
     * Unlike the other stage fields, the version is an Integer, so it may be null where a
     * primitive could not be.
     */
    private       Integer stageVersion;
    private       String stageOrderNumber;

    private       Long   projectId;
    private String projectName;
    private       String projectReferenceId;

    private Long   releaseOrderId;
    private String releaseOrderName;

    /**
     * Names in this group are used as they stand; the class gives them no meaning beyond storage.
     */
    private        Long   pssReleaseOrderPSSId;
    private String pssReleaseOrderPSSState;

    private Long   psxEntityId;
    private String psxEntityType;
    private String psxNumber;

    /**
     * The construction-site and release-order variants come in pairs of number, reference id and
     * state name, and each value is an independent field with no link to the other in the pair.
     */
    private String psxConstructionSitePsxNumber;
    private String psxReleaseOrderPsxNumber;

    private String psxConstructionSiteReferenceId;
    private String psxReleaseOrderReferenceId;

    private String psxConstructionSiteStateName;
    private       String psxReleaseOrderStateName;

    private       String constructionSite;

    /**
     * LocalDate carries no time of day, so these dates compare by calendar day only.
     */
    private LocalDate   projectExecutionStartDate;
    private LocalDate   projectExecutionEndDate;
    /**
     * The accounting month is a full LocalDate, and nothing here forces it to the first day of a
     * month; equals treats two dates in the same month as different.
     */
    private     LocalDate accountingMonth;
    private     LocalDate accountingMonthPlanned;
    /**
     * Monetary totals use BigDecimal, whose equals includes scale, so the generated equals treats
     * 1.0 and 1.00 as unequal even though compareTo returns 0 for them.
     */
    private     BigDecimal  squadWageOverall;
    private     BigDecimal  valueOverall;
    private     BigDecimal  materialSellingPriceOverall;
    private     BigDecimal  materialPurchasePriceOverall;
    private     BigDecimal  companyWageOverall;

    private Long   stageCustomerId;
    private String stageCustomerName;

    /**
     * External service purchase and selling totals come after the customer fields but follow the
     * same BigDecimal rules as the other totals.
     */
    private     BigDecimal  externalServicePurchasePriceOverall;
    private     BigDecimal  externalServiceSellingPriceOverall;

    private     String    invoiceNumber;
    private        LocalDate   invoiceDate;
    private       LocalDate   invoicePostingDate;
    private     String    invoicePrimaryResponsibleUserName;

    private  String    assignedUserFullName;
    private     String    personResponsibleAtCustomer;
    /**
     * Addendum numbers are held in a single String rather than a collection, so any splitting or
     * joining is left to the caller.
     */
    private     String    addendumNumbers;

    private EMeasurementType measurementType;
    private      String    assignedUserCostCenter;

    private String    remarks;
    /**
     * Public and internal remarks are separate fields, and both appear in the generated toString,
     * so logging an item prints the internal remarks too.
     */
    private       String    remarksInternal;

    /**
     * Takes all 55 values positionally in field declaration order. Many neighbouring parameters
     * share a type, for example the run of String values from psxNumber through constructionSite,
     * so a caller that swaps two of them still compiles and stores each value in the wrong field.
     */
    public IMeasurementListingItem( final Long id,
                                    final LocalDateTime createdOn,
                                    final String createdBy,
                                    final LocalDateTime updatedOn,
                                    final String updatedBy,
                                    final String measurementNumber,
                                    final EMeasurementState measurementState,
                                    final LocalDateTime  measurementStateSince,
                                    final String measurementStateBy,
                                    final Long   stageId,
                                    final String stageNumber,
                                    final String stageAlias,
                                    final Integer stageVersion,
                                    final String stageOrderNumber,
                                    final Long   projectId,
                                    final String projectName,
                                    final String projectReferenceId,
                                    final Long releaseOrderId,
                                    final String releaseOrderName,
                                    final Long pssReleaseOrderPSSId,
                                    final String pssReleaseOrderPSSState,
                                    final Long psxEntityId,
                                    final String psxEntityType,
                                    final String psxNumber,
                                    final String psxConstructionSitePsxNumber,
                                    final String psxReleaseOrderPsxNumber,
                                    final String psxConstructionSiteReferenceId,
                                    final String psxReleaseOrderReferenceId,
                                    final String psxConstructionSiteStateName,
                                    final String psxReleaseOrderStateName,
                                    final String constructionSite,
                                    final LocalDate projectExecutionStartDate,
                                    final LocalDate projectExecutionEndDate,
                                    final LocalDate accountingMonth,
                                    final LocalDate accountingMonthPlanned,
                                    final BigDecimal squadWageOverall,
                                    final BigDecimal valueOverall,
                                    final BigDecimal materialSellingPriceOverall,
                                    final BigDecimal materialPurchasePriceOverall,
                                    final BigDecimal companyWageOverall,
                                    final Long stageCustomerId,
                                    final String stageCustomerName,
                                    final BigDecimal externalServicePurchasePriceOverall,
                                    final BigDecimal externalServiceSellingPriceOverall,
                                    final String invoiceNumber,
                                    final LocalDate invoiceDate,
                                    final LocalDate invoicePostingDate,
                                    final String invoicePrimaryResponsibleUserName,
                                    final String assignedUserFullName,
                                    final String personResponsibleAtCustomer,
                                    final String addendumNumbers,
                                    final EMeasurementType measurementType,
                                    final String assignedUserCostCenter,
                                    final String remarks,
                                    final String remarksInternal ) {
        // Each assignment stores the reference it receives; LocalDate, LocalDateTime and
        // BigDecimal are immutable, so sharing them with the caller cannot change this item later.
        this.id = id;
        this.createdOn = createdOn;
        this.createdBy = createdBy;
        this.updatedOn = updatedOn;
        this.updatedBy = updatedBy;
        this.measurementNumber = measurementNumber;
        this.measurementState = measurementState;
        this.measurementStateSince = measurementStateSince;
        this.measurementStateBy = measurementStateBy;
        this.stageId = stageId;
        this.stageNumber = stageNumber;
        this.stageAlias = stageAlias;
        this.stageVersion = stageVersion;
        this.stageOrderNumber = stageOrderNumber;
        this.projectId = projectId;
        this.projectName = projectName;
        this.projectReferenceId = projectReferenceId;
        this.releaseOrderId = releaseOrderId;
        this.releaseOrderName = releaseOrderName;
        this.pssReleaseOrderPSSId = pssReleaseOrderPSSId;
        this.pssReleaseOrderPSSState = pssReleaseOrderPSSState;
        this.psxEntityId = psxEntityId;
        this.psxEntityType = psxEntityType;
        this.psxNumber = psxNumber;
        this.psxConstructionSitePsxNumber = psxConstructionSitePsxNumber;
        this.psxReleaseOrderPsxNumber = psxReleaseOrderPsxNumber;
        this.psxConstructionSiteReferenceId = psxConstructionSiteReferenceId;
        this.psxReleaseOrderReferenceId = psxReleaseOrderReferenceId;
        this.psxConstructionSiteStateName = psxConstructionSiteStateName;
        this.psxReleaseOrderStateName = psxReleaseOrderStateName;
        this.constructionSite = constructionSite;
        // The start and end dates are stored unchecked, so an end before the start is accepted as
        // is.
        this.projectExecutionStartDate = projectExecutionStartDate;
        this.projectExecutionEndDate = projectExecutionEndDate;
        this.accountingMonth = accountingMonth;
        this.accountingMonthPlanned = accountingMonthPlanned;
        this.squadWageOverall = squadWageOverall;
        this.valueOverall = valueOverall;
        this.materialSellingPriceOverall = materialSellingPriceOverall;
        this.materialPurchasePriceOverall = materialPurchasePriceOverall;
        this.companyWageOverall = companyWageOverall;
        this.stageCustomerId = stageCustomerId;
        this.stageCustomerName = stageCustomerName;
        this.externalServicePurchasePriceOverall = externalServicePurchasePriceOverall;
        this.externalServiceSellingPriceOverall = externalServiceSellingPriceOverall;
        this.invoiceNumber = invoiceNumber;
        this.invoiceDate = invoiceDate;
        this.invoicePostingDate = invoicePostingDate;
        this.invoicePrimaryResponsibleUserName = invoicePrimaryResponsibleUserName;
        this.assignedUserFullName = assignedUserFullName;
        this.personResponsibleAtCustomer = personResponsibleAtCustomer;
        this.addendumNumbers = addendumNumbers;
        this.measurementType = measurementType;
        this.assignedUserCostCenter = assignedUserCostCenter;
        this.remarks = remarks;
        // Every parameter is assigned exactly once, so a field added to the class must also get a
        // parameter and an assignment here, or this constructor leaves it null.
        this.remarksInternal = remarksInternal;
    }

}

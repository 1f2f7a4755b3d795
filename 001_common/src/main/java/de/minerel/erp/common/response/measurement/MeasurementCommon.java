/*
 * Carries one measurement between the API and its clients as a mutable bean; Lombok generates a
 * getter and a setter for every field, added to whatever the inherited base type holds. Swagger
 * schema annotations describe each field for the published API, and read-only fields are meant to
 * appear in responses only. Jakarta Bean Validation constraints are checked only when a validator
 * runs, for example on a request body marked for validation. Nothing here computes or cross-checks
 * values: totals, states, order numbers and nested lists are stored exactly as set by whoever
 * fills the object.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.project.ProjectCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "All Measurement Details")
@Getter
@Setter
public class MeasurementCommon extends EntityBaseCommon implements IMeasurementAPIDocumentation {

    /**
     * A minimum of zero lets an empty string pass, and, as with every size constraint here, null
     * also passes, so the reference may be absent.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Altwerk Measurement Reference Id")
    @Size(min = 0, max = 50)
    private String referenceId;

    /**
     * Free text limited only by length; the listed origins are documentation, and nothing in this
     * class rejects other values, here or in lastOrigin.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Altwerk Qrigin",
            allowableValues = "[QUANTE_V1, QUANTE_V2]")
    @Size(min = 0, max = 50)
    private String origin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Altwerk Last Qrigin",
            allowableValues = "[QUANTE_V1, QUANTE_V2]")
    @Size(min = 0, max = 50)
    private String lastOrigin;


    /**
     * NotBlank rejects null, empty and whitespace-only text, so a number of three spaces fails
     * even though its length of 3 is within 50.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Measurement Number (Text)")
    @Size(max = 50)
    @NotBlank
    private String measurementNumber;

    /**
     * No constraint applies, so null and any number pass validation; this class neither assigns
     * the per-stage sequence nor checks it.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the unique sheet number per stage (sequential number of measurements per stage)")
    private Long sheetNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Original Measurement Number (Text), filled if deleted")
    @Size(max = 50)
    @NotBlank
    private String originalMeasurementNumber;


    /**
     * The field is deprecated but still annotated NotNull, so a validated request without it is
     * still rejected; retiring the field therefore means removing the constraint too, or clients
     * that stop sending it fail validation.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "DEPRECATED - use stageId, Quotation Id, required while creating")
    @Deprecated
    @NotNull
    private Long quotationId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Quotation Id, required while creating")
    @NotNull
    @Deprecated
    private String quotationReferenceId;

    /**
     * The size limit counts characters: the example 35/345/345 has 10 and passes, while anything
     * over 12, slashes included, fails.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "DEPRECATED - use qentityNumber; Quotation Number, required while creating",
            example = "35/345/345")
    @Size(max = 12)
    @NotBlank
    @Deprecated
    private String quotationNumber;

    /**
     * These read-only stage fields are what the quotation descriptions point to instead; both sets
     * are independent fields, and nothing here keeps them consistent.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The stage Id")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The stage QNumber")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Stage Alias")
    private String alias;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Stage Text")
    private String stageText;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Version Number of the Stage")
    private Integer stageVersion;

    /**
     * The nested project is held by reference, so changes made through the object returned by the
     * getter show up in this measurement as well.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Project of the Measurement")
    private ProjectCommon project;


    /**
     * Positive needs a value above zero, so 0 and -1 fail while 1 passes; NotNull is needed
     * alongside because Positive alone lets null through.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Created By User Id")
    @NotNull
    @Positive
    private Long createdByUserId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Created By User Name")
    @NotNull
    private String createdByUserFullName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Assigned User Id")
    @NotNull
    @Positive
    private Long assignedUserId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Assigned User Name")
    @NotNull
    private String assignedUserFullName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Assigned User Cost Center (based on Project Begin)")
    @NotNull
    private String assignedUserCostCenter;

    /**
     * Start and end are independent dates; nothing here checks that the start lies before the end.
     */
    @Schema(description = "Project / Construction-Site Execution Time Start")
    private LocalDate projectExecutionStartDate;
    @Schema(description = "Project / Construction-Site Execution Time End")
    private LocalDate projectExecutionEndDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Accounting Month when the Measurement is accounted (e.g. wages)")
    private LocalDate accountingMonth;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Planned Accounting Month")
    private LocalDate accountingMonthPlanned;

    /**
     * Stored as text rather than an enum, so only length and non-blank are validated; any value
     * with at most 50 characters and at least one that is not whitespace passes, whether or not it
     * is among the listed states.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "UNKNOWN,TEMPORARY,WAITING_FOR_APPROVAL,APPROVED,IN_ACCOUNTING,ACCOUNTED,CLOSED,DELETED",
            description = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema"
    )
    @Size(max = 50)
    @NotBlank
    private String measurementState;

    /**
     * State, timestamp and user are three separate fields that this class never updates together,
     * so code that changes the state sets all three itself.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Measurement State last Change Date of the current Measurement State")
    @NotNull
    private LocalDateTime measurementStateSince;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Measurement State last Change User of the current Measurement State")
    @NotNull
    private String measurementStateBy;


    /**
     * As with the state, the listed values are documentation only; validation checks just the
     * 50-character limit and non-blank text, the same as for the two view-mode fields below.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "NONE,PARTIAL,MAIN",
            description = "Part of Measurement (Partial Measurement, End Measurement)")
    @Size(max = 50)
    @NotBlank
    private String measurementType;


    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "DEFAULT, COMMISSION",
            description = "View Mode of Measurement")
    @Size(max = 50)
    @NotBlank
    private String costUnitCeViewMode;


    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = "STANDARD,TRANSPOSED",
            description = "Measurement Position View Type (Standard / Transposed)")
    @Size(max = 50)
    @NotBlank
    private String measurementViewType;


    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Freeform Comments / Remarks")
    @Size(max = 250)
    private String remarks;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Freeform Comments / Remarks for Internal Use")
    @Size(max = 250)
    private String remarksInternal;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The Construction Site")
    @Size(max = 200)
    private String constructionSite;


    /**
     * The descriptions only document that a present invoice freezes the measurement; no setter
     * here refuses updates, so any lock must come from the code that handles the object.
     */
    @Schema(description = "Invoice Id - if present, this Measurement is at least in accounting state and IS NOT changeable anymore")
    private Long invoiceId;

    @Schema(description = "Invoice Number - if present, this Measurement is at least in accounting state and IS NOT changeable anymore")
    private String invoiceNumber;

    @Schema(description = "Invoice Date - if present, this Measurement is at least in accounting state and IS NOT changeable anymore")
    private LocalDate invoiceDate;

    @Schema(description = "Invoice Posting Date - if present, this Measurement is at least in accounting state and IS NOT changeable anymore")
    private LocalDate invoicePostingDate;

    @Schema(description = "Invoice Primary Responsible Person - if present, this Measurement is at least in accounting state and IS NOT changeable anymore")
    private String invoicePrimaryResponsibleUserFullName;


    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Person responsible at Customer")
    @Size(max = 250)
    private String personResponsibleAtCustomer;

    @Schema(description = "Customer Area")
    @Size(max = 200)
    private String customerArea;


    /**
     * Nonnull comes from the javax annotation package and is not a Bean Validation constraint, so
     * a validator does not reject null here; for the name below only the 250-character limit is
     * checked.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Stage Customer ID")
    @Nonnull
    private Long stageCustomerId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Short Name of a Stage Customer")
    @Size(max = 250)
    @Nonnull
    private String stageCustomerName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Stage Order Number, given the Offer was accepted")
    private String stageOrderNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Order Number of the PSX Release Order")
    private String psxReleaseOrderOrderNumber;

    /**
     * Stored as given, not derived: setting the release order number or the stage order number
     * leaves this field unchanged, so whoever fills the object chooses between them as the
     * description states.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Effective Order Number: PSX release order, else stage order number")
    private String effectiveOrderNumber;


    /**
     * Every overall sum is a plain field set from outside; this class neither adds up the
     * positions nor refreshes any total when the positions list changes.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.wageAggregated")
    @Deprecated
    private BigDecimal wageOverall;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.internalWageAggregated")
    private BigDecimal internalWageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.squadWageAggregated")
    private BigDecimal squadWageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.priceAggregated")
    private BigDecimal valueOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.companyWageAggregated")
    private BigDecimal companyWageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.materialPurchasePriceAggregated")
    private BigDecimal materialPurchasePriceOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.materialPurchasePriceAggregated")
    private BigDecimal materialSellingPriceOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.externalServicePurchasePriceAggregated")
    private BigDecimal externalServicePurchasePriceOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated SUM of all (persisted) Positions.externalServicePurchasePriceAggregated")
    private BigDecimal externalServiceSellingPriceOverall;


    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "in case of a copied measurement - the id of the original measurement")
    private Long copiedFromMeasurementId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "in case of a copied measurement - the measurement number of the original measurement")
    private String copiedFromMeasurementNumber;


    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated WagePercentage")
    private BigDecimal wagePercentage;

    /**
     * The combined totals are not derived here from companyWageOverall and the material totals, so
     * setting only one side leaves them out of step.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated Company Wage plus Material Purchase Price")
    private BigDecimal companyWagePlusMaterialPurchasePriceOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Calculated Company Wage plus Material Selling Price")
    private BigDecimal companyWagePlusMaterialSellingPriceOverall;

    /**
     * Kept as one string, so a reader splits it on commas itself; the example 0,1,2,3 yields four
     * addendum numbers.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Addendum Numbers comma separated as String",
            example = "0,1,2,3")
    private String addendumNumbers;

    /**
     * Import errors and the file name below carry no length limit or format check; null simply
     * means no value was set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "errors happened due to PDF import",
            example = "measurement number is wrong")
    private String importErrors;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "File name (if it was an voucher import) of the original import",
            example = "GS12345.pdf")
    private String importFileName;


    /**
     * The release order is held by reference like the project, so edits to the returned object
     * change this measurement's data too.
     */
    @Schema(description = "Release Order assigned to this Measurement")
    private ReleaseOrderCommonV2 releaseOrder;


    /**
     * Each list stays null, not empty, until set, and the Lombok setter stores the given list
     * itself, so readers check for null and see later changes made to that list.
     */
    @Schema(description = "The Measurement Positions")
    private List<MeasurementPositionCommon> measurementPositions;

    @Schema(description = "The Transposed Remarks")
    private List<MeasurementTransposedRemarkCommon> transposedRemarks;

    /**
     * The state history is independent of measurementState and its since and by fields; adding an
     * entry here does not change the current state.
     */
    @Schema(description = "All historic Measurement States")
    private List<MeasurementStateCommon> measurementStates;

}

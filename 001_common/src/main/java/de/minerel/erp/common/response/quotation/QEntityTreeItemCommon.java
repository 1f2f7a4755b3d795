/*
 * Flattens one row of the QEntity/stage tree into an API response: ids and version of the entity
 * and stage, texts, customer, monetary values, project and order data, per-type amounts, final
 * invoice data, user lists and submission dates. Lombok supplies a getter and setter for every
 * field, and EntityBaseCommon contributes further inherited fields. Schema settings such as
 * READ_ONLY and REQUIRED only shape the OpenAPI description. Every field declared here is a
 * reference type and can hold null, and the @Size, @Digits and @NotBlank constraints act only when
 * Bean Validation is invoked.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.customer.CustomerCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

@Schema(allOf = EntityBaseCommon.class,
        description = "All details about the QEntity/Stage Tree")
@Getter
@Setter
public class QEntityTreeItemCommon extends EntityBaseCommon {

    /**
     * entityId is REQUIRED while stageId is not, so a consumer must be ready for stageId to be
     * null even when entityId is set.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The database generated Id for this Entity")
    private Long entityId;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The database generated Id for this Entity")
    private Long stageId;

    /**
     * version and versionSince are both optional; versionSince is described only for versioned
     * stages, so it may stay null while version has a value.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Version Number of the Stage")
    private Integer version;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Given it is versioned, the Date/Time of the Version of the Stage")
    private LocalDateTime versionSince;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Text of the Stage Item")
    @Size(max = 250)
    @NotBlank
    private String text;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Number of the QEntity/Stage")
    @Size(max = 50)
    private String qentityNumber;

    /**
     * state is documented as calculated, so it is a plain string result rather than an enum,
     * capped at 250 characters.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the calculated state of the qentity")
    @Size(max = 250)
    private String state;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Alias of the QEntity/Stage")
    @Size(max = 250)
    private String alias;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Stage Type Enum")
    @Size(max = 250)
    private String stageType;

    /**
     * The customer is nested as a full CustomerCommon object, not as an id.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Customer")
    private CustomerCommon customer;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the total Value of the Stage")
    private BigDecimal valueAggregated;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "range[0.00, 99999999999999.99]",
            description = "value of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal orderValue;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "range[0.00, 99999999999999.99]",
            description = "value of the order considering general discount")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal orderValueWithDiscount;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the total Value of the Stage")
    private BigDecimal orderValueEstimate;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the calculated / persisted budget of the Stage")
    private BigDecimal budget;

    @Schema(
            description = "the actual project execution start date")
    private LocalDate projectExecutionStartDate;

    @Schema(
            description = "the actual project execution end date")
    private LocalDate projectExecutionEndDate;

    @Schema(
            description = "the external / customer order description")
    private String orderDescriptionCustomer;

    @Schema(
            description = "the internal order description")
    private String orderDescriptionInternal;

    @Schema(
            description = "the order number")
    private String orderNumber;

    @Schema(
            description = "the primary order number")
    private String primaryOrderNumber;

    @Schema(
            description = "the project id")
    private Long projectId;

    @Schema(
            description = "the project name")
    private String projectName;

    @Schema(
            description = "the project reference Id")
    private String projectReferenceId;

    @Schema(
            description = "the commission date")
    private LocalDate commissionDate;

    /**
     * No range is declared for this percentage, so nothing here bounds it to 0 through 100.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "degree of fulfilment in %")
    private BigDecimal degreeOfFulfilment;

    /**
     * The five amount fields are unconstrained Longs; REQUIRED in the schema does not stop the
     * Java field from holding null.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "calculation amount")
    private Long calculationAmount;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "cost estimate amount")
    private Long costEstimateAmount;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "quotation amount")
    private Long quotationAmount;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "addendum amount")
    private Long addendumAmount;

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "cost unit amount")
    private Long costUnitAmount;

    /**
     * flagFinalInvoice is a Boolean wrapper and can be null as well as true or false.
     * finalInvoiceId and finalInvoiceNumber are its optional companions, and per its description
     * the number appears only for an accounted final invoice.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "flag to indicate where a final invoice was written")
    private Boolean flagFinalInvoice;

    @Schema(
            description = "if there is an final invoice, there will be an Id")
    private Long finalInvoiceId;

    @Schema(
            description = "if there is an final ACCOUNTED invoice, there will be an invoice number")
    private String finalInvoiceNumber;

    @Schema(
            description = "the id of the primary stage")
    private Long primaryStageId;

    /**
     * Each of the three user fields flattens a set of users into one comma-separated string, and
     * null is allowed.
     */
    @Schema(description = "notify Users as Text comma separated")
    @Nullable
    private String notifyUsersText;

    @Schema(description = "signature Users as Text comma separated")
    @Nullable
    private String signatureUsersText;

    @Schema(description = "responsible Users as Text comma separated")
    @Nullable
    private String responsibleUsersText;

    /**
     * The allowed values, such as FRAMEWORK_CONTRACT, are listed only in the schema; the Java
     * field itself accepts any text.
     */
    @Schema(
            type = "String (EQEntityCommissionType)",
            description = "Commission Type",
            allowableValues = {
                    "UNKNOWN",
                    "FRAMEWORK_CONTRACT",
                    "ORDER",
                    "INTERNAL",
                    "SUBCONTRACTOR",
                    "RELEASE_ORDER_CONTRACT"
            })
    private String commissionType;

    /**
     * plannedSubmissionDate and bindingPeriodDate are documented as date-only YYYY-MM-DD strings,
     * while submissionDateTime below also carries a time part.
     */
    @Schema(
            type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Planned Submission Date")
    private LocalDate plannedSubmissionDate;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Procurement Number")
    private String procurementNumber;

    @Schema(
            type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Binding Period Date")
    private LocalDate bindingPeriodDate;

    @Schema(
            type = "String (ISO-DATE/TIME, YYYY-MM-DDTHH:MI:SS)",
            description = "Submission Date / Time"
    )
    private LocalDateTime submissionDateTime;

    /**
     * path is REQUIRED in the schema, but nothing here forbids null or an empty list.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "the Path")
    private List<String> path;

    @Schema(
            description = "Calculated Price without Discounts SUM"
    )
    private BigDecimal priceWithoutDiscountSum;

    @Schema(
            description = "Calculated Price with Discounts SUM"
    )
    private BigDecimal priceWithDiscountSum;

    /**
     * This Boolean is marked REQUIRED, yet the wrapper stays null until it is set.
     */
    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Flag: is a measurement without commission number allowed "
    )
    private Boolean flagMeasurementWithoutCommissionNumberAllowed;


}

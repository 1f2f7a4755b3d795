/*
 * Describes a quotation as one flat transfer object: identifiers and dates, the customer, invoice
 * customer, agent and agent invoice address blocks, aggregated money values, editing limits,
 * behaviour flags, finance settings, and nested lists of positions and addendum discounts. Lombok
 * generates a getter and setter for every field plus a no-argument constructor, so a JSON mapper
 * can create an empty instance and fill it property by property. The Jakarta Bean Validation
 * annotations bound lengths, digit counts and minimums, but they are checked only when a caller
 * runs a validator on the object. The Swagger annotations shape the generated OpenAPI schema and
 * affect neither binding nor validation.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * allOf composes the documented model with the base entity schema, so the API model lists the
 * inherited properties next to the ones declared here, just as the Java subclass carries them at
 * runtime.
 */
@Schema(allOf = {EntityBaseCommon.class}, description = "All details about the Quotation.")
@Getter
@Setter
@NoArgsConstructor
public class QuotationCommon
    extends EntityBaseCommon {

    // READ_ONLY only marks the property readOnly in the OpenAPI document; nothing in this class
    // stops a client from sending a value. A minimum of 0 admits the empty string, and like every
    // constraint in this class @Size treats null as valid.
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Contoso Quotation Reference Id")
    @Size(min = 0, max = 50)
    private String     referenceId;
    // required = true is documentation only: there is no @NotNull, so a null quotation number
    // passes validation. @Size counts characters, so a 12-character value is accepted and a
    // 13-character one is rejected.
    @Schema(required = true, description = "Unique Numeric Key for the Quotation")
    @Size(max = 12)
    private String     quotationNumber;
    // Boxed Long, so the field is null until set even though the schema marks it required.
    @Schema(required = true, description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)")
    private Long       addendumNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Date of the Quotation")
    private LocalDate  quotationDate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Order Date, given the Offer was accepted")
    private LocalDate  orderDate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Order Number, given the Offer was accepted")
    private String     orderNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Date of the Offer Opening")
    private LocalDate  quotationOpeningDate;
    // Unlike the read-only dates above, both execution dates are writable in the schema, and the
    // type text tells clients to send them as ISO-8601 date strings.
    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work starts")
    private LocalDate  projectExecutionStartDate;
    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work ends")
    private LocalDate  projectExecutionEndDate;
    @Schema(description = "Internal Flag for Accounting")
    @Size(max = 12)
    private String     accountingFlag;
    @Schema(description = "Internal Text for Accounting")
    @Size(max = 12)
    private String     accountingText;
    @Schema(description = "Cost Center - internal - 12 digits")
    @Size(max = 12)
    private String     costCenterInternal;
    // The length check admits at most 3 characters, so a value such as "ABCD" fails validation.
    @Schema(description = "Cost Center - external - 12 digits")
    @Size(max = 3)
    private String     costCenterExternal;
    @Schema(required = true, description = "Name of the Offer")
    @Size(max = 5)
    private String     quotationName;
    // @Nullable is a marker for tools and readers and adds no runtime check; a boxed Long is null
    // by default anyway. The same holds for the other id fields marked this way.
    @Schema(description = "ID of the Customer")
    @Nullable
    private Long       customerId;
    @Schema(description = "Email of the Customer")
    @Size(max = 250)
    private String     customerEmail;
    @Schema(description = "Short Name of the Customer")
    @Size(max = 5)
    private String     customerShortName;
    @Schema(description = "Name 1 of the Customer")
    @Size(max = 30)
    private String     customerName1;
    @Schema(description = "Name 2 of the Customer")
    @Size(max = 30)
    private String     customerName2;
    @Schema(description = "Street of the Customer")
    @Size(max = 30)
    private String     customerStreet;
    @Schema(description = "City of the Customer")
    @Size(max = 30)
    private String     customerCity;
    // Kept as text with at most 5 characters; no annotation checks that it is numeric, and leading
    // zeros are kept as sent.
    @Schema(description = "(numeric) ZIP Code of the Customer")
    @Size(max = 5)
    private String     customerZipCode;
    @Schema(description = "Invoice Customer ID")
    @Nullable
    private Long       customerInvoiceId;
    @Schema(description = "Customer Invoice Short Name")
    @Size(max = 5)
    private String     customerInvoiceShortName;
    @Schema(description = "Customer Invoice Name 1")
    @Size(max = 30)
    private String     customerInvoiceName1;
    @Schema(description = "Customer Invoice Name 2")
    @Size(max = 30)
    private String     customerInvoiceName2;
    @Schema(description = "Customer Invoice Street")
    @Size(max = 30)
    private String     customerInvoiceStreet;
    @Schema(description = "Customer Invoice Zip Code")
    @Size(max = 5)
    private String     customerInvoiceZipCode;
    @Schema(description = "Customer Invoice City")
    @Size(max = 30)
    private String     customerInvoiceCity;
    @Schema(description = "Agent Id")
    @Nullable
    private Long       agentId;
    @Schema(description = "Short Name of the Agent")
    @Size(max = 5)
    private String     agentShortName;
    @Schema(description = "Name 1 of the Agent")
    @Size(max = 30)
    private String     agentName1;
    @Schema(description = "Name 2 of the Agent")
    @Size(max = 30)
    private String     agentName2;
    @Schema(description = "Street of the Agent")
    @Size(max = 30)
    private String     agentStreet;
    @Schema(description = "City of the Agent")
    @Size(max = 30)
    private String     agentCity;
    @Schema(description = "(numeric) ZIP Code of the Agent")
    @Size(max = 5)
    private String     agentZipCode;
    @Schema(description = "Agent Invoice Id")
    @Nullable
    private Long       agentInvoiceId;
    @Schema(description = "Agent Invoice Short Name")
    @Size(max = 5)
    private String     agentInvoiceShortName;
    @Schema(description = "Agent Invoice Name 1")
    @Size(max = 30)
    private String     agentInvoiceName1;
    @Schema(description = "Agent Invoice Name 2")
    @Size(max = 30)
    private String     agentInvoiceName2;
    @Schema(description = "Agent Invoice Street")
    @Size(max = 30)
    private String     agentInvoiceStreet;
    @Schema(description = "Agent Invoice Zip Code")
    @Size(max = 5)
    private String     agentInvoiceZipCode;
    @Schema(description = "Agent Invoice City")
    @Size(max = 30)
    private String     agentInvoiceCity;
    // @Digits allows up to 14 integer and 2 fraction digits, matching the documented upper bound:
    // 99999999999999.99 passes, 123.456 fails on its third fraction digit, and 100000000000000.00
    // fails on its fifteenth integer digit. The four aggregated values below follow the same rule.
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "range[0.00, 99999999999999.99]", description = "Overall Value of the Quotation (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal valueAggregated;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "range[0.00, 99999999999999.99]", description = "Overall Value of the Material (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal materialValueAggregated;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "range[0.00, 99999999999999.99]", description = "Overall Value of the Wage (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal wageValueAggregated;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "range[0.00, 99999999999999.99]", description = "estimated value of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal orderValueEstimate;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "range[0.00, 99999999999999.99]", description = "price of the of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal priceAggregated;
    @Schema(description = "Headline for the Grouping Columns G1 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String     headlineG1;
    @Schema(description = "Headline for the Grouping Columns G2 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String     headlineG2;
    @Schema(description = "Headline for the Grouping Columns G3 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String     headlineG3;
    @Schema(description = "Headline for the Grouping Columns G4 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String     headlineG4;
    // Four fraction digits allow a percentage such as 12.3456, while 12.34567 fails validation,
    // and at most eight integer digits are allowed.
    @Schema(allowableValues = "range[0.0000, 99999999.9999]", description = "Allowed Value Material Percentage Min (used for Highlighting while Editing)")
    @Digits(integer = 8, fraction = 4)
    private BigDecimal materialPercentageMin;
    @Schema(allowableValues = "range[0.0000, 99999999.9999]", description = "Material Percentage Standard (used for Highlighting while Editing)")
    @Digits(integer = 8, fraction = 4)
    private BigDecimal materialPercentageStandard;
    // Seven integer and two fraction digits: 1.25 and 9999999.99 pass, and 10000000.00 fails.
    @Schema(allowableValues = "range[0.00, 9999999.99]", description = "Allowed Value Wage Factor Min (used for Highlighting while Editing)")
    @Digits(integer = 7, fraction = 2)
    private BigDecimal wageFactorMin;
    @Schema(allowableValues = "range[0.00, 9999999.99]", description = "Allowed Value Wage Factor Max (used for Highlighting while Editing)")
    @Digits(integer = 7, fraction = 2)
    private BigDecimal wageFactorMax;
    // Every flag is a boxed Boolean, so it can be null despite required = true in the schema, and
    // unboxing a null flag to boolean throws NullPointerException.
    @Schema(required = true, description = "Flag: Definition, whether there is a fixed Company Wage (as different squads can have different wages based on contracts)")
    private Boolean    flagConstantCompanyWage;
    @Schema(required = true, description = "Flag: is the Order finished (more or less reporting)")
    private Boolean    flagOrderEnd;
    @Schema(required = true, description = "Flag: is the order equal to the quotation yes/no")
    private Boolean    flagOrderEqualsQuotation;
    @Schema(required = true, description = "Flag: is the squad allowed to create a release order or just refer existing ones")
    private Boolean    flagSquadIsAllowedToCreateReleaseOrder;
    @Schema(required = true, description = "Flag: is a measurement without commission number allowed ")
    private Boolean    flagMeasurementWithoutCommissionNumberAllowed;
    @Schema(required = true, description = "Flag: Squad Release order - Order Number is mandatory")
    private Boolean    flagReleaseOrderOrderNumberMandatory;
    @Schema(required = true, description = "Flag: the wage will be automatically assigned / distributed to the employees")
    private Boolean    flagAutomaticWageAssignmentAllowed;
    @Schema(required = true, description = "date of the project start")
    private LocalDate  quotationProjectExecutionStartDate;
    @Schema(required = true, description = "date of the project end")
    private LocalDate  quotationProjectExecutionEndDate;
    @Schema(description = "The Order Description")
    @Size(max = 50)
    private String     orderDescription;
    @Schema(description = "The Contact Person")
    @Size(max = 30)
    private String     contactPerson;
    // Kept as text so a company number such as 010 keeps its leading zero, which a numeric type
    // would drop.
    @Schema(description = "The Company Number", example = "010")
    @Size(max = 10)
    private String     financeCompanyNumber;
    @Schema(description = "The Finance Accounting Text", example = "12345")
    @Size(max = 30)
    private String     financeAccountingText;
    // @Min(0) rejects a negative day count such as -1 but accepts 0 and null. It sets no upper
    // bound.
    @Schema(description = "The Finance Time for Payment in Days", example = "30")
    @Min(0)
    private Integer    financeTimeForPayment;
    @Schema(description = "The Finance Cash Discount (1) Time in Days", example = "10")
    @Min(0)
    private Integer    financeCashDiscountTime1;
    // @Min compares a BigDecimal by its numeric value, so 2, 0.5 and 0 pass while -0.5 fails. It
    // limits neither the scale nor values above 100.
    @Schema(description = "The Finance Cash Discount (1) Value in Percent", example = "2")
    @Min(0)
    private BigDecimal financeCashDiscount1;
    @Schema(description = "The Finance Cash Discount (2) Time in Days", example = "20")
    @Min(0)
    private Integer    financeCashDiscountTime2;
    @Schema(description = "The Finance Cash Discount (2) Value in Percent", example = "1")
    @Min(0)
    private BigDecimal financeCashDiscount2;
    // @Size counts characters, so the eight-character example fits well inside the 12 allowed.
    @Schema(description = "The Finance Debtor Account Number (usually commission number with special char)", example = "39AB0300")
    @Size(max = 12)
    private String     financeDebtorAccountNumber;
    @Schema(description = "The Finance Tax Key", example = "123")
    @Size(max = 12)
    private String     financeTaxKey;
    @Schema(description = "The Finance Account", example = "8900")
    @Size(max = 12)
    private String     financeAccount;
    // An Integer reaches at most 2,147,483,647, so the eight-digit example 39130001 fits. Unlike
    // the other finance codes, this one is numeric and has no length constraint.
    @Schema(description = "The Finance Cost Unit (usually quotationnumber without dashes)", example = "39130001")
    private Integer    financeCostUnit;
    // A whole-number percent: the example 19 corresponds to a factor of 19 / 100 = 0.19. No
    // constraint bounds the value or its scale.
    @Schema(description = "The Finance VAT applied to this contract in Percent (19% = 19)", example = "19")
    private BigDecimal financeVAT;
    @Schema(description = "The Finance Routing-Id for X-Invoicing", example = "123-12345-12")
    @Size(max = 100)
    private String     financeRoutingReferenceId;
    @Schema(description = "The Finance TaxKeyId", example = "1")
    private Long       financeTaxKeyId;
    // Neither discount carries a validation constraint, so negative values and any number of
    // fraction digits pass.
    @Schema(description = "General Discount", example = "5.00")
    private BigDecimal generalDiscount;
    @Schema(description = "Other Discount", example = "5.00")
    private BigDecimal otherDiscount;
    // No list has an initial value, so each is null until a setter or the mapper assigns one, and
    // the generated setter stores the reference it is given. Without @Valid, validating the
    // quotation does not cascade into the positions or the addendum discounts.
    @Schema(description = "Positions of the Quotation")
    private List<QuotationPositionCommon> quotationPositions;
    @Schema(description = "Addendum Specific Discounts", accessMode = Schema.AccessMode.READ_ONLY)
    private List<AddendumDiscountCommon>  addendumDiscounts;
    // Both hints and flags are plain string lists with no constraint on their count, their length
    // or duplicates, and they are marked read-only only in the schema.
    @Schema(description = "not stored attributes / hints to hide logic in properties", accessMode = Schema.AccessMode.READ_ONLY)
    private List<String>                  hints;
    @Schema(description = "Flags which the Quotation has", accessMode = Schema.AccessMode.READ_ONLY)
    private List<String>                  flags;

}

/*
 * Holds the editable data of one quotation stage as a single request object. Each field is a
 * nullable wrapper or reference with a plain getter and setter and no logic between them. The
 * Jakarta Bean Validation annotations (@Size, @Digits, @Min, @Valid) are the only rules that run,
 * and only when a validator is applied to the object. The @Schema annotations shape the OpenAPI
 * description and do not check anything. The class is abstract and generic, so a concrete subclass
 * fixes the position item type T, and validation cascades into those positions and into the
 * invoice supplements. Nothing is copied or derived: setters store what they receive and getters
 * hand it back.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Abstract, so only subclasses are instantiated; each one binds T to a
 * StagePositionModificationItem subtype, which types the positions list and its accessors. No
 * constructor is declared, so every field starts out null until a setter runs.
 */
public abstract class StageModificationRequest<T extends StagePositionModificationItem> extends UpdateRequest {

    @Schema(required = true, description = "Unique Numeric Key for the Quotation")
    @Size(max = 25)
    private String quotationNumber;

    /**
     * No constraint applies here. Nothing in this class checks that the quotationNumber and
     * addendumNumber pair is unique or that the number is positive, so 0, negative values and null
     * all pass.
     */
    @Schema(required = true, description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)")
    private Long addendumNumber;

    /**
     * The LocalDate fields in this block carry no validation constraint, so any date or null is
     * accepted as sent.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Date of the Quotation")
    private LocalDate quotationDate;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Order Date, given the Offer was accepted")
    private LocalDate orderDate;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Order Date, given the Offer was accepted")
    private String orderNumber;

    /**
     * The type attribute only changes how the docs present the field; the Java type stays
     * LocalDate, and READ_WRITE lets the property appear in both request and response schemas.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, type = "String (ISO-DATE)", description = "Date of the Offer Opening")
    private LocalDate quotationOpeningDate;

    /**
     * Nothing here checks that this start date falls on or before projectExecutionEndDate, so a
     * reversed pair passes unchanged. The same holds for the quotationProjectExecution start and
     * end pair below.
     */
    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work starts")
    private LocalDate projectExecutionStartDate;

    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work ends")
    private LocalDate projectExecutionEndDate;

    @Schema(type = "String (ISO-DATE)", description = "date of the project start")
    private LocalDate quotationProjectExecutionStartDate;

    @Schema(type = "String (ISO-DATE)", description = "date of the project end")
    private LocalDate quotationProjectExecutionEndDate;

    /**
     * The YYYY-MM-DD in the type text is documentation only; what the field holds is a LocalDate
     * without time or zone.
     */
    @Schema(type = "String (ISO-DATE, YYYY-MM-DD)", description = "Commission Date")
    private LocalDate commissionDate;

    @Schema(type = "String (ISO-DATE, YYYY-MM-DD)", description = "Grace Period Date")
    private LocalDate gracePeriodDate;

    /**
     * Stored as a String rather than an enum. allowableValues only lists names in the docs, so a
     * misspelled value such as ORDERS still passes this class unchanged.
     */
    @Schema(type = "String (EQEntityCommissionType)", description = "Commission Type", allowableValues = {"UNKNOWN", "FRAMEWORK_CONTRACT", "ORDER", "INTERNAL", "SUBCONTRACTOR", "RELEASE_ORDER_CONTRACT"})
    private String commissionType;

    @Schema(type = "String (EInquiryType)", description = "Inquiry Type", allowableValues = "[UNKNOWN, DIRECT_CUSTOMER_INQUIRY,FREE_ASSIGNMENT,INTERNAL,PUBLIC_TENDER,LIMITED_TENDER,PUBLIC_PARTICIPANT_COMPETITION,OTHER]")
    private String inquiryType;

    /**
     * Any text is accepted here as well; the listed receive types exist only in the generated
     * docs.
     */
    @Schema(type = "String (EInquiryReceiveType)", description = "Inquiry Receive Type", allowableValues = "[UNKNOWN, SNAIL_MAIL,E_MAIL,PHONE,TENDER,OTHER]")
    private String inquiryReceiveType;

    /**
     * Holds the submission channel name as free text, limited neither in length nor in content by
     * any constraint in this class.
     */
    @Schema(type = "String (ESubmissionType)", description = "Commission Active End Date", allowableValues = "[UNKNOWN, SNAIL_MAIL,E_MAIL,COURIER,PORTAL]")
    private String quotationSubmissionType;

    /**
     * The docs name MANUAL and AUTOMATIC, but lower-case or other values pass validation because
     * no constraint restricts the String.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "QStage Position Sorting", allowableValues = "[MANUAL, AUTOMATIC]")
    private String stagePositionSortOption;

    // internal accounting settings
    @Schema(description = "Internal Flag for Accounting")
    @Size(max = 12)
    private String accountingFlag;

    @Schema(description = "Internal Text for Accounting")
    @Size(max = 12)
    private String accountingText;

    @Schema(description = "Cost Center - internal - 12 digits")
    @Size(max = 12)
    private String costCenterInternal;

    /**
     * Only the length of three is enforced: "ABC" and "123" both pass, and "1234" fails.
     */
    @Schema(description = "Cost Center - external - 3 digits")
    @Size(max = 3)
    private String costCenterExternal;

    @Schema(required = true, description = "Name of the Offer")
    @Size(max = 5)
    private String quotationName;

    @Schema(description = "Email of the Customer")
    @Size(max = 250)
    private String customerEmail;

    @Schema(description = "Short Name of the Customer")
    @Size(max = 30)
    @Deprecated
    private String customerShortName;

    /**
     * The customer name and address Strings each allow up to 30 chars. A 31-character street fails
     * validation, while empty strings and null pass.
     */
    @Schema(description = "Name 1 of the Customer")
    @Size(max = 30)
    private String customerName1;

    @Schema(description = "Name 2 of the Customer")
    @Size(max = 30)
    private String customerName2;

    @Schema(description = "Street of the Customer")
    @Size(max = 30)
    private String customerStreet;

    @Schema(description = "City of the Customer")
    @Size(max = 30)
    private String customerCity;

    /**
     * Kept as a String, so leading zeros survive: "01234" stays five chars, whereas an Integer
     * would hold 1234. Only the length is checked, so letters also pass.
     */
    @Schema(description = "(numeric) ZIP Code of the Customer")
    @Size(max = 5)
    private String customerZipCode;

    /**
     * javax.annotation.Nullable marks null as an expected value for tools and readers; it adds no
     * runtime check of its own.
     */
    @Schema(description = "Invoice Customer ID")
    @Nullable
    private Long customerInvoiceId;

    /**
     * The customer and agent invoice id and address id fields are independent of each other.
     * Nothing requires an address id to come with its owner id.
     */
    @Schema(description = "Invoice Customer Address ID")
    @Nullable
    private Long customerInvoiceAddressId;

    @Schema(description = "Invoice Agent ID")
    @Nullable
    private Long agentInvoiceId;

    @Schema(description = "Invoice Agent Address ID")
    @Nullable
    private Long agentInvoiceAddressId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "Overall Value of the Quotation (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal valueAggregated;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "Overall Value of the Material (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal materialValueAggregated;

    /**
     * The same 14-plus-2 digit rule applies. The wage and material totals are not added up or
     * compared with any other field in this class.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "Overall Value of the Wage (Calculated / Sum of Positions)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal wageValueAggregated;

    /**
     * orderValue and orderValueEstimate are validated separately; an estimate above the order
     * value, or the other way round, passes.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "value of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal orderValue;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "estimated value of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal orderValueEstimate;

    /**
     * Digit limits are as on the other aggregates; this class computes no price from the
     * positions.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "price of the of the order")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal priceAggregated;

    /**
     * Its doc treats it as either-or with budgetAllowedOverdraftValue, but no constraint enforces
     * that, so both fields or neither may arrive set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "relative value of overdraft in percent (XOR with budgetAllowedOverdraftValue)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal budgetAllowedOverdraftPercent;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 999999999999.99]", description = "absolute value of overdraft (XOR with budgetAllowedOverdraftPercent)")
    @Digits(integer = 14, fraction = 2)
    private BigDecimal budgetAllowedOverdraftValue;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 99999999.99]", description = "warranty security retention")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal warrantySecurityRetentionPercent;

    /**
     * The same 10-plus-2 digit rule as the warranty retention applies, and the two percentages are
     * not summed or compared.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, allowableValues = "range[0.00, 99999999.99]", description = "fulfillment security retention")
    @Digits(integer = 10, fraction = 2)
    private BigDecimal fulfillmentSecurityRetentionPercent;

    /**
     * The four headline fields G1 to G4 are independent and capped at 20 chars each, so any subset
     * of them may be null or empty.
     */
    @Schema(description = "Headline for the Grouping Columns G1 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String headlineG1;

    @Schema(description = "Headline for the Grouping Columns G2 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String headlineG2;

    @Schema(description = "Headline for the Grouping Columns G3 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String headlineG3;

    @Schema(description = "Headline for the Grouping Columns G4 (e.g. House, Floor, Room, ...)")
    @Size(max = 20)
    private String headlineG4;

    @Schema(allowableValues = "range[-9999.99, 9999.99]", description = "Allowed Value Material Percentage Min (used for Highlighting while Editing)")
    @Digits(integer = 4, fraction = 2)
    private BigDecimal materialPercentageMin;

    /**
     * Nothing here checks that the standard value is at or above materialPercentageMin: a minimum
     * of 50 with a standard of 40 passes validation.
     */
    @Schema(allowableValues = "range[-9999.99, 99999.99]", description = "Material Percentage Standard (used for setting default value on Position editing/adding)")
    @Digits(integer = 4, fraction = 2)
    private BigDecimal materialPercentageStandard;

    /**
     * The same four-plus-two digit limit applies; the wage min and standard pair is no more
     * cross-checked than the material pair.
     */
    @Schema(allowableValues = "range[-9999.99, 9999.99]", description = "Allowed Value Wage Factor Min (used for Highlighting while Editing)")
    @Digits(integer = 4, fraction = 2)
    private BigDecimal wagePercentageMin;

    @Schema(allowableValues = "range[-9999.99, 9999.99]", description = "Standard Wage Factor (used for setting default value when adding/editing Positions)")
    @Digits(integer = 4, fraction = 2)
    private BigDecimal wagePercentageStandard;

    /**
     * Every flag is a Boolean wrapper, so each has three states: true, false, and null when the
     * request leaves it out. Unboxing a null flag throws a NullPointerException.
     */
    @Schema(description = "Flag: Definition, whether there is a fixed Company Wage (as different squads can have different wages based on contracts)")
    private Boolean flagConstantCompanyWage;

    @Schema(description = "Flag: is the Order finished (more or less reporting)")
    private Boolean flagOrderEnd;

    /**
     * The flags are independent of each other and of the value fields: setting this to true does
     * not make orderValue equal any quotation total here.
     */
    @Schema(description = "Flag: is the order equal to the offer yes/no")
    private Boolean flagOrderEqualsQuotation;

    @Schema(description = "Flag: is the squad allowed to create a release order or just refer existing ones")
    private Boolean flagSquadIsAllowedToCreateReleaseOrder;

    @Schema(description = "Flag: is a measurement without commission number allowed ")
    private Boolean flagMeasurementWithoutCommissionNumberAllowed;

    /**
     * No constraint links this flag to the orderNumber field; a true flag with a null orderNumber
     * passes this class.
     */
    @Schema(description = "Flag: Squad Release order - Order Number is mandatory")
    private Boolean flagReleaseOrderOrderNumberMandatory;

    @Schema(description = "Flag: the wage will be automatically assigned / distributed to the employees")
    private Boolean flagAutomaticWageAssignmentAllowed;

    /**
     * Like the other flags, this one carries no default, so an omitted value stays null rather
     * than false.
     */
    @Schema(description = "Flag: the discount will also be applied to the fee positions")
    private Boolean flagApplyDiscountToFeePositions;

    @Schema(description = "Flag: B2B Contract")
    private Boolean flagB2B;

    @Schema(description = "Flag: Position Grid is locked / disabled for Editing")
    private Boolean flagPositionGridLocked;

    @Schema(description = "Flag: Budget Relevancy Flag (if true, consider it in budget calculation)")
    private Boolean flagBudgetRelevant;

    /**
     * Nothing in this class reads this flag or flagBudgetRelevant; whatever effect they have
     * depends on how the receiver interprets them.
     */
    @Schema(description = "Flag: Budget Cross Version Flag (if true, ignore Version within entity in budget calculation)")
    private Boolean flagCrossVersionOrderValue;

    /**
     * The customer and internal descriptions are separate texts, each capped at 250 chars.
     */
    @Schema(description = "The Order Description from the Customer")
    @Size(max = 250)
    private String orderDescriptionCustomer;

    @Schema(description = "The Order Description for internal Use")
    @Size(max = 250)
    private String orderDescriptionInternal;

    /**
     * Kept as a String, so a code like 010 keeps its leading zero; up to 10 chars are allowed.
     */
    @Schema(description = "The Company Number", example = "010")
    @Size(max = 10)
    private String financeCompanyNumber;

    @Schema(description = "The Finance Accounting Text", example = "12345")
    @Size(max = 30)
    private String financeAccountingText;

    @Schema(description = "The Finance Time for Payment in Days", example = "30")
    @Min(0)
    private Integer financeTimeForPayment;

    /**
     * Nothing checks that cash discount period 1 is shorter than period 2; 20 and 10 pass just as
     * 10 and 20 do.
     */
    @Schema(description = "The Finance Cash Discount (1) Time in Days", example = "10")
    @Min(0)
    private Integer financeCashDiscountTime1;

    @Schema(description = "The Finance Cash Discount (1) Value in Percent", example = "2")
    @Min(0)
    private BigDecimal financeCashDiscount1;

    @Schema(description = "The Finance Cash Discount (2) Time in Days", example = "20")
    @Min(0)
    private Integer financeCashDiscountTime2;

    /**
     * The second discount rate follows the same rule as the first, and the two are not compared; a
     * second rate higher than the first passes.
     */
    @Schema(description = "The Finance Cash Discount (2) Value in Percent", example = "1")
    @Min(0)
    private BigDecimal financeCashDiscount2;

    @Schema(description = "The Finance Debtor Account Number (usually commission number with special char)", example = "39AB0300")
    @Size(max = 12)
    private String financeDebtorAccountNumber;

    @Schema(description = "The Finance Tax Key", example = "123")
    @Size(max = 12)
    private String financeTaxKeyValue;

    @Schema(description = "The Finance Account", example = "9000")
    @Size(max = 12)
    private String financeAccount;

    /**
     * An Integer, so its range ends at 2147483647. An eight-digit value such as 39130001 fits, but
     * any leading zero is lost.
     */
    @Schema(description = "The Finance Cost Unit (usually quotationnumber without dashes)", example = "39130001")
    private Integer financeCostUnit;

    /**
     * No constraint applies. Per its doc, 19 stands for 19 percent, so a fraction like 0.19 would
     * read as 0.19 percent.
     */
    @Schema(description = "The Finance VAT applied to this contract in Percent (19% = 19)", example = "19")
    private BigDecimal vatPercent;

    /**
     * The listed invoice types are only shown in the docs; the field accepts any text of up to 50
     * chars.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "the default type of the invoice", allowableValues = "[CREDIT_VOUCHER,CUSTOMER_VOUCHER,INTERNAL_VOUCHER,PARTIAL_INVOICE,PARTIAL_FINAL_INVOICE,FINAL_INVOICE,INVOICE,INTERNAL_INVOICE]")
    @Size(max = 50)
    private String financeDefaultInvoiceType;

    @Schema(description = "PDF Extract Type, used to allow/enable PDF Voucher Upload", allowableValues = "NONE,TELEKOM,STROMNETZ_BERLIN")
    private String pdfExtractType;

    @Schema(description = "The Finance Flag to mark a Contract as Subcontractor", example = "true")
    private Boolean financeFlagSubcontractor;

    /**
     * Only the length of 100 is checked; the format of the routing id is not verified.
     */
    @Schema(description = "The Finance Routing-Id for X-Invoicing", example = "123-12345-12")
    @Size(max = 100)
    private String financeRoutingReferenceId;

    /**
     * Not linked to financeTaxKeyValue: both may be sent, and nothing checks that they match.
     */
    @Schema(description = "The Finance TaxKeyId", example = "1")
    private Long financeTaxKeyId;

    @Schema(description = "General Discount", example = "5.00")
    private BigDecimal generalDiscount;

    @Schema(description = "Other Discount", example = "5.00")
    private BigDecimal otherDiscount;

    @Schema(description = "Id of the Customer")
    private Long customerId;

    /**
     * The address, contact person and sub-project ids are each optional and independent. Nothing
     * checks that an address belongs to customerId.
     */
    @Schema(description = "ID of the Customer-Address")
    @Nullable
    private Long addressId;

    @Schema(description = "ID of the Customer-Person")
    @Nullable
    private Long contactPersonId;

    @Schema(description = "ID of the SubProject")
    @Nullable
    private Long subProjectId;

    /**
     * Each remarks field allows up to 4000 chars as counted by String.length(), so text with
     * characters outside the Basic Multilingual Plane reaches the cap sooner.
     */
    @Schema(description = "per Entity remarks: inquiry", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksInquiry;

    @Schema(description = "per Entity remarks: calculation", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksCalculation;

    @Schema(description = "per Entity remarks: quotation", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksQuotation;

    @Schema(description = "per Entity remarks: commission", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksCommission;

    @Schema(description = "per Entity remarks: addendum", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksAddendum;

    @Schema(description = "per Entity remarks: cost estimate", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarksCostEstimate;

    /**
     * Unlike the remarks fields above, which cover one kind of record each, this is the general
     * remarks text of the stage; it has the same 4000-char cap.
     */
    @Schema(description = "per Stage remarks", example = "hello world", type = "string(4000)")
    @Size(max = 4000)
    private String remarks;

    // procurement stuff
    @Schema(description = "per State remarks: cost estimate", example = "hello world", type = "string(250)")
    @Size(max = 250)
    private String procurementNumber;

    /**
     * These dates are date-only LocalDate values; submissionDateTime is the only field in this
     * class that carries a time of day.
     */
    @Schema(description = "inquiry date", example = "2022-12-31", type = "ISO DATE YYYY-MM-DD")
    private LocalDate inquiryDate;

    @Schema(description = "planned submission date", example = "2019-09-26", type = "ISO DATE YYYY-MM-DD")
    private LocalDate plannedSubmissionDate;

    /**
     * LocalDateTime holds no zone or offset, so the moment it stands for depends on the zone the
     * receiver assumes.
     */
    @Schema(description = "submission date time", example = "2019-09-26T07:58:30", type = "ISO DATE / TIME YYYY-MM-DD'T'hh:mm:ss")
    private LocalDateTime submissionDateTime;

    /**
     * Nothing ties this flag to plannedSubmissionDate or submissionDateTime: true with dates set,
     * and false with none set, both pass.
     */
    @Schema(description = "flag to indicate that there is no submission deadline")
    private Boolean flagWithoutDeadline;

    @Schema(description = "binding period date", example = "2022-12-31", type = "ISO DATE YYYY-MM-DD")
    private LocalDate bindingPeriodDate;

    /**
     * The subjects and the title are capped at 250 chars, while the three body fields below allow
     * 2000 chars each.
     */
    @Schema(description = "Cover Letter / Subject", example = "your delicious bid")
    @Size(max = 250)
    private String coverLetterSubject1;

    @Schema(description = "Cover Letter / Subject", example = "your delicious bid")
    @Size(max = 250)
    private String coverLetterSubject2;

    @Schema(description = "Cover Letter / Title", example = "mr. dear madam")
    @Size(max = 250)
    private String coverLetterTitle;

    @Schema(description = "Cover Letter / Body 1", example = "pls see the following quote")
    @Size(max = 2000)
    private String coverLetterBody1;

    @Schema(description = "Cover Letter / Body 1", example = "the quotation has a binding limit of 30 days")
    @Size(max = 2000)
    private String coverLetterBody2;

    @Schema(description = "Cover Letter / Body 1", example = "your dear mr. and ms smith")
    @Size(max = 2000)
    private String coverLetterBody3;

    @Schema(description = "IDs of Users to be notified on this QStage")
    private List<Long> notifyUserIds;

    @Schema(description = "IDs of Users to be responsible on this QStage")
    private List<Long> responsibleUserIds;

    @Schema(description = "IDs of Users to be signature on this QStage")
    private List<Long> signatureUserIds;

    @Schema(description = "Positions of the QStage")
    @Valid
    private List<T> positions;

    /**
     * Cascades the same way as positions, using the constraints declared on
     * StageInvoiceSupplementUpdateItem.
     */
    @Schema(description = "Invoice Supplements the Stage")
    @Valid
    private List<StageInvoiceSupplementUpdateItem> invoiceSupplements;

    /**
     * Getters return the stored reference without copying, so for the list fields the caller
     * receives the very list the setter was given.
     */
    public String getQuotationNumber() {
        return quotationNumber;
    }

    public Long getAddendumNumber() {
        return addendumNumber;
    }

    public LocalDate getQuotationDate() {
        return quotationDate;
    }

    public LocalDate getOrderDate() {
        return orderDate;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public LocalDate getQuotationOpeningDate() {
        return quotationOpeningDate;
    }

    public LocalDate getProjectExecutionStartDate() {
        return projectExecutionStartDate;
    }

    public LocalDate getProjectExecutionEndDate() {
        return projectExecutionEndDate;
    }

    public LocalDate getQuotationProjectExecutionStartDate() {
        return quotationProjectExecutionStartDate;
    }

    public LocalDate getQuotationProjectExecutionEndDate() {
        return quotationProjectExecutionEndDate;
    }

    public LocalDate getCommissionDate() {
        return commissionDate;
    }

    public LocalDate getGracePeriodDate() {
        return gracePeriodDate;
    }

    public String getCommissionType() {
        return commissionType;
    }

    public String getInquiryType() {
        return inquiryType;
    }

    public String getInquiryReceiveType() {
        return inquiryReceiveType;
    }

    public String getQuotationSubmissionType() {
        return quotationSubmissionType;
    }

    public String getStagePositionSortOption() {
        return stagePositionSortOption;
    }

    public String getAccountingFlag() {
        return accountingFlag;
    }

    public String getAccountingText() {
        return accountingText;
    }

    public String getCostCenterInternal() {
        return costCenterInternal;
    }

    public String getCostCenterExternal() {
        return costCenterExternal;
    }

    public String getQuotationName() {
        return quotationName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    /**
     * Still returns the stored value, but each call site gets a deprecation warning at compile
     * time.
     */
    @Deprecated
    public String getCustomerShortName() {
        return customerShortName;
    }

    public String getCustomerName1() {
        return customerName1;
    }

    public String getCustomerName2() {
        return customerName2;
    }

    public String getCustomerStreet() {
        return customerStreet;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getCustomerZipCode() {
        return customerZipCode;
    }

    /**
     * May return null. The annotation warns tools and readers before they unbox the value into a
     * long.
     */
    @Nullable
    public Long getCustomerInvoiceId() {
        return customerInvoiceId;
    }

    @Nullable
    public Long getCustomerInvoiceAddressId() {
        return customerInvoiceAddressId;
    }

    @Nullable
    public Long getAgentInvoiceId() {
        return agentInvoiceId;
    }

    @Nullable
    public Long getAgentInvoiceAddressId() {
        return agentInvoiceAddressId;
    }

    /**
     * Returns the BigDecimal as it was set; no rounding or scale change happens, so 100.5 and
     * 100.50 each come back with their own scale.
     */
    public BigDecimal getValueAggregated() {
        return valueAggregated;
    }

    public BigDecimal getMaterialValueAggregated() {
        return materialValueAggregated;
    }

    public BigDecimal getWageValueAggregated() {
        return wageValueAggregated;
    }

    public BigDecimal getOrderValue() {
        return orderValue;
    }

    public BigDecimal getOrderValueEstimate() {
        return orderValueEstimate;
    }

    public BigDecimal getPriceAggregated() {
        return priceAggregated;
    }

    public BigDecimal getBudgetAllowedOverdraftPercent() {
        return budgetAllowedOverdraftPercent;
    }

    public BigDecimal getBudgetAllowedOverdraftValue() {
        return budgetAllowedOverdraftValue;
    }

    public BigDecimal getWarrantySecurityRetentionPercent() {
        return warrantySecurityRetentionPercent;
    }

    public BigDecimal getFulfillmentSecurityRetentionPercent() {
        return fulfillmentSecurityRetentionPercent;
    }

    public String getHeadlineG1() {
        return headlineG1;
    }

    public String getHeadlineG2() {
        return headlineG2;
    }

    public String getHeadlineG3() {
        return headlineG3;
    }

    public String getHeadlineG4() {
        return headlineG4;
    }

    public BigDecimal getMaterialPercentageMin() {
        return materialPercentageMin;
    }

    public BigDecimal getMaterialPercentageStandard() {
        return materialPercentageStandard;
    }

    public BigDecimal getWagePercentageMin() {
        return wagePercentageMin;
    }

    public BigDecimal getWagePercentageStandard() {
        return wagePercentageStandard;
    }

    /**
     * Returns the wrapper: writing if (getFlagConstantCompanyWage()) throws a NullPointerException
     * when the flag is unset, so Boolean.TRUE.equals(...) is the null-safe test.
     */
    public Boolean getFlagConstantCompanyWage() {
        return flagConstantCompanyWage;
    }

    public Boolean getFlagOrderEnd() {
        return flagOrderEnd;
    }

    public Boolean getFlagOrderEqualsQuotation() {
        return flagOrderEqualsQuotation;
    }

    public Boolean getFlagSquadIsAllowedToCreateReleaseOrder() {
        return flagSquadIsAllowedToCreateReleaseOrder;
    }

    public Boolean getFlagMeasurementWithoutCommissionNumberAllowed() {
        return flagMeasurementWithoutCommissionNumberAllowed;
    }

    public Boolean getFlagReleaseOrderOrderNumberMandatory() {
        return flagReleaseOrderOrderNumberMandatory;
    }

    public Boolean getFlagAutomaticWageAssignmentAllowed() {
        return flagAutomaticWageAssignmentAllowed;
    }

    public Boolean getFlagApplyDiscountToFeePositions() {
        return flagApplyDiscountToFeePositions;
    }

    public Boolean getFlagB2B() {
        return flagB2B;
    }

    public Boolean getFlagPositionGridLocked() {
        return flagPositionGridLocked;
    }

    public Boolean getFlagBudgetRelevant() {
        return flagBudgetRelevant;
    }

    public Boolean getFlagCrossVersionOrderValue() {
        return flagCrossVersionOrderValue;
    }

    public String getOrderDescriptionCustomer() {
        return orderDescriptionCustomer;
    }

    public String getOrderDescriptionInternal() {
        return orderDescriptionInternal;
    }

    public String getFinanceCompanyNumber() {
        return financeCompanyNumber;
    }

    public String getFinanceAccountingText() {
        return financeAccountingText;
    }

    /**
     * May be null; an int variable receiving this value unboxes it and fails when nothing was set.
     */
    public Integer getFinanceTimeForPayment() {
        return financeTimeForPayment;
    }

    public Integer getFinanceCashDiscountTime1() {
        return financeCashDiscountTime1;
    }

    public BigDecimal getFinanceCashDiscount1() {
        return financeCashDiscount1;
    }

    public Integer getFinanceCashDiscountTime2() {
        return financeCashDiscountTime2;
    }

    public BigDecimal getFinanceCashDiscount2() {
        return financeCashDiscount2;
    }

    public String getFinanceDebtorAccountNumber() {
        return financeDebtorAccountNumber;
    }

    public String getFinanceTaxKeyValue() {
        return financeTaxKeyValue;
    }

    public String getFinanceAccount() {
        return financeAccount;
    }

    public Integer getFinanceCostUnit() {
        return financeCostUnit;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public String getFinanceDefaultInvoiceType() {
        return financeDefaultInvoiceType;
    }

    public String getPdfExtractType() {
        return pdfExtractType;
    }

    public Boolean getFinanceFlagSubcontractor() {
        return financeFlagSubcontractor;
    }

    public String getFinanceRoutingReferenceId() {
        return financeRoutingReferenceId;
    }

    public Long getFinanceTaxKeyId() {
        return financeTaxKeyId;
    }

    public BigDecimal getGeneralDiscount() {
        return generalDiscount;
    }

    public BigDecimal getOtherDiscount() {
        return otherDiscount;
    }

    public Long getCustomerId() {
        return customerId;
    }

    @Nullable
    public Long getAddressId() {
        return addressId;
    }

    @Nullable
    public Long getContactPersonId() {
        return contactPersonId;
    }

    @Nullable
    public Long getSubProjectId() {
        return subProjectId;
    }

    public String getRemarksInquiry() {
        return remarksInquiry;
    }

    public String getRemarksCalculation() {
        return remarksCalculation;
    }

    public String getRemarksQuotation() {
        return remarksQuotation;
    }

    public String getRemarksCommission() {
        return remarksCommission;
    }

    public String getRemarksAddendum() {
        return remarksAddendum;
    }

    public String getRemarksCostEstimate() {
        return remarksCostEstimate;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getProcurementNumber() {
        return procurementNumber;
    }

    public LocalDate getInquiryDate() {
        return inquiryDate;
    }

    public LocalDate getPlannedSubmissionDate() {
        return plannedSubmissionDate;
    }

    /**
     * Returns the local date-time as stored, without any zone adjustment.
     */
    public LocalDateTime getSubmissionDateTime() {
        return submissionDateTime;
    }

    public Boolean getFlagWithoutDeadline() {
        return flagWithoutDeadline;
    }

    public LocalDate getBindingPeriodDate() {
        return bindingPeriodDate;
    }

    public String getCoverLetterSubject1() {
        return coverLetterSubject1;
    }

    public String getCoverLetterSubject2() {
        return coverLetterSubject2;
    }

    public String getCoverLetterTitle() {
        return coverLetterTitle;
    }

    public String getCoverLetterBody1() {
        return coverLetterBody1;
    }

    public String getCoverLetterBody2() {
        return coverLetterBody2;
    }

    public String getCoverLetterBody3() {
        return coverLetterBody3;
    }

    /**
     * Returns null when no list was set, so callers iterating the ids need a null check first.
     */
    public List<Long> getNotifyUserIds() {
        return notifyUserIds;
    }

    public List<Long> getResponsibleUserIds() {
        return responsibleUserIds;
    }

    public List<Long> getSignatureUserIds() {
        return signatureUserIds;
    }

    /**
     * Typed by T, so a subclass gets its own position item type without casts; returns null when
     * no positions were set.
     */
    public List<T> getPositions() {
        return positions;
    }

    public List<StageInvoiceSupplementUpdateItem> getInvoiceSupplements() {
        return invoiceSupplements;
    }

    /**
     * Setters assign without checks or trimming. Constraints apply only when a validator runs, so
     * a value set after validation is not checked again.
     */
    public void setQuotationNumber(final String quotationNumber) {
        this.quotationNumber = quotationNumber;
    }

    public void setAddendumNumber(final Long addendumNumber) {
        this.addendumNumber = addendumNumber;
    }

    public void setQuotationDate(final LocalDate quotationDate) {
        this.quotationDate = quotationDate;
    }

    public void setOrderDate(final LocalDate orderDate) {
        this.orderDate = orderDate;
    }

    public void setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setQuotationOpeningDate(final LocalDate quotationOpeningDate) {
        this.quotationOpeningDate = quotationOpeningDate;
    }

    public void setProjectExecutionStartDate(final LocalDate projectExecutionStartDate) {
        this.projectExecutionStartDate = projectExecutionStartDate;
    }

    public void setProjectExecutionEndDate(final LocalDate projectExecutionEndDate) {
        this.projectExecutionEndDate = projectExecutionEndDate;
    }

    public void setQuotationProjectExecutionStartDate(final LocalDate quotationProjectExecutionStartDate) {
        this.quotationProjectExecutionStartDate = quotationProjectExecutionStartDate;
    }

    public void setQuotationProjectExecutionEndDate(final LocalDate quotationProjectExecutionEndDate) {
        this.quotationProjectExecutionEndDate = quotationProjectExecutionEndDate;
    }

    public void setCommissionDate(final LocalDate commissionDate) {
        this.commissionDate = commissionDate;
    }

    public void setGracePeriodDate(final LocalDate gracePeriodDate) {
        this.gracePeriodDate = gracePeriodDate;
    }

    public void setCommissionType(final String commissionType) {
        this.commissionType = commissionType;
    }

    public void setInquiryType(final String inquiryType) {
        this.inquiryType = inquiryType;
    }

    public void setInquiryReceiveType(final String inquiryReceiveType) {
        this.inquiryReceiveType = inquiryReceiveType;
    }

    public void setQuotationSubmissionType(final String quotationSubmissionType) {
        this.quotationSubmissionType = quotationSubmissionType;
    }

    public void setStagePositionSortOption(final String stagePositionSortOption) {
        this.stagePositionSortOption = stagePositionSortOption;
    }

    public void setAccountingFlag(final String accountingFlag) {
        this.accountingFlag = accountingFlag;
    }

    public void setAccountingText(final String accountingText) {
        this.accountingText = accountingText;
    }

    public void setCostCenterInternal(final String costCenterInternal) {
        this.costCenterInternal = costCenterInternal;
    }

    public void setCostCenterExternal(final String costCenterExternal) {
        this.costCenterExternal = costCenterExternal;
    }

    public void setQuotationName(final String quotationName) {
        this.quotationName = quotationName;
    }

    public void setCustomerEmail(final String customerEmail) {
        this.customerEmail = customerEmail;
    }

    /**
     * Stores the value like any other setter; callers get a deprecation warning at compile time.
     */
    @Deprecated
    public void setCustomerShortName(final String customerShortName) {
        this.customerShortName = customerShortName;
    }

    public void setCustomerName1(final String customerName1) {
        this.customerName1 = customerName1;
    }

    public void setCustomerName2(final String customerName2) {
        this.customerName2 = customerName2;
    }

    public void setCustomerStreet(final String customerStreet) {
        this.customerStreet = customerStreet;
    }

    public void setCustomerCity(final String customerCity) {
        this.customerCity = customerCity;
    }

    public void setCustomerZipCode(final String customerZipCode) {
        this.customerZipCode = customerZipCode;
    }

    /**
     * Null is accepted and simply clears the invoice customer id.
     */
    public void setCustomerInvoiceId(@Nullable final Long customerInvoiceId) {
        this.customerInvoiceId = customerInvoiceId;
    }

    public void setCustomerInvoiceAddressId(@Nullable final Long customerInvoiceAddressId) {
        this.customerInvoiceAddressId = customerInvoiceAddressId;
    }

    public void setAgentInvoiceId(@Nullable final Long agentInvoiceId) {
        this.agentInvoiceId = agentInvoiceId;
    }

    public void setAgentInvoiceAddressId(@Nullable final Long agentInvoiceAddressId) {
        this.agentInvoiceAddressId = agentInvoiceAddressId;
    }

    /**
     * Stores the BigDecimal as given and keeps its scale, so 1234.567 is stored here and fails
     * only if the object is validated later.
     */
    public void setValueAggregated(final BigDecimal valueAggregated) {
        this.valueAggregated = valueAggregated;
    }

    public void setMaterialValueAggregated(final BigDecimal materialValueAggregated) {
        this.materialValueAggregated = materialValueAggregated;
    }

    public void setWageValueAggregated(final BigDecimal wageValueAggregated) {
        this.wageValueAggregated = wageValueAggregated;
    }

    public void setOrderValue(final BigDecimal orderValue) {
        this.orderValue = orderValue;
    }

    public void setOrderValueEstimate(final BigDecimal orderValueEstimate) {
        this.orderValueEstimate = orderValueEstimate;
    }

    public void setPriceAggregated(final BigDecimal priceAggregated) {
        this.priceAggregated = priceAggregated;
    }

    public void setBudgetAllowedOverdraftPercent(final BigDecimal budgetAllowedOverdraftPercent) {
        this.budgetAllowedOverdraftPercent = budgetAllowedOverdraftPercent;
    }

    public void setBudgetAllowedOverdraftValue(final BigDecimal budgetAllowedOverdraftValue) {
        this.budgetAllowedOverdraftValue = budgetAllowedOverdraftValue;
    }

    public void setWarrantySecurityRetentionPercent(final BigDecimal warrantySecurityRetentionPercent) {
        this.warrantySecurityRetentionPercent = warrantySecurityRetentionPercent;
    }

    public void setFulfillmentSecurityRetentionPercent(final BigDecimal fulfillmentSecurityRetentionPercent) {
        this.fulfillmentSecurityRetentionPercent = fulfillmentSecurityRetentionPercent;
    }

    public void setHeadlineG1(final String headlineG1) {
        this.headlineG1 = headlineG1;
    }

    public void setHeadlineG2(final String headlineG2) {
        this.headlineG2 = headlineG2;
    }

    public void setHeadlineG3(final String headlineG3) {
        this.headlineG3 = headlineG3;
    }

    public void setHeadlineG4(final String headlineG4) {
        this.headlineG4 = headlineG4;
    }

    public void setMaterialPercentageMin(final BigDecimal materialPercentageMin) {
        this.materialPercentageMin = materialPercentageMin;
    }

    public void setMaterialPercentageStandard(final BigDecimal materialPercentageStandard) {
        this.materialPercentageStandard = materialPercentageStandard;
    }

    public void setWagePercentageMin(final BigDecimal wagePercentageMin) {
        this.wagePercentageMin = wagePercentageMin;
    }

    public void setWagePercentageStandard(final BigDecimal wagePercentageStandard) {
        this.wagePercentageStandard = wagePercentageStandard;
    }

    /**
     * Passing null resets the flag to the unset state, the same as a request that omitted it.
     */
    public void setFlagConstantCompanyWage(final Boolean flagConstantCompanyWage) {
        this.flagConstantCompanyWage = flagConstantCompanyWage;
    }

    public void setFlagOrderEnd(final Boolean flagOrderEnd) {
        this.flagOrderEnd = flagOrderEnd;
    }

    public void setFlagOrderEqualsQuotation(final Boolean flagOrderEqualsQuotation) {
        this.flagOrderEqualsQuotation = flagOrderEqualsQuotation;
    }

    public void setFlagSquadIsAllowedToCreateReleaseOrder(final Boolean flagSquadIsAllowedToCreateReleaseOrder) {
        this.flagSquadIsAllowedToCreateReleaseOrder = flagSquadIsAllowedToCreateReleaseOrder;
    }

    public void setFlagMeasurementWithoutCommissionNumberAllowed(final Boolean flagMeasurementWithoutCommissionNumberAllowed) {
        this.flagMeasurementWithoutCommissionNumberAllowed = flagMeasurementWithoutCommissionNumberAllowed;
    }

    public void setFlagReleaseOrderOrderNumberMandatory(final Boolean flagReleaseOrderOrderNumberMandatory) {
        this.flagReleaseOrderOrderNumberMandatory = flagReleaseOrderOrderNumberMandatory;
    }

    public void setFlagAutomaticWageAssignmentAllowed(final Boolean flagAutomaticWageAssignmentAllowed) {
        this.flagAutomaticWageAssignmentAllowed = flagAutomaticWageAssignmentAllowed;
    }

    public void setFlagApplyDiscountToFeePositions(final Boolean flagApplyDiscountToFeePositions) {
        this.flagApplyDiscountToFeePositions = flagApplyDiscountToFeePositions;
    }

    public void setFlagB2B(final Boolean flagB2B) {
        this.flagB2B = flagB2B;
    }

    public void setFlagPositionGridLocked(final Boolean flagPositionGridLocked) {
        this.flagPositionGridLocked = flagPositionGridLocked;
    }

    public void setFlagBudgetRelevant(final Boolean flagBudgetRelevant) {
        this.flagBudgetRelevant = flagBudgetRelevant;
    }

    public void setFlagCrossVersionOrderValue(final Boolean flagCrossVersionOrderValue) {
        this.flagCrossVersionOrderValue = flagCrossVersionOrderValue;
    }

    public void setOrderDescriptionCustomer(final String orderDescriptionCustomer) {
        this.orderDescriptionCustomer = orderDescriptionCustomer;
    }

    public void setOrderDescriptionInternal(final String orderDescriptionInternal) {
        this.orderDescriptionInternal = orderDescriptionInternal;
    }

    public void setFinanceCompanyNumber(final String financeCompanyNumber) {
        this.financeCompanyNumber = financeCompanyNumber;
    }

    public void setFinanceAccountingText(final String financeAccountingText) {
        this.financeAccountingText = financeAccountingText;
    }

    public void setFinanceTimeForPayment(final Integer financeTimeForPayment) {
        this.financeTimeForPayment = financeTimeForPayment;
    }

    public void setFinanceCashDiscountTime1(final Integer financeCashDiscountTime1) {
        this.financeCashDiscountTime1 = financeCashDiscountTime1;
    }

    public void setFinanceCashDiscount1(final BigDecimal financeCashDiscount1) {
        this.financeCashDiscount1 = financeCashDiscount1;
    }

    public void setFinanceCashDiscountTime2(final Integer financeCashDiscountTime2) {
        this.financeCashDiscountTime2 = financeCashDiscountTime2;
    }

    public void setFinanceCashDiscount2(final BigDecimal financeCashDiscount2) {
        this.financeCashDiscount2 = financeCashDiscount2;
    }

    public void setFinanceDebtorAccountNumber(final String financeDebtorAccountNumber) {
        this.financeDebtorAccountNumber = financeDebtorAccountNumber;
    }

    public void setFinanceTaxKeyValue(final String financeTaxKeyValue) {
        this.financeTaxKeyValue = financeTaxKeyValue;
    }

    public void setFinanceAccount(final String financeAccount) {
        this.financeAccount = financeAccount;
    }

    public void setFinanceCostUnit(final Integer financeCostUnit) {
        this.financeCostUnit = financeCostUnit;
    }

    public void setVatPercent(final BigDecimal vatPercent) {
        this.vatPercent = vatPercent;
    }

    public void setFinanceDefaultInvoiceType(final String financeDefaultInvoiceType) {
        this.financeDefaultInvoiceType = financeDefaultInvoiceType;
    }

    public void setPdfExtractType(final String pdfExtractType) {
        this.pdfExtractType = pdfExtractType;
    }

    public void setFinanceFlagSubcontractor(final Boolean financeFlagSubcontractor) {
        this.financeFlagSubcontractor = financeFlagSubcontractor;
    }

    public void setFinanceRoutingReferenceId(final String financeRoutingReferenceId) {
        this.financeRoutingReferenceId = financeRoutingReferenceId;
    }

    public void setFinanceTaxKeyId(final Long financeTaxKeyId) {
        this.financeTaxKeyId = financeTaxKeyId;
    }

    public void setGeneralDiscount(final BigDecimal generalDiscount) {
        this.generalDiscount = generalDiscount;
    }

    public void setOtherDiscount(final BigDecimal otherDiscount) {
        this.otherDiscount = otherDiscount;
    }

    public void setCustomerId(final Long customerId) {
        this.customerId = customerId;
    }

    /**
     * Null clears the address id; nothing resets customerId or contactPersonId along with it.
     */
    public void setAddressId(@Nullable final Long addressId) {
        this.addressId = addressId;
    }

    public void setContactPersonId(@Nullable final Long contactPersonId) {
        this.contactPersonId = contactPersonId;
    }

    public void setSubProjectId(@Nullable final Long subProjectId) {
        this.subProjectId = subProjectId;
    }

    public void setRemarksInquiry(final String remarksInquiry) {
        this.remarksInquiry = remarksInquiry;
    }

    public void setRemarksCalculation(final String remarksCalculation) {
        this.remarksCalculation = remarksCalculation;
    }

    public void setRemarksQuotation(final String remarksQuotation) {
        this.remarksQuotation = remarksQuotation;
    }

    public void setRemarksCommission(final String remarksCommission) {
        this.remarksCommission = remarksCommission;
    }

    public void setRemarksAddendum(final String remarksAddendum) {
        this.remarksAddendum = remarksAddendum;
    }

    public void setRemarksCostEstimate(final String remarksCostEstimate) {
        this.remarksCostEstimate = remarksCostEstimate;
    }

    public void setRemarks(final String remarks) {
        this.remarks = remarks;
    }

    public void setProcurementNumber(final String procurementNumber) {
        this.procurementNumber = procurementNumber;
    }

    public void setInquiryDate(final LocalDate inquiryDate) {
        this.inquiryDate = inquiryDate;
    }

    public void setPlannedSubmissionDate(final LocalDate plannedSubmissionDate) {
        this.plannedSubmissionDate = plannedSubmissionDate;
    }

    /**
     * Stored without conversion; whatever zone the caller meant is not recorded.
     */
    public void setSubmissionDateTime(final LocalDateTime submissionDateTime) {
        this.submissionDateTime = submissionDateTime;
    }

    public void setFlagWithoutDeadline(final Boolean flagWithoutDeadline) {
        this.flagWithoutDeadline = flagWithoutDeadline;
    }

    public void setBindingPeriodDate(final LocalDate bindingPeriodDate) {
        this.bindingPeriodDate = bindingPeriodDate;
    }

    public void setCoverLetterSubject1(final String coverLetterSubject1) {
        this.coverLetterSubject1 = coverLetterSubject1;
    }

    public void setCoverLetterSubject2(final String coverLetterSubject2) {
        this.coverLetterSubject2 = coverLetterSubject2;
    }

    public void setCoverLetterTitle(final String coverLetterTitle) {
        this.coverLetterTitle = coverLetterTitle;
    }

    public void setCoverLetterBody1(final String coverLetterBody1) {
        this.coverLetterBody1 = coverLetterBody1;
    }

    public void setCoverLetterBody2(final String coverLetterBody2) {
        this.coverLetterBody2 = coverLetterBody2;
    }

    public void setCoverLetterBody3(final String coverLetterBody3) {
        this.coverLetterBody3 = coverLetterBody3;
    }

    /**
     * The list is stored by reference: ids the caller adds to it afterwards are visible through
     * getNotifyUserIds.
     */
    public void setNotifyUserIds(final List<Long> notifyUserIds) {
        this.notifyUserIds = notifyUserIds;
    }

    public void setResponsibleUserIds(final List<Long> responsibleUserIds) {
        this.responsibleUserIds = responsibleUserIds;
    }

    public void setSignatureUserIds(final List<Long> signatureUserIds) {
        this.signatureUserIds = signatureUserIds;
    }

    /**
     * The list must hold T items. The compiler enforces this, except when the class is used as a
     * raw type. The list is kept by reference, like the other list fields.
     */
    public void setPositions(final List<T> positions) {
        this.positions = positions;
    }

    public void setInvoiceSupplements(final List<StageInvoiceSupplementUpdateItem> invoiceSupplements) {
        this.invoiceSupplements = invoiceSupplements;
    }
}

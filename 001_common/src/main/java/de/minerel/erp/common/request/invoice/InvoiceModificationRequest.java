/*
 * Abstract request body that carries every editable field of an invoice for an update, grouped as
 * general data, the invoice address, a reference address, three info-text blocks and finance
 * settings. Lombok generates the accessors, toString and equals/hashCode. Jakarta Bean Validation
 * enforces the @NotNull and @Size constraints when a validator runs on an instance. The @Schema
 * annotations only shape the OpenAPI description. Concrete invoice request types extend it, since
 * the class is abstract and its constructor is protected.
 */
package de.minerel.erp.common.request.invoice;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDate;

import javax.annotation.Nullable;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_WRITE;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * equals and hashCode use callSuper = true, so two requests are equal only if the fields inherited
 * from UpdateRequest also match, not just the fields declared here.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class InvoiceModificationRequest
        extends UpdateRequest {


    // --- various

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Security Retention", example = "true")
    @Nullable
    private Boolean flagSecurityRetention;

    /**
     * No range or scale constraint applies, so any BigDecimal, including negative values or null,
     * passes validation; "5.5" is only a documentation example.
     */
    @Schema(accessMode = READ_WRITE, description = "warranty security retention in percent", example = "5.5")
    private BigDecimal warrantySecurityRetentionPercent;

    @Schema(accessMode = READ_WRITE, description = "fulfilment security retention in percent", example = "5.5")
    private BigDecimal fulfillmentSecurityRetentionPercent;

    private Integer internalPartialNumber;

    private Integer cumulativeNumber;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "payment conditions for this invoice")
    @NotNull
    @Size(max = 250)
    private String paymentConditions;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the voucher number")
    @Nullable
    @Size(max = 30)
    private String voucherNumber;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the cost center this invoice belongs to")
    @Nullable
    @Size(max = 15)
    private String costCenter;

    /**
     * allowableValues only appears in the API docs; validation enforces just non-null and a length
     * of at most 50, so any such string is accepted.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the type of the invoice", allowableValues = {"TBD"})
    @NotNull
    @Size(max = 50)
    private String invoiceType;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "extending remarks of the type of the invoice")
    @Nullable
    @Size(max = 250)
    private String invoiceTypeComment;

    @Schema(accessMode = READ_WRITE, description = "date of the invoice")
    @Nullable
    private LocalDate invoiceDate;

    /**
     * Held as a full LocalDate; nothing here forces it to a particular day within the month.
     */
    @Schema(accessMode = READ_WRITE, description = "month (date) when the invoice will be taken into accounting")
    @Nullable
    private LocalDate postingDate;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the contact Person of the customer")
    @NotNull
    @Size(max = 100)
    private String contactPerson;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the order description of the quotation")
    @NotNull
    @Size(max = 250)
    private String orderDescription;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the order number customer / quotation")
    @NotNull
    @Size(max = 30)
    private String orderNumber;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the order date when the order was made")
    @Nullable
    private LocalDate orderDate;

    /**
     * Constraint only applies when a value is present: null is accepted, a string over 250
     * characters is rejected.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "the construction site / address")
    @Nullable
    @Size(max = 250)
    private String constructionSite;

    /**
     * No cross-field check ties this to projectExecutionEndDate, so an end date before the start
     * date still passes validation.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "project execution period (from date)")
    @Nullable
    private LocalDate projectExecutionStartDate;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "project execution period (to date)")
    @Nullable
    private LocalDate projectExecutionEndDate;

    // --- invoice address

    @Schema(accessMode = READ_WRITE, required = false, description = "the customer.address the invoice data was copied from")
    @Nullable
    private Long invoiceAddressId;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "name on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoiceName;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address suffix on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoiceAddressSuffix;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "PoBox on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoicePoBox;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / street")
    @NotNull
    @Size(max = 50)
    private String invoiceStreet;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / street No")
    @NotNull
    @Size(max = 50)
    private String invoiceStreetNo;

    /**
     * Length is the only rule: "12345" passes, an 11-character value fails, and no format is
     * checked.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / zip code")
    @NotNull
    @Size(max = 10)
    private String invoiceZip;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / city")
    @NotNull
    @Size(max = 50)
    private String invoiceCity;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / country")
    @NotNull
    @Size(max = 50)
    private String invoiceCountry;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / country")
    @NotNull
    @Size(max = 250)
    private String invoiceEmail;

    /**
     * Allows up to 1000 characters, the largest limit among the address fields.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / portal")
    @NotNull
    @Size(max = 1000)
    private String invoicePortal;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "address / remarks")
    @NotNull
    @Size(max = 250)
    private String invoiceRemarks;

    // --- invoice ref address

    @Schema(accessMode = READ_WRITE, required = false, description = "REF the customer.address the invoice data was copied from")
    @Nullable
    private Long invoiceRefAddressId;

    /**
     * Name, suffix, PO box and street fields of the reference address must be non-null, while its
     * zip, city and country (below) may be null.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF name on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoiceRefName;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF Address Suffix on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoiceRefAddressSuffix;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF PO Box on the invoice")
    @NotNull
    @Size(max = 250)
    private String invoiceRefPoBox;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / street")
    @NotNull
    @Size(max = 50)
    private String invoiceRefStreet;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / street No")
    @NotNull
    @Size(max = 50)
    private String invoiceRefStreetNo;

    /**
     * Nullable unlike invoiceZip, so a reference address may omit zip, city and country while
     * keeping the same length limits when present.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / ZIP Code on the invoice")
    @Nullable
    @Size(max = 10)
    private String invoiceRefZip;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / City on the invoice")
    @Nullable
    @Size(max = 50)
    private String invoiceRefCity;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / Country on the invoice")
    @Nullable
    @Size(max = 50)
    private String invoiceRefCountry;

    /**
     * Required non-null even though zip, city and country of the same reference address are
     * optional.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / country")
    @NotNull
    @Size(max = 250)
    private String invoiceRefEmail;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / portal")
    @NotNull
    @Size(max = 1000)
    private String invoiceRefPortal;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "REF address / remarks")
    @NotNull
    @Size(max = 250)
    private String invoiceRefRemarks;

    // --- InfoText Header 1

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Header 1")
    @Nullable
    @Size(max = 50)
    private String additionalInfoHeader1;

    /**
     * Each of the three info-text blocks pairs a header of at most 50 characters with a detail of
     * at most 1000; both may be null.
     */
    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Detail 1")
    @Nullable
    @Size(max = 1000)
    private String additionalInfoDetail1;

    // --- InfoText Header 2

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Header 2")
    @Nullable
    @Size(max = 50)
    private String additionalInfoHeader2;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Detail 2")
    @Nullable
    @Size(max = 1000)
    private String additionalInfoDetail2;

    // --- InfoText Header 3

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Header 3")
    @Nullable
    @Size(max = 50)
    private String additionalInfoHeader3;

    @Schema(accessMode = READ_WRITE, requiredMode = REQUIRED, description = "Additional InfoText Detail 3")
    @Nullable
    @Size(max = 1000)
    private String additionalInfoDetail3;

    // --- finance part

    @Schema(accessMode = READ_ONLY, description = "finance: company number", example = "010")
    @Size(max = 10)
    private String financeCompanyNumber;

    /**
     * READ_WRITE, unlike financeCompanyNumber above, whose READ_ONLY mode only tells API docs and
     * clients not to send it and is not enforced by any validation constraint here.
     */
    @Schema(accessMode = READ_WRITE, description = "finance: accounting text", example = "abc123")
    @Size(max = 30)
    private String financeAccountingText;

    /**
     * Counted in days as a plain Integer with no minimum, so zero, negative and null values all
     * pass validation.
     */
    @Schema(accessMode = READ_WRITE, description = "finance: time for payment in days", example = "30")
    private Integer financeTimeForPayment;

    /**
     * Forms a pair with financeCashDiscount1; nothing checks that both are set together or that
     * time 1 precedes time 2.
     */
    @Schema(accessMode = READ_WRITE, description = "finance: cash discount time 1 in days", example = "5")
    private Integer financeCashDiscountTime1;

    @Schema(accessMode = READ_WRITE, description = "finance: cash discount 1 in percent", example = "5.5")
    private BigDecimal financeCashDiscount1;

    @Schema(accessMode = READ_WRITE, description = "finance: cash discount time 2 in days", example = "10")
    private Integer financeCashDiscountTime2;

    @Schema(accessMode = READ_WRITE, description = "finance: cash discount 2 in percent", example = "2.5")
    private BigDecimal financeCashDiscount2;

    @Schema(accessMode = READ_WRITE, description = "finance: debtor account number", example = "123123")
    @Size(max = 12)
    private String financeDebtorAccountNumber;

    /**
     * Stored as Integer, unlike the String costCenter field; the example 39399991 fits well below
     * Integer.MAX_VALUE (2147483647).
     */
    @Schema(accessMode = READ_WRITE, description = "finance: accounting cost center", example = "39399991")
    private Integer financeCostCenter;

    /**
     * Omits accessMode, so the schema uses the default mode instead of the explicit READ_WRITE
     * used by the other finance fields.
     */
    @Schema(description = "The Finance Routing-Id for X-Invoicing", example = "123-12345-12")
    @Size(max = 100)
    private String financeRoutingReferenceId;

    /**
     * Holds only an id; nothing here checks that it refers to an existing tax key.
     */
    @Schema(accessMode = READ_WRITE, description = "finance: tax key invoice ID", example = "1")
    private Long financeTaxKeyId;

    /**
     * No scale or range constraint, so values such as 5.00 and 5.0 are both accepted;
     * BigDecimal.equals would treat them as different in the generated equals.
     */
    @Schema(description = "General Discount", example = "5.00")
    private BigDecimal generalDiscount;

    @Schema(description = "Other Discount", example = "5.00")
    private BigDecimal otherDiscount;

    /**
     * Protected so that only subclasses (and code in the same package) call it; the class is
     * abstract, so each actual request object comes from a subclass.
     */
    protected InvoiceModificationRequest() {
        // do nothing
    }

}

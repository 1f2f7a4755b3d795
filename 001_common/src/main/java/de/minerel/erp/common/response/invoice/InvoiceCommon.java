/*
 * Carries one invoice as a flat data object for the common response layer. It extends
 * EntityBaseCommon with the invoice state, numbering, stage and project links, two address blocks,
 * finance settings, monetary totals, closing and cancellation details, print options, and nested
 * lists of attachments, measurements, positions, discounts and supplements. No method computes or
 * checks anything: each getter returns its field and each setter overwrites it, so whatever maps
 * an invoice into this type must fill every field it wants shown, in any order. The Schema
 * annotations only shape the OpenAPI description, with most properties marked read-only, and the
 * Size and NotNull constraints take effect only when a Jakarta Bean Validation validator is run on
 * an instance. Every field declared here starts as null, including the Boolean flags and the
 * lists.
 */
package de.minerel.erp.common.response.invoice;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_WRITE;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.project.ProjectCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Mutable bean with no declared constructor, so it gets the implicit no-argument one, plus plain
 * accessor pairs. Reflection-based JSON mappers and the OpenAPI scanner can build and read it
 * through that shape. Inherited members come from EntityBaseCommon and are not redeclared here.
 */
public class InvoiceCommon extends EntityBaseCommon {

	//
	// FIELDS //
	//

	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "the state of an invoice")
	private String invoiceState;

	/**
	 * LocalDateTime carries no zone or offset, so it serializes as local wall-clock time. It is a
	 * separate value from invoiceState, and no setter here updates it when the state changes, so
	 * mapping code has to set both together.
	 */
	@Schema(accessMode = READ_ONLY, description = "The last state change Timestamp")
	private LocalDateTime invoiceStateSince;

	/**
	 * Deprecated together with its getter and setter, so code compiled against them gets
	 * deprecation warnings. The field still serializes like any other and can still carry a value.
	 */
	@Deprecated
	@Schema(accessMode = READ_ONLY, description = "DEPRECATED: the quotation id", example = "1")
	private Long quotationId;

	/**
	 * Same deprecation as quotationId. The two are independent fields, and nothing here keeps the
	 * number consistent with the id.
	 */
	@Deprecated
	@Schema(accessMode = READ_ONLY, description = "DEPRECATED: the quotation number", example = "12/234/345")
	private String quotationNumber;

	/**
	 * The stage fields that follow (id, number, alias, version) are plain copies held in this
	 * object with no reference to a stage instance. They keep whatever the mapper set.
	 */
	@Schema(accessMode = READ_ONLY, description = "The stage Id")
	private Long stageId;

	/**
	 * Kept as a String, so any separators or leading zeros in the number survive serialization
	 * unchanged.
	 */
	@Schema(accessMode = READ_ONLY, description = "The stage QNumber")
	private String qentityNumber;

	@Schema(accessMode = READ_ONLY, description = "The Stage Alias")
	private String alias;

	/**
	 * Boxed Integer, so it can be null when no stage version was mapped. Unboxing it into an int
	 * without a null check throws NullPointerException.
	 */
	@Schema(accessMode = READ_ONLY, description = "The Version Number of the Stage")
	private Integer stageVersion;

	/**
	 * The Size limit counts characters and accepts null, so an invoice without a number yet passes
	 * validation. The example contains a slash, which is why the number is text and not numeric.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "the invoice number", example = "20/2021")
	private String invoiceNumber;

	/**
	 * Boxed Integer like cumulativeNumber below. Both stay null unless mapping code sets them, and
	 * nothing here relates one to the other.
	 */
	@Schema(accessMode = READ_ONLY, description = "the internal partial invoice number", example = "12345")
	private Integer internalPartialNumber;

	@Schema(accessMode = READ_ONLY, description = "the cumulative number", example = "12345")
	private Integer cumulativeNumber;

	/**
	 * Free text capped at 250 characters. Within this class it is not derived from
	 * financeTimeForPayment or the cash discount fields further down; each is set on its own.
	 */
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "payment conditions for this invoice")
	private String paymentConditions;

	/**
	 * Every user reference in this class comes as an id field plus a full-name String. The two
	 * halves of each pair are set independently, so nothing here keeps the name in step with the
	 * id.
	 */
	@Schema(accessMode = READ_ONLY, description = "the primary responsible user (id) for this invoice")
	private Long primaryResponsibleUserId;

	@Schema(accessMode = READ_ONLY, description = "the primary responsible user FullName for this invoice")
	private String primaryResponsibleUserFullName;

	/**
	 * Nullable marks null as a meaningful state here, meaning not accounted yet. The annotation is
	 * a hint for tools only and enforces nothing at runtime.
	 */
	@Nullable
	@Schema(accessMode = READ_ONLY, description = "the user (id) who has accounted this invoice - null if not accounted yet")
	private Long accountedByUserId;

	/**
	 * Follows its id partner: the description allows null before accounting. Expect null here
	 * whenever accountedByUserId is null.
	 */
	@Schema(accessMode = READ_ONLY, description = "the user FulLName who has accounted this invoice - null if not accounted yet")
	private String accountedByUserFullName;

	/**
	 * Printing is recorded in three fields: this id, the name below and printedOn. They are set
	 * independently, so a non-null id does not by itself imply a non-null timestamp in this
	 * object.
	 */
	@Nullable
	@Schema(accessMode = READ_ONLY, description = "the user (id) who has printed this invoice - null if not printed yet")
	private Long printedByUserId;

	@Schema(accessMode = READ_ONLY, description = "the user FullName who has printed this invoice - null if not printed yet")
	private String printedByUserFullName;

	/**
	 * Keeps the time of day, unlike the LocalDate fields, but no zone or offset.
	 */
	@Schema(accessMode = READ_ONLY, description = "The print Date/Time")
	private LocalDateTime printedOn;

	/**
	 * The er2 export trio mirrors the print trio: id, full name and timestamp, each with its own
	 * setter and none derived from the others.
	 */
	@Nullable
	@Schema(accessMode = READ_ONLY, description = "the user (id) who has exported this invoice - null if not exported yet")
	private Long er2ExportedByUserId;

	@Schema(accessMode = READ_ONLY, description = "the user FullName who has exported this invoice - null if not exported yet")
	private String er2ExportedByUserFullName;

	@Schema(accessMode = READ_ONLY, description = "The export Date/Time")
	private LocalDateTime er2ExportedOn;

	/**
	 * One id field for either a squad or a user, per its description. The Long value alone does
	 * not tell which kind of record it names.
	 */
	@Schema(accessMode = READ_ONLY, description = "the squad / user (id) who is the primary executing person for the measurements attached")
	private Long assignedSquadId;

	@Schema(accessMode = READ_ONLY, description = "the squad / user FullName who is the primary executing person for the measurements attached")
	private String assignedSquadFullName;

	/**
	 * Short code limited to 15 characters by the Size constraint.
	 */
	@Size(max = 15)
	@Schema(accessMode = READ_ONLY, description = "the cost center this invoice belongs to")
	private String costCenter;

	/**
	 * Held as a plain String, so allowableValues only documents SYNC, VOUCHER and MANUAL for API
	 * readers. Nothing in Java rejects another value, and comparisons must match the exact
	 * spelling and case.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "the source of the invoice", allowableValues = "SYNC,VOUCHER,MANUAL")
	private String invoiceSource;

	/**
	 * Also a String rather than an enum; the allowed set is documentation only. Code that branches
	 * on the type must compare strings such as PARTIAL_INVOICE exactly.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "the type of the invoice", allowableValues = "[CREDIT_VOUCHER,CUSTOMER_VOUCHER,INTERNAL_VOUCHER,PARTIAL_INVOICE,PARTIAL_FINAL_INVOICE,FINAL_INVOICE,INVOICE,INTERNAL_INVOICE]")
	private String invoiceType;

	/**
	 * Free-text remark to the type, up to 250 characters.
	 */
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "extending remarks of the type of the invoice")
	private String invoiceTypeComment;

	/**
	 * Date only, no time of day. It is stored separately from postingDate, and nothing here checks
	 * how the two relate.
	 */
	@Schema(accessMode = READ_ONLY, description = "date of the invoice")
	private LocalDate invoiceDate;

	/**
	 * A full LocalDate even though the description speaks of a month, so the day part is whatever
	 * the setter received.
	 */
	@Schema(accessMode = READ_ONLY, description = "month (date) when the invoice will be taken into accounting")
	private LocalDate postingDate;

	/**
	 * Together with creditVoucherNumber below, it comes from an imported PDF per the descriptions.
	 * Both stay null unless mapping code sets them; each is limited to 50 characters.
	 */
	@Schema(accessMode = READ_ONLY, description = "voucher number of the imported PDF")
	@Size(max = 50)
	private String voucherNumber;

	@Schema(accessMode = READ_ONLY, description = "credit voucher number of the imported PDF")
	@Size(max = 50)
	private String creditVoucherNumber;

	/**
	 * Contact name as text, limited to 100 characters.
	 */
	@Size(max = 100)
	@Schema(accessMode = READ_ONLY, description = "the primary contact person at customer")
	private String contactPerson;

	/**
	 * Date only; stored independently of invoiceDate and the execution period.
	 */
	@Schema(accessMode = READ_ONLY, description = "the order date when the order was made")
	private LocalDate orderDate;

	/**
	 * One of the few fields without READ_ONLY, so the OpenAPI description places no access
	 * restriction on it. Its Size limit of 250 applies the same way as for the read-only fields.
	 */
	@Size(max = 250)
	@Schema(description = "The Order Description")
	private String orderDescription;

	/**
	 * Customer order number kept as text, 30 characters at most, so letters and separators are
	 * allowed.
	 */
	@Size(max = 30)
	@Schema(accessMode = READ_ONLY, description = "the order number of the customer")
	private String orderNumber;

	/**
	 * A single free-text field, so street and town are not split into parts as they are in the
	 * address blocks below.
	 */
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "the construction site / address")
	private String constructionSite;

	/**
	 * Start and end of the execution period are separate values. Nothing here checks that the
	 * start is not after the end, and either may be null.
	 */
	@Schema(accessMode = READ_ONLY, description = "project execution period (from date)")
	private LocalDate projectExecutionStartDate;

	@Schema(accessMode = READ_ONLY, description = "project execution period (to date)")
	private LocalDate projectExecutionEndDate;

	/**
	 * First address block. The id names the customer address the description says the values were
	 * copied from; the text fields below are plain values held in this object and are not read
	 * through the id.
	 */
	@Schema(accessMode = READ_ONLY, description = "the customer address the invoice data was copied from")
	private Long invoiceAddressId;

	/**
	 * Name of up to 250 characters, the same limit as the suffix and PO box that follow.
	 */
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "name of the address")
	private String invoiceName;

	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "address suffix / appendix of the address")
	private String invoiceAddressSuffix;

	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "pobox / appendix of the address")
	private String invoicePoBox;

	/**
	 * Street is limited to 50 characters and street number, a separate field, to 10; keeping the
	 * number as text lets it hold forms such as 12a.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "address / street field")
	private String invoiceStreet;

	@Size(max = 10)
	@Schema(accessMode = READ_ONLY, description = "address / street No field")
	private String invoiceStreetNo;

	/**
	 * Postal code as a String of at most 10 characters, so leading zeros are kept.
	 */
	@Size(max = 10)
	@Schema(accessMode = READ_ONLY, description = "address / zip code")
	private String invoiceZip;

	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "address / city")
	private String invoiceCity;

	/**
	 * Country as text of up to 50 characters rather than a code type.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "address / country")
	private String invoiceCountry;

	/**
	 * NotNull makes a validator reject null here even though the schema marks the property
	 * read-only. Size sets no minimum length, so any string up to 250 characters passes.
	 */
	@NotNull
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "address / country")
	private String invoiceEmail;

	/**
	 * Portal allows up to 1000 characters, the longest limit in the address block, and like email
	 * and remarks it is NotNull.
	 */
	@NotNull
	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "address / portal")
	private String invoicePortal;

	/**
	 * Third NotNull field of the block. A validator run on an instance where email, portal and
	 * remarks are all null reports a violation for each of them.
	 */
	@NotNull
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "address / remarks")
	private String invoiceRemarks;

	/**
	 * Second address block, the REF copy, built like the first. Each field is independent, so the
	 * two blocks can differ entirely or hold the same values.
	 */
	@Schema(accessMode = READ_ONLY, description = "REF the customer address the invoice data was copied from")
	private Long invoiceRefAddressId;

	@Schema(accessMode = READ_ONLY, description = "REF name of the address")
	@Size(max = 250)
	private String invoiceRefName;

	@Schema(accessMode = READ_ONLY, description = "REF address suffix / appendix of the address")
	@Size(max = 250)
	private String invoiceRefAddressSuffix;

	@Schema(accessMode = READ_ONLY, description = "REF pobox / appendix of the address")
	@Size(max = 250)
	private String invoiceRefPoBox;

	/**
	 * Street in this block has the same 50-character limit as in the first block.
	 */
	@Schema(accessMode = READ_ONLY, description = "REF address / street on the invoice")
	@Size(max = 50)
	private String invoiceRefStreet;

	/**
	 * Street number here allows 50 characters, while invoiceStreetNo allows 10. A value longer
	 * than 10 passes here but fails validation if copied into the first block.
	 */
	@Schema(accessMode = READ_ONLY, description = "REF address / street No on the invoice")
	@Size(max = 50)
	private String invoiceRefStreetNo;

	/**
	 * Postal code limited to 10 characters, as in the first block.
	 */
	@Schema(accessMode = READ_ONLY, description = "REF address / ZIP Code on the invoice")
	@Size(max = 10)
	private String invoiceRefZip;

	@Schema(accessMode = READ_ONLY, description = "REF address / City on the invoice")
	@Size(max = 50)
	private String invoiceRefCity;

	@Schema(accessMode = READ_ONLY, description = "REF address / Country on the invoice")
	@Size(max = 50)
	private String invoiceRefCountry;

	/**
	 * NotNull applies as in the first block, so both email fields must be non-null for an instance
	 * to pass validation.
	 */
	@NotNull
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "REF address / country")
	private String invoiceRefEmail;

	/**
	 * Up to 1000 characters and NotNull, matching invoicePortal.
	 */
	@NotNull
	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "REF address / portal")
	private String invoiceRefPortal;

	/**
	 * NotNull and up to 250 characters, matching invoiceRemarks.
	 */
	@NotNull
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "REF address / remarks")
	private String invoiceRefRemarks;

	/**
	 * Three header and detail pairs follow. Headers allow 50 characters and details 1000, and only
	 * the number suffix ties a header to its detail.
	 */
	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Header 1")
	private String additionalInfoHeader1;

	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Detail 1")
	private String additionalInfoDetail1;

	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Header 2")
	private String additionalInfoHeader2;

	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Detail 2")
	private String additionalInfoDetail2;

	@Size(max = 50)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Header 3")
	private String additionalInfoHeader3;

	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "Additional InfoText Detail 3")
	private String additionalInfoDetail3;

	/**
	 * Attachment names as one comma-separated String, separate from the invoiceAttachments list
	 * below. Nothing here keeps the two in step.
	 */
	@Size(max = 250)
	@Schema(accessMode = READ_ONLY, description = "comma separated list of attachment(s)")
	private String attachments;

	/**
	 * Marked required and READ_WRITE in the schema, so it is documented as a property clients
	 * send. The Java field can still be null, because it carries no NotNull constraint.
	 */
	@Size(max = 250)
	@Schema(required = true, accessMode = READ_WRITE, description = "additional Text to print")
	private String additionalAttachments;

	/**
	 * Footer text up to 1000 characters.
	 */
	@Size(max = 1000)
	@Schema(accessMode = READ_ONLY, description = "footer text")
	private String footerText;

	/**
	 * Company number kept as a String so leading zeros, as in the example, survive.
	 */
	@Size(max = 10)
	@Schema(accessMode = READ_ONLY, description = "finance: company number", example = "010")
	private String financeCompanyNumber;

	/**
	 * Accounting text up to 30 characters.
	 */
	@Size(max = 30)
	@Schema(accessMode = READ_ONLY, description = "finance: accounting text", example = "abc123")
	private String financeAccountingText;

	/**
	 * Payment period in days as a boxed Integer, null when not set.
	 */
	@Schema(accessMode = READ_ONLY, description = "finance: time for payment in days", example = "30")
	private Integer financeTimeForPayment;

	/**
	 * Each cash-discount tier pairs a day count with a percentage, tier 1 here and tier 2 below.
	 * With the example values, payment within 5 days goes with 5.5 percent, but this class only
	 * stores the numbers.
	 */
	@Schema(accessMode = READ_ONLY, description = "finance: cash discount time 1 in days", example = "5")
	private Integer financeCashDiscountTime1;

	/**
	 * Percent on a whole-number scale: going by the example, 5.5 means five and a half percent,
	 * not 0.055.
	 */
	@Schema(accessMode = READ_ONLY, description = "finance: cash discount 1 in percent", example = "5.5")
	private BigDecimal financeCashDiscount1;

	/**
	 * Second tier, example 10 days with 2.5 percent. Nothing checks that the second period is
	 * longer than the first.
	 */
	@Schema(accessMode = READ_ONLY, description = "finance: cash discount time 2 in days", example = "10")
	private Integer financeCashDiscountTime2;

	@Schema(accessMode = READ_ONLY, description = "finance: cash discount 2 in percent", example = "2.5")
	private BigDecimal financeCashDiscount2;

	/**
	 * Debtor account number as text, at most 12 characters.
	 */
	@Size(max = 12)
	@Schema(accessMode = READ_ONLY, description = "finance: debtor account number", example = "123123")
	private String financeDebtorAccountNumber;

	/**
	 * The tax key appears twice: this text value and financeTaxKeyId below. They are set
	 * separately and nothing keeps them consistent.
	 */
	@Size(max = 12)
	@Schema(accessMode = READ_ONLY, description = "finance: tax key", example = "123")
	private String financeTaxKeyValue;

	/**
	 * Account as text up to 12 characters.
	 */
	@Size(max = 12)
	@Schema(accessMode = READ_ONLY, description = "finance: account", example = "2340")
	private String financeAccount;

	/**
	 * No access mode is set, so unlike most finance fields it is not documented as read-only.
	 * Allows up to 100 characters.
	 */
	@Size(max = 100)
	@Schema(description = "The Finance Routing-Id for X-Invoicing", example = "123-12345-12")
	private String financeRoutingReferenceId;

	/**
	 * Id counterpart of financeTaxKeyValue.
	 */
	@Schema(accessMode = READ_ONLY, description = "finance: tax key ID", example = "1")
	private Long financeTaxKeyId;

	/**
	 * Required and NotNull, so a validated instance must carry true or false. The retention fields
	 * below are described as applying only when this is true, but nothing in this class enforces
	 * that.
	 */
	@Schema(required = true, accessMode = READ_ONLY, description = "Security Retention", example = "true")
	@NotNull
	private Boolean flagSecurityRetention;

	/**
	 * The schema text defines totalDiscountValueNet as this subtotal minus the one below. For
	 * example, 150.00 without and 120.00 with discount give 30.00; all three values are stored as
	 * set, with no check.
	 */
	@Schema(accessMode = READ_ONLY, description = "calculated SubTotal WITHOUT Discount based on positions data", example = "123.45")
	private BigDecimal subtotalWithoutDiscountValueNet;

	@Schema(accessMode = READ_ONLY, description = "calculated SubTotal WITH Discount based on positions data", example = "123.45")
	private BigDecimal subtotalWithDiscountValueNet;

	/**
	 * BigDecimal equals also compares scale, so 30.0 and 30.00 are not equal under equals. Use
	 * compareTo when checking this against the subtotal difference.
	 */
	@Schema(accessMode = READ_ONLY, description = "calculated Total Discount (subtotalWithoutDiscountValueNet-subtotalWithDiscountValueNet) based on positions data", example = "123.45")
	private BigDecimal totalDiscountValueNet;

	/**
	 * Per the descriptions, the net and gross totals come before security retentions, while
	 * invoiceDueValueGross below comes after them.
	 */
	@Schema(accessMode = READ_ONLY, description = "calculated total NET (excl VAT) value AFTER applying Discounts BEFORE applying Security (warranty+fulfillment) Retentions", example = "123.45")
	private BigDecimal totalValueNet;

	@Schema(accessMode = READ_ONLY, description = "calculated total GROSS (incl VAT) value AFTER applying Discounts BEFORE applying Security (warranty+fulfillment) Retentions", example = "123.45")
	private BigDecimal totalValueGross;

	/**
	 * Percentage stored as 19 for nineteen percent, by the example, not as 0.19.
	 */
	@Schema(accessMode = READ_ONLY, description = "VAT in %", example = "19")
	private BigDecimal vatPercent;

	/**
	 * VAT as an amount in EUR. With vatPercent 19 and totalValueNet 100.00 the expected amount is
	 * 19.00, but no method here multiplies them.
	 */
	@Schema(accessMode = READ_ONLY, description = "VAT in EUR", example = "12.34")
	private BigDecimal vatValue;

	/**
	 * Final amount due after discounts, taxes and retentions per its description. This class does
	 * not compute it from the fields above.
	 */
	@Schema(accessMode = READ_ONLY, description = "calculated total GROSS AFTER applying all Discounts, Taxes and Security (warranty+fulfillment) Retentions", example = "123.45")
	private BigDecimal invoiceDueValueGross;

	/**
	 * Warranty and fulfillment retentions each pair a percent with a value. With totalValueNet
	 * 200.00 and 5.00 percent the described value is 10.00, which mapping code must supply because
	 * nothing here calculates it.
	 */
	@Schema(accessMode = READ_ONLY, description = "defined warranty security retention in percent (only works if flagSecurityRetention = true)", example = "5.00")
	private BigDecimal warrantySecurityRetentionPercent;

	@Schema(accessMode = READ_ONLY, description = "warranty security retention as value calculated based on percent and totalValueNet (only works if flagSecurityRetention = true)", example = "5.00")
	private BigDecimal warrantySecurityRetentionValue;

	@Schema(accessMode = READ_ONLY, description = "defined fulfilment security retention in percent (only works if flagSecurityRetention = true)", example = "5.00")
	private BigDecimal fulfillmentSecurityRetentionPercent;

	@Schema(accessMode = READ_ONLY, description = "fulfilment security retention as value calculated based on percent and totalValueNet (only works if flagSecurityRetention = true)", example = "5.00")
	private BigDecimal fulfillmentSecurityRetentionValue;

	/**
	 * Cumulative fulfillment retention, held as a single stored amount rather than derived from
	 * any list in this object.
	 */
	@Schema(accessMode = READ_ONLY, description = "calculated sum(invoice.partial invoices (only works if flagSecurityRetention = true)", example = "123.45")
	private BigDecimal fulfillmentSecurityRetentionCumulativeValue;

	/**
	 * The wage and price sums that follow are stored aggregates over positions. They are not
	 * recomputed from invoicePositions when that field changes.
	 */
	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.internalWageAggregated")
	private BigDecimal internalWageOverall;

	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.squadWageAggregated")
	private BigDecimal squadWageOverall;

	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.companyWageAggregated")
	private BigDecimal companyWageOverall;

	/**
	 * Material purchase and selling sums are kept apart, as are the external service sums below. A
	 * margin such as selling 150.00 minus purchase 100.00, giving 50.00, is not stored here.
	 */
	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.materialPurchasePriceAgg", example = "123.45")
	private BigDecimal materialPurchasePriceOverall;

	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.materialSellingPriceAggregated")
	private BigDecimal materialSellingPriceOverall;

	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.externalServicePurchasePriceAggregated")
	private BigDecimal externalServicePurchasePriceOverall;

	@Schema(accessMode = READ_ONLY, description = "Calculated SUM of all (persisted) Positions.externalServiceSellingPriceAggregated")
	private BigDecimal externalServiceSellingPriceOverall;

	/**
	 * Like otherDiscount, it has no READ_ONLY access mode, so these two discounts are documented
	 * as values a client may send.
	 */
	@Schema(description = "General Discount", example = "5.00")
	private BigDecimal generalDiscount;

	@Schema(description = "Other Discount", example = "5.00")
	private BigDecimal otherDiscount;

	/**
	 * Expected amounts read from an imported PDF. For example, net 100.00 with 19.0 percent VAT
	 * fits an overall VAT of 19.00 and a gross of 119.00, yet each of the four values is stored
	 * separately and never cross-checked here.
	 */
	@Schema(accessMode = READ_ONLY, description = "PDF Voucher/Upload: overall value NET expected", example = "123.45")
	private BigDecimal expectPDFValueOverallNet;

	@Schema(accessMode = READ_ONLY, description = "PDF Voucher/Upload: VAT expected", example = "19.0")
	private BigDecimal expectPDFVAT;

	@Schema(accessMode = READ_ONLY, description = "PDF Voucher/Upload: overall VAT expected", example = "123.45")
	private BigDecimal expectPDFValueOverallVAT;

	@Schema(accessMode = READ_ONLY, description = "PDF Voucher/Upload: overall value GROSS expected", example = "123.45")
	private BigDecimal expectPDFValueOverallGross;

	/**
	 * Boxed Boolean, so besides true and false it can be null when the closing state was never
	 * mapped.
	 */
	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, flag whether this Invoice is terminated", example = "true")
	private Boolean flagClosed;

	/**
	 * Declared as LocalDateTime, so it carries a time of day even though its schema example gives
	 * a date alone.
	 */
	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, when this invoice was terminated", example = "2022-01-01")
	private LocalDateTime closedOn;

	/**
	 * The closing invoice is referenced by id and number, and the closing user by id and name;
	 * each pair is set independently.
	 */
	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, which Invoice.id terminated this invoice", example = "1")
	private Long closedByInvoiceId;

	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, which Invoice.invoiceNumber terminated this invoice", example = "2022/00001")
	private String closedByInvoiceNumber;

	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, which User.Id terminated this invoice", example = "1")
	private Long closedByUserId;

	@Schema(accessMode = READ_ONLY, description = "Closing Invoice, which User.FullName terminated this invoice", example = "Vincent van Gogh")
	private String closedByUserFullName;

	/**
	 * The reference invoice is given by id, type and number. The type is a String, and its example
	 * value CREDIT_VOUCHER is one of the invoiceType values.
	 */
	@Schema(accessMode = READ_ONLY, description = "if having a reference Invoice (e.g. cancelled Invoice - Voucher), this is the Id", example = "1")
	private Long referenceInvoiceId;

	@Schema(accessMode = READ_ONLY, description = "if having a reference Invoice (e.g. cancelled Invoice - Voucher), this is the Type", example = "CREDIT_VOUCHER")
	private String referenceInvoiceType;

	@Schema(accessMode = READ_ONLY, description = "if having a reference Invoice (e.g. cancelled Invoice - Voucher), this is the Invoice Number", example = "2022/00001")
	private String referenceInvoiceNumber;

	/**
	 * Cancellation remarks and the debit note below are free text with no Size limit, unlike most
	 * text fields here.
	 */
	@Schema(accessMode = READ_ONLY, description = "Cancellation Remarks", example = "i cancelled this invoice")
	private String cancellationRemarks;

	@Schema(accessMode = READ_ONLY, description = "Cancellation Debit Note", example = "debit note: 123455")
	private String cancellationDebitNote;

	/**
	 * Null means no override; per its description, a non-null date replaces the cancellation date
	 * otherwise used.
	 */
	@Nullable
	@Schema(accessMode = READ_ONLY, description = "force override of cancellation date, if set")
	private LocalDate cancellationDate;

	/**
	 * Also a LocalDate although it names a period, so the period is identified by a full date
	 * value.
	 */
	@Nullable
	@Schema(accessMode = READ_ONLY, description = "force override of cancellation period, if set")
	private LocalDate cancellationPeriod;

	/**
	 * Print options are boxed Booleans holding the last choice set. Null means none was recorded,
	 * which readers must handle apart from false.
	 */
	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print 13B paragraph", example = "true", allowableValues = "true,false")
	private Boolean optionPrint13bParagraph;

	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print SubContractor paragraph", example = "true", allowableValues = "true,false")
	private Boolean optionPrintSubcontractorParagraph;

	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print Stromnetz Paragraph", example = "true", allowableValues = "true,false")
	private Boolean optionPrintStromnetzParagraph;

	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print cumulative Invoice", example = "true", allowableValues = "true,false")
	private Boolean optionCumulativePrint;

	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print attached measurements", example = "true", allowableValues = "true,false")
	private Boolean optionMeasurementPrint;

	/**
	 * Shares its description with optionMeasurementPrint but is a separate flag, read and written
	 * independently.
	 */
	@Schema(accessMode = READ_ONLY, description = "Last set Print Option: print attached measurements", example = "true", allowableValues = "true,false")
	private Boolean optionMeasurementCumulativePrint;

	/**
	 * Import errors as a single text, such as a message about a wrong measurement number; null
	 * when nothing was set.
	 */
	@Schema(accessMode = READ_ONLY, description = "errors happened due to PDF import", example = "measurement number is wrong")
	private String importErrors;

	/**
	 * Name of the imported file, kept as given, for instance a PDF name like the example.
	 */
	@Schema(accessMode = READ_ONLY, description = "File name (if it was an voucher import) of the original import", example = "GS12345.pdf")
	private String importFileName;

	/**
	 * Measurement numbers as one comma-separated String, held apart from the measurementIds list.
	 * Splitting on commas yields the individual numbers, as in the example.
	 */
	@Schema(accessMode = READ_ONLY, description = "Measurement Numbers comma separated as String", example = "123456,789012")
	private String measurementNumbers;

	/**
	 * Nested project object, serialized inside this invoice's response with all of its own fields.
	 */
	@Schema(accessMode = READ_ONLY, description = "The Project of the Invoice")
	private ProjectCommon project;

	/**
	 * The list fields below are stored by reference: each setter keeps the caller's list object,
	 * so changes the caller makes after the call show up here and in any serialized output.
	 */
	@Schema(accessMode = READ_ONLY, description = "Measurement (Ids) in this invoice")
	private List<Long> measurementIds;

	@Schema(accessMode = READ_ONLY, description = "Attachments in Invoice")
	private List<InvoiceAttachmentCommon> invoiceAttachments;

	@Schema(accessMode = READ_ONLY, description = "Closing Invoice (Ids) in this invoice")
	private List<ClosingInvoiceCommon> closingInvoices;

	@Schema(accessMode = READ_ONLY, description = "Measurements assigned to invoice")
	private List<InvoiceMeasurementCommon> measurements;

	/**
	 * A single container object, not a list, holding both measurement and custom positions per its
	 * description.
	 */
	@Schema(accessMode = READ_ONLY, description = "Positions in Invoice (Measurement + Custom)")
	private InvoicePositionsCommon invoicePositions;

	/**
	 * Addendum discounts and supplements each use their own transfer type. Null and an empty list
	 * stay distinct, since nothing here replaces null with an empty list.
	 */
	@Schema(accessMode = READ_ONLY, description = "Invoice Addendum Discounts")
	private List<InvoiceAddendumDiscountCommon> invoiceAddendumDiscounts;

	@Schema(accessMode = READ_ONLY, description = "Invoice Supplements")
	private List<InvoiceSupplementCommon> invoiceSupplements;

	//
	// METHODS //
	//
	// GETTER //
	//

	public String getInvoiceState() {
		// Getters in this class never derive or default a value, so a field that was never set
		// yields null.
		return this.invoiceState;
	}

	public LocalDateTime getInvoiceStateSince() {
		return this.invoiceStateSince;
	}

	/**
	 * Deprecated getter; code that calls it gets a compiler warning.
	 */
	@Deprecated
	public Long getQuotationId() {
		return this.quotationId;
	}

	@Deprecated
	public String getQuotationNumber() {
		return this.quotationNumber;
	}

	public Long getStageId() {
		return this.stageId;
	}

	public String getQentityNumber() {
		return this.qentityNumber;
	}

	public String getAlias() {
		return this.alias;
	}

	/**
	 * May return null. Assigning the result to an int unboxes it and throws NullPointerException
	 * on null.
	 */
	public Integer getStageVersion() {
		return this.stageVersion;
	}

	public String getInvoiceNumber() {
		return this.invoiceNumber;
	}

	public Integer getInternalPartialNumber() {
		return this.internalPartialNumber;
	}

	public Integer getCumulativeNumber() {
		return this.cumulativeNumber;
	}

	public String getPaymentConditions() {
		return this.paymentConditions;
	}

	public Long getPrimaryResponsibleUserId() {
		return this.primaryResponsibleUserId;
	}

	public String getPrimaryResponsibleUserFullName() {
		return this.primaryResponsibleUserFullName;
	}

	/**
	 * Returns null for an invoice that has not been accounted yet.
	 */
	@Nullable
	public Long getAccountedByUserId() {
		return this.accountedByUserId;
	}

	public String getAccountedByUserFullName() {
		return this.accountedByUserFullName;
	}

	@Nullable
	public Long getPrintedByUserId() {
		return this.printedByUserId;
	}

	public String getPrintedByUserFullName() {
		return this.printedByUserFullName;
	}

	public LocalDateTime getPrintedOn() {
		return this.printedOn;
	}

	@Nullable
	public Long getEr2ExportedByUserId() {
		return this.er2ExportedByUserId;
	}

	public String getEr2ExportedByUserFullName() {
		return this.er2ExportedByUserFullName;
	}

	public LocalDateTime getEr2ExportedOn() {
		return this.er2ExportedOn;
	}

	public Long getAssignedSquadId() {
		return this.assignedSquadId;
	}

	public String getAssignedSquadFullName() {
		return this.assignedSquadFullName;
	}

	public String getCostCenter() {
		return this.costCenter;
	}

	public String getInvoiceSource() {
		return this.invoiceSource;
	}

	public String getInvoiceType() {
		return this.invoiceType;
	}

	public String getInvoiceTypeComment() {
		return this.invoiceTypeComment;
	}

	public LocalDate getInvoiceDate() {
		return this.invoiceDate;
	}

	public LocalDate getPostingDate() {
		return this.postingDate;
	}

	public String getVoucherNumber() {
		return this.voucherNumber;
	}

	public String getCreditVoucherNumber() {
		return this.creditVoucherNumber;
	}

	public String getContactPerson() {
		return this.contactPerson;
	}

	public LocalDate getOrderDate() {
		return this.orderDate;
	}

	public String getOrderDescription() {
		return this.orderDescription;
	}

	public String getOrderNumber() {
		return this.orderNumber;
	}

	public String getConstructionSite() {
		return this.constructionSite;
	}

	public LocalDate getProjectExecutionStartDate() {
		return this.projectExecutionStartDate;
	}

	public LocalDate getProjectExecutionEndDate() {
		return this.projectExecutionEndDate;
	}

	public Long getInvoiceAddressId() {
		return this.invoiceAddressId;
	}

	public String getInvoiceName() {
		return this.invoiceName;
	}

	public String getInvoiceAddressSuffix() {
		return this.invoiceAddressSuffix;
	}

	public String getInvoicePoBox() {
		return this.invoicePoBox;
	}

	public String getInvoiceStreet() {
		return this.invoiceStreet;
	}

	public String getInvoiceStreetNo() {
		return this.invoiceStreetNo;
	}

	public String getInvoiceZip() {
		return this.invoiceZip;
	}

	public String getInvoiceCity() {
		return this.invoiceCity;
	}

	public String getInvoiceCountry() {
		return this.invoiceCountry;
	}

	public String getInvoiceEmail() {
		return this.invoiceEmail;
	}

	public String getInvoicePortal() {
		return this.invoicePortal;
	}

	public String getInvoiceRemarks() {
		return this.invoiceRemarks;
	}

	public Long getInvoiceRefAddressId() {
		return this.invoiceRefAddressId;
	}

	public String getInvoiceRefName() {
		return this.invoiceRefName;
	}

	public String getInvoiceRefAddressSuffix() {
		return this.invoiceRefAddressSuffix;
	}

	public String getInvoiceRefPoBox() {
		return this.invoiceRefPoBox;
	}

	public String getInvoiceRefStreet() {
		return this.invoiceRefStreet;
	}

	public String getInvoiceRefStreetNo() {
		return this.invoiceRefStreetNo;
	}

	public String getInvoiceRefZip() {
		return this.invoiceRefZip;
	}

	public String getInvoiceRefCity() {
		return this.invoiceRefCity;
	}

	public String getInvoiceRefCountry() {
		return this.invoiceRefCountry;
	}

	public String getInvoiceRefEmail() {
		return this.invoiceRefEmail;
	}

	public String getInvoiceRefPortal() {
		return this.invoiceRefPortal;
	}

	public String getInvoiceRefRemarks() {
		return this.invoiceRefRemarks;
	}

	public String getAdditionalInfoHeader1() {
		return this.additionalInfoHeader1;
	}

	public String getAdditionalInfoDetail1() {
		return this.additionalInfoDetail1;
	}

	public String getAdditionalInfoHeader2() {
		return this.additionalInfoHeader2;
	}

	public String getAdditionalInfoDetail2() {
		return this.additionalInfoDetail2;
	}

	public String getAdditionalInfoHeader3() {
		return this.additionalInfoHeader3;
	}

	public String getAdditionalInfoDetail3() {
		return this.additionalInfoDetail3;
	}

	public String getAttachments() {
		return this.attachments;
	}

	public String getAdditionalAttachments() {
		return this.additionalAttachments;
	}

	public String getFooterText() {
		return this.footerText;
	}

	public String getFinanceCompanyNumber() {
		return this.financeCompanyNumber;
	}

	public String getFinanceAccountingText() {
		return this.financeAccountingText;
	}

	public Integer getFinanceTimeForPayment() {
		return this.financeTimeForPayment;
	}

	public Integer getFinanceCashDiscountTime1() {
		return this.financeCashDiscountTime1;
	}

	public BigDecimal getFinanceCashDiscount1() {
		return this.financeCashDiscount1;
	}

	public Integer getFinanceCashDiscountTime2() {
		return this.financeCashDiscountTime2;
	}

	public BigDecimal getFinanceCashDiscount2() {
		return this.financeCashDiscount2;
	}

	public String getFinanceDebtorAccountNumber() {
		return this.financeDebtorAccountNumber;
	}

	public String getFinanceTaxKeyValue() {
		return this.financeTaxKeyValue;
	}

	public String getFinanceAccount() {
		return this.financeAccount;
	}

	public String getFinanceRoutingReferenceId() {
		return this.financeRoutingReferenceId;
	}

	public Long getFinanceTaxKeyId() {
		return this.financeTaxKeyId;
	}

	/**
	 * Named with get rather than is because the type is the Boolean wrapper: bean introspection
	 * accepts the is prefix only for primitive boolean, so keep this name for serializers to find
	 * the property.
	 */
	public Boolean getFlagSecurityRetention() {
		return this.flagSecurityRetention;
	}

	public BigDecimal getSubtotalWithoutDiscountValueNet() {
		return this.subtotalWithoutDiscountValueNet;
	}

	public BigDecimal getSubtotalWithDiscountValueNet() {
		return this.subtotalWithDiscountValueNet;
	}

	public BigDecimal getTotalDiscountValueNet() {
		return this.totalDiscountValueNet;
	}

	public BigDecimal getTotalValueNet() {
		return this.totalValueNet;
	}

	public BigDecimal getTotalValueGross() {
		return this.totalValueGross;
	}

	public BigDecimal getVatPercent() {
		return this.vatPercent;
	}

	public BigDecimal getVatValue() {
		return this.vatValue;
	}

	public BigDecimal getInvoiceDueValueGross() {
		return this.invoiceDueValueGross;
	}

	public BigDecimal getWarrantySecurityRetentionPercent() {
		return this.warrantySecurityRetentionPercent;
	}

	public BigDecimal getWarrantySecurityRetentionValue() {
		return this.warrantySecurityRetentionValue;
	}

	public BigDecimal getFulfillmentSecurityRetentionPercent() {
		return this.fulfillmentSecurityRetentionPercent;
	}

	public BigDecimal getFulfillmentSecurityRetentionValue() {
		return this.fulfillmentSecurityRetentionValue;
	}

	public BigDecimal getFulfillmentSecurityRetentionCumulativeValue() {
		return this.fulfillmentSecurityRetentionCumulativeValue;
	}

	public BigDecimal getInternalWageOverall() {
		return this.internalWageOverall;
	}

	public BigDecimal getSquadWageOverall() {
		return this.squadWageOverall;
	}

	public BigDecimal getCompanyWageOverall() {
		return this.companyWageOverall;
	}

	public BigDecimal getMaterialPurchasePriceOverall() {
		return this.materialPurchasePriceOverall;
	}

	public BigDecimal getMaterialSellingPriceOverall() {
		return this.materialSellingPriceOverall;
	}

	public BigDecimal getExternalServicePurchasePriceOverall() {
		return this.externalServicePurchasePriceOverall;
	}

	public BigDecimal getExternalServiceSellingPriceOverall() {
		return this.externalServiceSellingPriceOverall;
	}

	public BigDecimal getGeneralDiscount() {
		return this.generalDiscount;
	}

	public BigDecimal getOtherDiscount() {
		return this.otherDiscount;
	}

	public BigDecimal getExpectPDFValueOverallNet() {
		return this.expectPDFValueOverallNet;
	}

	public BigDecimal getExpectPDFVAT() {
		return this.expectPDFVAT;
	}

	public BigDecimal getExpectPDFValueOverallVAT() {
		return this.expectPDFValueOverallVAT;
	}

	public BigDecimal getExpectPDFValueOverallGross() {
		return this.expectPDFValueOverallGross;
	}

	/**
	 * Boxed Boolean: an if statement on this result throws NullPointerException when the flag is
	 * null. Boolean.TRUE.equals handles null as false.
	 */
	public Boolean getFlagClosed() {
		return this.flagClosed;
	}

	public LocalDateTime getClosedOn() {
		return this.closedOn;
	}

	public Long getClosedByInvoiceId() {
		return this.closedByInvoiceId;
	}

	public String getClosedByInvoiceNumber() {
		return this.closedByInvoiceNumber;
	}

	public Long getClosedByUserId() {
		return this.closedByUserId;
	}

	public String getClosedByUserFullName() {
		return this.closedByUserFullName;
	}

	public Long getReferenceInvoiceId() {
		return this.referenceInvoiceId;
	}

	public String getReferenceInvoiceType() {
		return this.referenceInvoiceType;
	}

	public String getReferenceInvoiceNumber() {
		return this.referenceInvoiceNumber;
	}

	public String getCancellationRemarks() {
		return this.cancellationRemarks;
	}

	public String getCancellationDebitNote() {
		return this.cancellationDebitNote;
	}

	@Nullable
	public LocalDate getCancellationDate() {
		return this.cancellationDate;
	}

	@Nullable
	public LocalDate getCancellationPeriod() {
		return this.cancellationPeriod;
	}

	public Boolean getOptionPrint13bParagraph() {
		return this.optionPrint13bParagraph;
	}

	public Boolean getOptionPrintSubcontractorParagraph() {
		return this.optionPrintSubcontractorParagraph;
	}

	public Boolean getOptionPrintStromnetzParagraph() {
		return this.optionPrintStromnetzParagraph;
	}

	public Boolean getOptionCumulativePrint() {
		return this.optionCumulativePrint;
	}

	public Boolean getOptionMeasurementPrint() {
		return this.optionMeasurementPrint;
	}

	public Boolean getOptionMeasurementCumulativePrint() {
		return this.optionMeasurementCumulativePrint;
	}

	public String getImportErrors() {
		return this.importErrors;
	}

	public String getImportFileName() {
		return this.importFileName;
	}

	public String getMeasurementNumbers() {
		return this.measurementNumbers;
	}

	public ProjectCommon getProject() {
		return this.project;
	}

	/**
	 * Returns the same list object the setter received, not a copy, so a caller that modifies the
	 * result modifies this object's list.
	 */
	public List<Long> getMeasurementIds() {
		return this.measurementIds;
	}

	public List<InvoiceAttachmentCommon> getInvoiceAttachments() {
		return this.invoiceAttachments;
	}

	public List<ClosingInvoiceCommon> getClosingInvoices() {
		return this.closingInvoices;
	}

	public List<InvoiceMeasurementCommon> getMeasurements() {
		return this.measurements;
	}

	public InvoicePositionsCommon getInvoicePositions() {
		return this.invoicePositions;
	}

	public List<InvoiceAddendumDiscountCommon> getInvoiceAddendumDiscounts() {
		return this.invoiceAddendumDiscounts;
	}

	public List<InvoiceSupplementCommon> getInvoiceSupplements() {
		return this.invoiceSupplements;
	}

	//
	// SETTER //
	//

	public void setInvoiceState(final String invoiceState) {
		// Overwrites without validation; the 50-character Size limit is checked only when a
		// validator runs on the object.
		this.invoiceState = invoiceState;
	}

	/**
	 * Does not touch invoiceState, and setInvoiceState does not touch this timestamp.
	 */
	public void setInvoiceStateSince(final LocalDateTime invoiceStateSince) {
		this.invoiceStateSince = invoiceStateSince;
	}

	/**
	 * Deprecated setter; it still assigns the value like any other setter.
	 */
	@Deprecated
	public void setQuotationId(final Long quotationId) {
		this.quotationId = quotationId;
	}

	@Deprecated
	public void setQuotationNumber(final String quotationNumber) {
		this.quotationNumber = quotationNumber;
	}

	public void setStageId(final Long stageId) {
		this.stageId = stageId;
	}

	public void setQentityNumber(final String qentityNumber) {
		this.qentityNumber = qentityNumber;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}

	public void setStageVersion(final Integer stageVersion) {
		this.stageVersion = stageVersion;
	}

	/**
	 * Accepts any length; the Size constraint on the field is enforced only by a separate
	 * validation step.
	 */
	public void setInvoiceNumber(final String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setInternalPartialNumber(final Integer internalPartialNumber) {
		this.internalPartialNumber = internalPartialNumber;
	}

	public void setCumulativeNumber(final Integer cumulativeNumber) {
		this.cumulativeNumber = cumulativeNumber;
	}

	public void setPaymentConditions(final String paymentConditions) {
		this.paymentConditions = paymentConditions;
	}

	public void setPrimaryResponsibleUserId(final Long primaryResponsibleUserId) {
		this.primaryResponsibleUserId = primaryResponsibleUserId;
	}

	public void setPrimaryResponsibleUserFullName(final String primaryResponsibleUserFullName) {
		this.primaryResponsibleUserFullName = primaryResponsibleUserFullName;
	}

	/**
	 * Passing null returns the invoice to the not-accounted state this field describes.
	 */
	public void setAccountedByUserId(@Nullable final Long accountedByUserId) {
		this.accountedByUserId = accountedByUserId;
	}

	public void setAccountedByUserFullName(final String accountedByUserFullName) {
		this.accountedByUserFullName = accountedByUserFullName;
	}

	public void setPrintedByUserId(@Nullable final Long printedByUserId) {
		this.printedByUserId = printedByUserId;
	}

	public void setPrintedByUserFullName(final String printedByUserFullName) {
		this.printedByUserFullName = printedByUserFullName;
	}

	public void setPrintedOn(final LocalDateTime printedOn) {
		this.printedOn = printedOn;
	}

	public void setEr2ExportedByUserId(@Nullable final Long er2ExportedByUserId) {
		this.er2ExportedByUserId = er2ExportedByUserId;
	}

	public void setEr2ExportedByUserFullName(final String er2ExportedByUserFullName) {
		this.er2ExportedByUserFullName = er2ExportedByUserFullName;
	}

	public void setEr2ExportedOn(final LocalDateTime er2ExportedOn) {
		this.er2ExportedOn = er2ExportedOn;
	}

	public void setAssignedSquadId(final Long assignedSquadId) {
		this.assignedSquadId = assignedSquadId;
	}

	public void setAssignedSquadFullName(final String assignedSquadFullName) {
		this.assignedSquadFullName = assignedSquadFullName;
	}

	public void setCostCenter(final String costCenter) {
		this.costCenter = costCenter;
	}

	public void setInvoiceSource(final String invoiceSource) {
		this.invoiceSource = invoiceSource;
	}

	/**
	 * Any String is accepted, including values outside the documented list.
	 */
	public void setInvoiceType(final String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public void setInvoiceTypeComment(final String invoiceTypeComment) {
		this.invoiceTypeComment = invoiceTypeComment;
	}

	public void setInvoiceDate(final LocalDate invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public void setPostingDate(final LocalDate postingDate) {
		this.postingDate = postingDate;
	}

	public void setVoucherNumber(final String voucherNumber) {
		this.voucherNumber = voucherNumber;
	}

	public void setCreditVoucherNumber(final String creditVoucherNumber) {
		this.creditVoucherNumber = creditVoucherNumber;
	}

	public void setContactPerson(final String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setOrderDate(final LocalDate orderDate) {
		this.orderDate = orderDate;
	}

	public void setOrderDescription(final String orderDescription) {
		this.orderDescription = orderDescription;
	}

	public void setOrderNumber(final String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setConstructionSite(final String constructionSite) {
		this.constructionSite = constructionSite;
	}

	public void setProjectExecutionStartDate(final LocalDate projectExecutionStartDate) {
		this.projectExecutionStartDate = projectExecutionStartDate;
	}

	public void setProjectExecutionEndDate(final LocalDate projectExecutionEndDate) {
		this.projectExecutionEndDate = projectExecutionEndDate;
	}

	public void setInvoiceAddressId(final Long invoiceAddressId) {
		this.invoiceAddressId = invoiceAddressId;
	}

	public void setInvoiceName(final String invoiceName) {
		this.invoiceName = invoiceName;
	}

	public void setInvoiceAddressSuffix(final String invoiceAddressSuffix) {
		this.invoiceAddressSuffix = invoiceAddressSuffix;
	}

	public void setInvoicePoBox(final String invoicePoBox) {
		this.invoicePoBox = invoicePoBox;
	}

	public void setInvoiceStreet(final String invoiceStreet) {
		this.invoiceStreet = invoiceStreet;
	}

	public void setInvoiceStreetNo(final String invoiceStreetNo) {
		this.invoiceStreetNo = invoiceStreetNo;
	}

	public void setInvoiceZip(final String invoiceZip) {
		this.invoiceZip = invoiceZip;
	}

	public void setInvoiceCity(final String invoiceCity) {
		this.invoiceCity = invoiceCity;
	}

	public void setInvoiceCountry(final String invoiceCountry) {
		this.invoiceCountry = invoiceCountry;
	}

	/**
	 * Accepts null even though the field is NotNull; the violation is reported only when a
	 * validator runs.
	 */
	public void setInvoiceEmail(final String invoiceEmail) {
		this.invoiceEmail = invoiceEmail;
	}

	public void setInvoicePortal(final String invoicePortal) {
		this.invoicePortal = invoicePortal;
	}

	public void setInvoiceRemarks(final String invoiceRemarks) {
		this.invoiceRemarks = invoiceRemarks;
	}

	public void setInvoiceRefAddressId(final Long invoiceRefAddressId) {
		this.invoiceRefAddressId = invoiceRefAddressId;
	}

	public void setInvoiceRefName(final String invoiceRefName) {
		this.invoiceRefName = invoiceRefName;
	}

	public void setInvoiceRefAddressSuffix(final String invoiceRefAddressSuffix) {
		this.invoiceRefAddressSuffix = invoiceRefAddressSuffix;
	}

	public void setInvoiceRefPoBox(final String invoiceRefPoBox) {
		this.invoiceRefPoBox = invoiceRefPoBox;
	}

	public void setInvoiceRefStreet(final String invoiceRefStreet) {
		this.invoiceRefStreet = invoiceRefStreet;
	}

	public void setInvoiceRefStreetNo(final String invoiceRefStreetNo) {
		this.invoiceRefStreetNo = invoiceRefStreetNo;
	}

	public void setInvoiceRefZip(final String invoiceRefZip) {
		this.invoiceRefZip = invoiceRefZip;
	}

	public void setInvoiceRefCity(final String invoiceRefCity) {
		this.invoiceRefCity = invoiceRefCity;
	}

	public void setInvoiceRefCountry(final String invoiceRefCountry) {
		this.invoiceRefCountry = invoiceRefCountry;
	}

	public void setInvoiceRefEmail(final String invoiceRefEmail) {
		this.invoiceRefEmail = invoiceRefEmail;
	}

	public void setInvoiceRefPortal(final String invoiceRefPortal) {
		this.invoiceRefPortal = invoiceRefPortal;
	}

	public void setInvoiceRefRemarks(final String invoiceRefRemarks) {
		this.invoiceRefRemarks = invoiceRefRemarks;
	}

	public void setAdditionalInfoHeader1(final String additionalInfoHeader1) {
		this.additionalInfoHeader1 = additionalInfoHeader1;
	}

	public void setAdditionalInfoDetail1(final String additionalInfoDetail1) {
		this.additionalInfoDetail1 = additionalInfoDetail1;
	}

	public void setAdditionalInfoHeader2(final String additionalInfoHeader2) {
		this.additionalInfoHeader2 = additionalInfoHeader2;
	}

	public void setAdditionalInfoDetail2(final String additionalInfoDetail2) {
		this.additionalInfoDetail2 = additionalInfoDetail2;
	}

	public void setAdditionalInfoHeader3(final String additionalInfoHeader3) {
		this.additionalInfoHeader3 = additionalInfoHeader3;
	}

	public void setAdditionalInfoDetail3(final String additionalInfoDetail3) {
		this.additionalInfoDetail3 = additionalInfoDetail3;
	}

	public void setAttachments(final String attachments) {
		this.attachments = attachments;
	}

	public void setAdditionalAttachments(final String additionalAttachments) {
		this.additionalAttachments = additionalAttachments;
	}

	public void setFooterText(final String footerText) {
		this.footerText = footerText;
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

	public void setFinanceRoutingReferenceId(final String financeRoutingReferenceId) {
		this.financeRoutingReferenceId = financeRoutingReferenceId;
	}

	public void setFinanceTaxKeyId(final Long financeTaxKeyId) {
		this.financeTaxKeyId = financeTaxKeyId;
	}

	/**
	 * Null is accepted here and fails NotNull validation later.
	 */
	public void setFlagSecurityRetention(final Boolean flagSecurityRetention) {
		this.flagSecurityRetention = flagSecurityRetention;
	}

	public void setSubtotalWithoutDiscountValueNet(final BigDecimal subtotalWithoutDiscountValueNet) {
		this.subtotalWithoutDiscountValueNet = subtotalWithoutDiscountValueNet;
	}

	public void setSubtotalWithDiscountValueNet(final BigDecimal subtotalWithDiscountValueNet) {
		this.subtotalWithDiscountValueNet = subtotalWithDiscountValueNet;
	}

	public void setTotalDiscountValueNet(final BigDecimal totalDiscountValueNet) {
		this.totalDiscountValueNet = totalDiscountValueNet;
	}

	/**
	 * Changing the net total does not update the gross, VAT or due values; each must be set
	 * explicitly.
	 */
	public void setTotalValueNet(final BigDecimal totalValueNet) {
		this.totalValueNet = totalValueNet;
	}

	public void setTotalValueGross(final BigDecimal totalValueGross) {
		this.totalValueGross = totalValueGross;
	}

	public void setVatPercent(final BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	public void setVatValue(final BigDecimal vatValue) {
		this.vatValue = vatValue;
	}

	public void setInvoiceDueValueGross(final BigDecimal invoiceDueValueGross) {
		this.invoiceDueValueGross = invoiceDueValueGross;
	}

	public void setWarrantySecurityRetentionPercent(final BigDecimal warrantySecurityRetentionPercent) {
		this.warrantySecurityRetentionPercent = warrantySecurityRetentionPercent;
	}

	public void setWarrantySecurityRetentionValue(final BigDecimal warrantySecurityRetentionValue) {
		this.warrantySecurityRetentionValue = warrantySecurityRetentionValue;
	}

	public void setFulfillmentSecurityRetentionPercent(final BigDecimal fulfillmentSecurityRetentionPercent) {
		this.fulfillmentSecurityRetentionPercent = fulfillmentSecurityRetentionPercent;
	}

	public void setFulfillmentSecurityRetentionValue(final BigDecimal fulfillmentSecurityRetentionValue) {
		this.fulfillmentSecurityRetentionValue = fulfillmentSecurityRetentionValue;
	}

	public void setFulfillmentSecurityRetentionCumulativeValue(final BigDecimal fulfillmentSecurityRetentionCumulativeValue) {
		this.fulfillmentSecurityRetentionCumulativeValue = fulfillmentSecurityRetentionCumulativeValue;
	}

	public void setInternalWageOverall(final BigDecimal internalWageOverall) {
		this.internalWageOverall = internalWageOverall;
	}

	public void setSquadWageOverall(final BigDecimal squadWageOverall) {
		this.squadWageOverall = squadWageOverall;
	}

	public void setCompanyWageOverall(final BigDecimal companyWageOverall) {
		this.companyWageOverall = companyWageOverall;
	}

	public void setMaterialPurchasePriceOverall(final BigDecimal materialPurchasePriceOverall) {
		this.materialPurchasePriceOverall = materialPurchasePriceOverall;
	}

	public void setMaterialSellingPriceOverall(final BigDecimal materialSellingPriceOverall) {
		this.materialSellingPriceOverall = materialSellingPriceOverall;
	}

	public void setExternalServicePurchasePriceOverall(final BigDecimal externalServicePurchasePriceOverall) {
		this.externalServicePurchasePriceOverall = externalServicePurchasePriceOverall;
	}

	public void setExternalServiceSellingPriceOverall(final BigDecimal externalServiceSellingPriceOverall) {
		this.externalServiceSellingPriceOverall = externalServiceSellingPriceOverall;
	}

	/**
	 * Stores the discount as given; no total is recalculated here.
	 */
	public void setGeneralDiscount(final BigDecimal generalDiscount) {
		this.generalDiscount = generalDiscount;
	}

	public void setOtherDiscount(final BigDecimal otherDiscount) {
		this.otherDiscount = otherDiscount;
	}

	public void setExpectPDFValueOverallNet(final BigDecimal expectPDFValueOverallNet) {
		this.expectPDFValueOverallNet = expectPDFValueOverallNet;
	}

	public void setExpectPDFVAT(final BigDecimal expectPDFVAT) {
		this.expectPDFVAT = expectPDFVAT;
	}

	public void setExpectPDFValueOverallVAT(final BigDecimal expectPDFValueOverallVAT) {
		this.expectPDFValueOverallVAT = expectPDFValueOverallVAT;
	}

	public void setExpectPDFValueOverallGross(final BigDecimal expectPDFValueOverallGross) {
		this.expectPDFValueOverallGross = expectPDFValueOverallGross;
	}

	/**
	 * Does not set closedOn or the closedBy fields; each must be set on its own.
	 */
	public void setFlagClosed(final Boolean flagClosed) {
		this.flagClosed = flagClosed;
	}

	public void setClosedOn(final LocalDateTime closedOn) {
		this.closedOn = closedOn;
	}

	public void setClosedByInvoiceId(final Long closedByInvoiceId) {
		this.closedByInvoiceId = closedByInvoiceId;
	}

	public void setClosedByInvoiceNumber(final String closedByInvoiceNumber) {
		this.closedByInvoiceNumber = closedByInvoiceNumber;
	}

	public void setClosedByUserId(final Long closedByUserId) {
		this.closedByUserId = closedByUserId;
	}

	public void setClosedByUserFullName(final String closedByUserFullName) {
		this.closedByUserFullName = closedByUserFullName;
	}

	public void setReferenceInvoiceId(final Long referenceInvoiceId) {
		this.referenceInvoiceId = referenceInvoiceId;
	}

	public void setReferenceInvoiceType(final String referenceInvoiceType) {
		this.referenceInvoiceType = referenceInvoiceType;
	}

	public void setReferenceInvoiceNumber(final String referenceInvoiceNumber) {
		this.referenceInvoiceNumber = referenceInvoiceNumber;
	}

	public void setCancellationRemarks(final String cancellationRemarks) {
		this.cancellationRemarks = cancellationRemarks;
	}

	public void setCancellationDebitNote(final String cancellationDebitNote) {
		this.cancellationDebitNote = cancellationDebitNote;
	}

	/**
	 * Passing null clears the override.
	 */
	public void setCancellationDate(@Nullable final LocalDate cancellationDate) {
		this.cancellationDate = cancellationDate;
	}

	public void setCancellationPeriod(@Nullable final LocalDate cancellationPeriod) {
		this.cancellationPeriod = cancellationPeriod;
	}

	public void setOptionPrint13bParagraph(final Boolean optionPrint13bParagraph) {
		this.optionPrint13bParagraph = optionPrint13bParagraph;
	}

	public void setOptionPrintSubcontractorParagraph(final Boolean optionPrintSubcontractorParagraph) {
		this.optionPrintSubcontractorParagraph = optionPrintSubcontractorParagraph;
	}

	public void setOptionPrintStromnetzParagraph(final Boolean optionPrintStromnetzParagraph) {
		this.optionPrintStromnetzParagraph = optionPrintStromnetzParagraph;
	}

	public void setOptionCumulativePrint(final Boolean optionCumulativePrint) {
		this.optionCumulativePrint = optionCumulativePrint;
	}

	public void setOptionMeasurementPrint(final Boolean optionMeasurementPrint) {
		this.optionMeasurementPrint = optionMeasurementPrint;
	}

	public void setOptionMeasurementCumulativePrint(final Boolean optionMeasurementCumulativePrint) {
		this.optionMeasurementCumulativePrint = optionMeasurementCumulativePrint;
	}

	public void setImportErrors(final String importErrors) {
		this.importErrors = importErrors;
	}

	public void setImportFileName(final String importFileName) {
		this.importFileName = importFileName;
	}

	public void setMeasurementNumbers(final String measurementNumbers) {
		this.measurementNumbers = measurementNumbers;
	}

	public void setProject(final ProjectCommon project) {
		this.project = project;
	}

	/**
	 * Keeps the list passed in, not a copy, so later changes by the caller affect this object.
	 */
	public void setMeasurementIds(final List<Long> measurementIds) {
		this.measurementIds = measurementIds;
	}

	public void setInvoiceAttachments(final List<InvoiceAttachmentCommon> invoiceAttachments) {
		this.invoiceAttachments = invoiceAttachments;
	}

	public void setClosingInvoices(final List<ClosingInvoiceCommon> closingInvoices) {
		this.closingInvoices = closingInvoices;
	}

	public void setMeasurements(final List<InvoiceMeasurementCommon> measurements) {
		this.measurements = measurements;
	}

	public void setInvoicePositions(final InvoicePositionsCommon invoicePositions) {
		this.invoicePositions = invoicePositions;
	}

	public void setInvoiceAddendumDiscounts(final List<InvoiceAddendumDiscountCommon> invoiceAddendumDiscounts) {
		this.invoiceAddendumDiscounts = invoiceAddendumDiscounts;
	}

	/**
	 * Like the other list setters, it stores the reference passed in, and null is kept as null.
	 */
	public void setInvoiceSupplements(final List<InvoiceSupplementCommon> invoiceSupplements) {
		this.invoiceSupplements = invoiceSupplements;
	}
}

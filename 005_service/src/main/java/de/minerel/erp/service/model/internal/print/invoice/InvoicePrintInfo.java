/*
 * Carries every value needed to print one invoice as a mutable bean: Lombok generates a getter and
 * setter per field, and the fields are filled through the setters after construction. It adds to
 * the inherited PrintInfo the amounts, retention figures, dates, text blocks, company data,
 * grouped positions, related invoice data and boolean print switches. Amounts are BigDecimal in
 * the given Currency, and collection-valued data is held as Iterable.
 */
package de.minerel.erp.service.model.internal.print.invoice;

import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Currency;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.vandeseer.easytable.structure.Table;

@Getter
@Setter
public class InvoicePrintInfo extends PrintInfo {

    @NonNull
    private Currency currency;
    @NonNull
    private BigDecimal subtotalWithoutDiscountValueNet;
    @NonNull
    private BigDecimal subtotalWithDiscountValueNet;
    @NonNull
    private BigDecimal totalDiscountValueNet;
    @NonNull
    private BigDecimal totalValueNet;
    @NonNull
    private BigDecimal totalValueGross;
    @NonNull
    private BigDecimal vatPercent;
    @NonNull
    private BigDecimal vatValue;
    @NonNull
    private BigDecimal invoiceDueValueGross;

    /**
     * A Boolean wrapper, so even though the setter rejects null, the getter returns null if the
     * field was never set.
     */
    @NonNull
    private Boolean flagSecurityRetention;
    @NonNull
    private BigDecimal warrantySecurityRetentionPercent;
    @NonNull
    private BigDecimal warrantySecurityRetentionValue;
    @NonNull
    private BigDecimal fulfillmentSecurityRetentionPercent;
    @NonNull
    private BigDecimal fulfillmentSecurityRetentionValue;
    @NonNull
    private BigDecimal fulfillmentSecurityRetentionCumulativeValue;

    @NonNull
    private String invoiceName;
    @NonNull
    private String internalNumber;
    @NonNull
    private String invoiceNumber;
    @NonNull
    private String referenceInvoiceNumber;
    /**
     * No annotation, so the setter accepts null here, as for the other unannotated fields.
     */
    private Integer internalPartialNumber;
    private Integer cumulativeNumber;
    @NonNull
    private String contactPerson;
    @NonNull
    private String customerNumber;
    @NonNull
    private String orderDescription;
    @NonNull
    private Integer financeTimeForPayment;
    @Nullable
    private Integer financeCashDiscountTime1;
    @NonNull
    private BigDecimal financeCashDiscount1;
    @Nullable
    private Integer financeCashDiscountTime2;
    @NonNull
    private BigDecimal financeCashDiscount2;
    private Long printedByUserId;
    private String printedByUserFullName;
    private Long primaryResponsibleUserId;
    private String primaryResponsibleUserFullName;
    private Long assignedSquadId;
    private String assignedSquadFullName;
    @NonNull
    private String costCenter;

    @NonNull
    private EInvoiceType invoiceType;
    @NonNull
    private String invoiceTypeComment;
    @NonNull
    private EInvoiceType referenceInvoiceType;
    @Nullable
    private LocalDate invoiceDate;
    @Nullable
    private LocalDate accountingDate;
    @NonNull
    private String orderNumber;
    @Nullable
    private LocalDate orderDate;
    @NonNull
    private String voucherNumber;
    @NonNull
    private String creditVoucherNumber;
    @NonNull
    private String constructionSite;
    @Nullable
    private LocalDate projectExecutionStartDate;
    @Nullable
    private LocalDate projectExecutionEndDate;
    @NonNull
    private String additionalInfoHeader1;
    @NonNull
    private String additionalInfoDetail1;
    @NonNull
    private String additionalInfoHeader2;
    @NonNull
    private String additionalInfoDetail2;
    @NonNull
    private String additionalInfoHeader3;
    @NonNull
    private String additionalInfoDetail3;
    @NonNull
    private String attachments;
    @NonNull
    private String additionalAttachments;
    @NonNull
    private String footerText;

    @NonNull
    private CompanyPrintInfo senderPrintInfo;
    @NonNull
    private CompanyPrintInfo recipientPrintInfo;
    @NonNull
    private CompanyPrintInfo recipientRefPrintInfo;
    /**
     * The generated setter stores the given Iterable reference as is, so later changes the caller
     * makes to that collection show through the getter.
     */
    @NonNull
    private Iterable<String> measurementNumbers;
    @NonNull
    private InvoiceMetaData primaryInvoiceData;
    @NonNull
    private Iterable<InvoiceMetaData> secondaryInvoicesData;
    @NonNull
    private Iterable<InvoiceMetaData> closingInvoiceData;

    @NonNull
    private Iterable<InvoicePositionPrintGroup> positionPrintGroups;

    // various print options
    private boolean optionPrint13bParagraph;
    private boolean optionPrintSubcontractorParagraph;
    private boolean optionPrintStromnetzParagraph;
    private boolean optionCumulativePrint;
    private boolean optionMeasurementPrint;
    private boolean optionMeasurementCumulativePrint;
    private boolean optionAddendumPositionWording;

    @NonNull
    private Iterable<InvoiceAddendumDiscountMetaData> addendumDiscountsMetaData;

    @NonNull
    private Iterable<InvoiceSupplementMetaData> invoiceSupplementsMetaData;

    /**
     * Unlike the other Iterable fields this one has no null check, so it may stay or be set null;
     * it holds easytable Table objects.
     */
    private Iterable<Table> additionalTables;
}

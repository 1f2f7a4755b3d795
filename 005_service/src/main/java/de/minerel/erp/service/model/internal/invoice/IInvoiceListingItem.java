/*
 * Holds one row of an invoice listing as a flat, mutable bean, with Lombok's @Data generating the
 * getters, setters, equals, hashCode and toString. Related records appear denormalised, as an id
 * next to a copied number, type or full name, so a listing can show them without loading the
 * referenced entity. Two child lists carry nested listing items for addendum discounts and
 * supplements. No field has a default, so any value left unset stays null.
 */
package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.service.model.jpa.EntityState;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

@Data
public class IInvoiceListingItem {

    /**
     * A wrapper type rather than long, so an item not yet tied to a stored row can carry null
     * here.
     */
    private Long id;

    private EntityState entityState;

    private LocalDateTime createdOn;

    private String createdBy;

    private LocalDateTime updatedOn;

    private String updatedBy;

    private String invoiceState;

    private LocalDateTime invoiceStateSince;

    private String invoiceType;

    private String invoiceTypeComment;

    private String invoiceSource;

    private Long stageId;

    private Long quotationId;

    private String quotationNumber;

    private String qentityNumber;

    private String alias;

    private Integer stageVersion;

    private Long projectId;

    private String projectName;

    private String projectReferenceId;

    private String projectCostBearer;

    private String invoiceNumber;

    private Integer internalPartialNumber;

    private Integer cumulativeNumber;

    private LocalDate invoiceDate;

    private LocalDate postingDate;

    private LocalDate orderDate;

    private LocalDate projectExecutionStartDate;

    private LocalDate projectExecutionEndDate;

    private LocalDate cancellationDate;

    private LocalDate cancellationPeriod;

    private String contactPerson;

    private String orderDescription;

    private String orderNumber;

    private String constructionSite;

    private String costCenter;

    private String paymentConditions;

    private String voucherNumber;

    private String creditVoucherNumber;

    /**
     * The following address fields repeat field for field as a second block with an invoiceRef
     * prefix, and the two blocks are set independently.
     */
    private Long invoiceAddressId;

    private String invoiceName;

    private String invoiceAddressSuffix;

    private String invoicePoBox;

    private String invoiceStreet;

    private String invoiceStreetNo;

    private String invoiceZip;

    private String invoiceCity;

    private String invoiceCountry;

    private String invoiceEmail;

    private String invoicePortal;

    private String invoiceRemarks;

    private Long invoiceRefAddressId;

    private String invoiceRefName;

    private String invoiceRefAddressSuffix;

    private String invoiceRefPoBox;

    private String invoiceRefStreet;

    private String invoiceRefStreetNo;

    private String invoiceRefZip;

    private String invoiceRefCity;

    private String invoiceRefCountry;

    private String invoiceRefEmail;

    private String invoiceRefPortal;

    private String invoiceRefRemarks;

    /**
     * Header and detail fields come in three numbered pairs, so pair n is read from
     * additionalInfoHeaderN and additionalInfoDetailN.
     */
    private String additionalInfoHeader1;

    private String additionalInfoDetail1;

    private String additionalInfoHeader2;

    private String additionalInfoDetail2;

    private String additionalInfoHeader3;

    private String additionalInfoDetail3;

    private String attachments;

    private String additionalAttachments;

    private String footerText;

    private String financeCompanyNumber;

    private String financeAccountingText;

    private Integer financeTimeForPayment;

    /**
     * Each cash discount is a time and a rate in separate fields, so time 1 goes with
     * financeCashDiscount1 and time 2 with financeCashDiscount2.
     */
    private Integer financeCashDiscountTime1;

    private BigDecimal financeCashDiscount1;

    private Integer financeCashDiscountTime2;

    private BigDecimal financeCashDiscount2;

    private String financeDebtorAccountNumber;

    private String financeRoutingReferenceId;

    private Long financeTaxKeyId;

    private String financeTaxKeyValue;

    private String financeAccount;

    /**
     * BigDecimal equals also compares scale, so 2.0 and 2.00 are unequal, and two items that
     * differ only in scale are unequal under the generated equals. Compare single amounts with
     * compareTo.
     */
    private BigDecimal vatPercent;

    private BigDecimal vatValue;

    /**
     * Boolean allows three states: true, false, and null when unset. Unboxing a null flag in a
     * condition throws NullPointerException.
     */
    private Boolean flagSecurityRetention;

    private BigDecimal subtotalWithoutDiscountValueNet;

    private BigDecimal subtotalWithDiscountValueNet;

    private BigDecimal totalDiscountValueNet;

    private BigDecimal totalValueNet;

    private BigDecimal totalValueGross;

    private BigDecimal invoiceDueValueGross;

    private BigDecimal warrantySecurityRetentionPercent;

    private BigDecimal warrantySecurityRetentionValue;

    private BigDecimal fulfillmentSecurityRetentionPercent;

    private BigDecimal fulfillmentSecurityRetentionValue;

    private BigDecimal fulfillmentSecurityRetentionCumulativeValue;

    private BigDecimal internalWageOverall;

    private BigDecimal squadWageOverall;

    private BigDecimal companyWageOverall;

    private BigDecimal materialPurchasePriceOverall;

    private BigDecimal materialSellingPriceOverall;

    private BigDecimal externalServicePurchasePriceOverall;

    private BigDecimal externalServiceSellingPriceOverall;

    private BigDecimal generalDiscount;

    private BigDecimal otherDiscount;

    private BigDecimal expectPDFValueOverallNet;

    private BigDecimal expectPDFVAT;

    private BigDecimal expectPDFValueOverallVAT;

    private BigDecimal expectPDFValueOverallGross;

    private String importErrors;

    private String importFileName;

    private Boolean flagClosed;

    private LocalDateTime closedOn;

    /**
     * Each related record from here on is stored as an id plus a copied number, type or full name,
     * and this class does not refresh the copy when the referenced record changes.
     */
    private Long closedByInvoiceId;

    private String closedByInvoiceNumber;

    private Long closedByUserId;

    private String closedByUserFullName;

    private Long referenceInvoiceId;

    private String referenceInvoiceType;

    private String referenceInvoiceNumber;

    private String cancellationRemarks;

    private String cancellationDebitNote;

    private Boolean optionPrint13bParagraph;

    private Boolean optionPrintSubcontractorParagraph;

    private Boolean optionPrintStromnetzParagraph;

    private Boolean optionCumulativePrint;

    private Boolean optionMeasurementPrint;

    private Boolean optionMeasurementCumulativePrint;

    private Long primaryResponsibleUserId;

    private String primaryResponsibleUserFullName;

    private Long assignedSquadId;

    private String assignedSquadFullName;

    private Long printedByUserId;

    private String printedByUserFullName;

    private LocalDateTime printedOn;

    private Long accountedByUserId;

    private String accountedByUserFullName;

    private Long er2ExportedByUserId;

    private String er2ExportedByUserFullName;

    private LocalDateTime er2ExportedOn;

    private String measurementNumbers;

    /**
     * Both lists start as null, not empty, so callers must check for null before iterating.
     */
    private List<IInvoiceAddendumDiscountListingItem> invoiceAddendumDiscounts;

    private List<IInvoiceSupplementListingItem> invoiceSupplements;

}

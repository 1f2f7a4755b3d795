/*
 * Holds one invoice's data as a flat, mutable bean that implements IndexEntry. Lombok's @Data
 * generates a getter and a setter for every field, plus equals, hashCode and toString over all of
 * them. Callers fill the entry one setter at a time. No field has an initializer, so a new
 * instance holds null everywhere except er2Downloaded, which starts as false. Each related record
 * appears as its id beside text fields such as number, alias or full name, so both forms are
 * stored here and must be set separately.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.internal.invoice.IInvoiceAddendumDiscountListingItem;
import de.minerel.erp.service.model.internal.invoice.IInvoiceSupplementListingItem;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * No field is final, so the constructor Lombok generates takes no arguments. The generated equals
 * and hashCode cover every field, including the two lists of listing items. An entry's hash
 * therefore changes whenever a field or a list's contents change, and an entry mutated while it is
 * a key in a HashMap or HashSet can no longer be found. toString prints every field, list contents
 * included, so its output grows with the lists.
 */
@Data
public class InvoiceIndexEntry implements IndexEntry
{

    /**
     * All id fields use Long, not long, so an unset id is null rather than 0. Unboxing an unset id
     * into a primitive, for example long x = entry.getId(), throws a NullPointerException.
     */
    private Long                                                id;
    /**
     * The entry type is an enum reference with no default value. It stays null until a caller sets
     * it, and equals compares it by identity of the enum constant.
     */
    private EIndexEntryType                                     indexEntryType;
    private LocalDateTime                                       createdOn;
    private String                                              createdBy;
    private LocalDateTime                                       updatedOn;
    private String                                              updatedBy;
    private EntityState                                         entityState;
    private EInvoiceState                                       invoiceState;
    private EInvoiceType                                        invoiceType;
    /**
     * Lombok names the getter for a Boolean wrapper getCalculatedCancelledOnInvoiceDate, with a
     * get prefix rather than is. The value has three states: null, true and false. A condition
     * such as if (entry.getCalculatedCancelledOnInvoiceDate()) throws a NullPointerException when
     * the field was never set.
     */
    private Boolean                                             calculatedCancelledOnInvoiceDate;
    /**
     * The stage is stored three times: its id plus two text columns. Setting stageId does not fill
     * stageNumber or stageAlias, so the code that builds the entry must keep the three consistent.
     * The same applies to the entity, project and address groups below.
     */
    private Long                                                stageId;
    private String                                              stageNumber;
    private String                                              stageAlias;
    private Long                                                entityId;
    private String                                              entityNumber;
    private String                                              entityAlias;
    private String                                              quotationNumber;
    private String                                              invoiceNumber;
    private String                                              costCenter;
    private String                                              contactPerson;
    private String                                              orderNumber;
    private String                                              voucherNumber;
    private String                                              creditVoucherNumber;
    private String                                              constructionSite;
    private String                                              orderDescription;
    private String                                              invoiceName;
    private String                                              invoiceAddressName;
    private String                                              invoiceAddressStreet;
    private String                                              invoiceAddressSuffix;
    private String                                              invoiceRefAddressName;
    private String                                              invoiceRefAddressStreet;
    private String                                              invoiceRefAddressSuffix;
    private String                                              importFileName;
    private String                                              financeDebtorAccountNumber;
    /**
     * Lombok builds the accessor names from the field name exactly as written, giving
     * getPrimaryResponsibleFulLName and setPrimaryResponsibleFulLName. Renaming the field renames
     * both accessors, and any code or property-based mapping that uses the current spelling would
     * stop matching.
     */
    private String                                              primaryResponsibleFulLName;
    private Integer                                             internalPartialNumber;
    private Integer                                             cumulativeNumber;
    private String                                              invoiceSource;
    private String                                              invoiceTypeComment;
    /**
     * These fields are LocalDate, holding a calendar date with no time and no zone, while
     * invoiceStateSince, closedOn, printedOn and er2ExportedOn are LocalDateTime. None of them
     * carries an offset, so the entry records no time zone.
     */
    private LocalDate                                           invoiceDate;
    private LocalDate                                           postingDate;
    private LocalDateTime                                       invoiceStateSince;
    private LocalDate                                           orderDate;
    private LocalDate                                           projectExecutionStartDate;
    private LocalDate                                           projectExecutionEndDate;
    private LocalDate                                           cancellationDate;
    /**
     * cancellationPeriod is typed as a LocalDate like the other dates here, so it holds a single
     * day, not a duration.
     */
    private LocalDate                                           cancellationPeriod;
    private Integer                                             stageVersion;
    private Long                                                projectId;
    private String                                              projectName;
    private String                                              projectReferenceId;
    private String                                              projectCostBearer;
    private Long                                                invoiceAddressId;
    private String                                              invoicePoBox;
    private String                                              invoiceStreet;
    private String                                              invoiceStreetNo;
    private String                                              invoiceZip;
    private String                                              invoiceCity;
    private String                                              invoiceCountry;
    private String                                              invoiceEmail;
    private String                                              invoicePortal;
    private String                                              invoiceRemarks;
    private Long                                                invoiceRefAddressId;
    private String                                              invoiceRefName;
    private String                                              invoiceRefPoBox;
    private String                                              invoiceRefStreet;
    private String                                              invoiceRefStreetNo;
    private String                                              invoiceRefZip;
    private String                                              invoiceRefCity;
    private String                                              invoiceRefCountry;
    private String                                              invoiceRefEmail;
    private String                                              invoiceRefPortal;
    private String                                              invoiceRefRemarks;
    private String                                              additionalInfoHeader1;
    private String                                              additionalInfoDetail1;
    private String                                              additionalInfoHeader2;
    private String                                              additionalInfoDetail2;
    private String                                              additionalInfoHeader3;
    private String                                              additionalInfoDetail3;
    private String                                              attachments;
    private String                                              additionalAttachments;
    private String                                              footerText;
    private String                                              importErrors;
    private String                                              paymentConditions;
    private String                                              financeCompanyNumber;
    private String                                              financeAccountingText;
    /**
     * Day counts are Integer and may be null; the rates and values beside them are BigDecimal.
     * Because BigDecimal.equals also compares scale, two entries whose financeCashDiscount1 values
     * are 2.0 and 2.00 count as unequal under the generated equals, and may produce different hash
     * codes.
     */
    private Integer                                             financeTimeForPayment;
    private Integer                                             financeCashDiscountTime1;
    private BigDecimal                                          financeCashDiscount1;
    private Integer                                             financeCashDiscountTime2;
    private BigDecimal                                          financeCashDiscount2;
    private String                                              financeRoutingReferenceId;
    private Long                                                financeTaxKeyId;
    private String                                              financeTaxKeyValue;
    private String                                              financeAccount;
    /**
     * The class computes nothing. vatValue, totalValueNet and totalValueGross hold whatever the
     * caller set, and nothing here checks that net plus VAT equals gross. For example, 100.00 net
     * with 19.00 VAT stays stored as given even if the gross field says otherwise.
     */
    private BigDecimal                                          vatPercent;
    private BigDecimal                                          vatValue;
    private Boolean                                             flagSecurityRetention;
    private BigDecimal                                          subtotalWithoutDiscountValueNet;
    private BigDecimal                                          subtotalWithDiscountValueNet;
    private BigDecimal                                          totalDiscountValueNet;
    private BigDecimal                                          totalValueNet;
    private BigDecimal                                          totalValueGross;
    private BigDecimal                                          invoiceDueValueGross;
    private BigDecimal                                          warrantySecurityRetentionPercent;
    private BigDecimal                                          warrantySecurityRetentionValue;
    private BigDecimal                                          fulfillmentSecurityRetentionPercent;
    private BigDecimal                                          fulfillmentSecurityRetentionValue;
    private BigDecimal                                          fulfillmentSecurityRetentionCumulativeValue;
    private BigDecimal                                          internalWageOverall;
    private BigDecimal                                          squadWageOverall;
    private BigDecimal                                          companyWageOverall;
    private BigDecimal                                          materialPurchasePriceOverall;
    private BigDecimal                                          materialSellingPriceOverall;
    private BigDecimal                                          externalServicePurchasePriceOverall;
    private BigDecimal                                          externalServiceSellingPriceOverall;
    private BigDecimal                                          generalDiscount;
    private BigDecimal                                          otherDiscount;
    /**
     * The four expectPDF amounts are independent fields beside the totals above. No rule in this
     * class links them to each other or to totalValueNet and totalValueGross.
     */
    private BigDecimal                                          expectPDFValueOverallNet;
    private BigDecimal                                          expectPDFVAT;
    private BigDecimal                                          expectPDFValueOverallVAT;
    private BigDecimal                                          expectPDFValueOverallGross;
    /**
     * flagClosed and the closedBy fields are set independently. A true flag does not require
     * closedOn or any closedBy id to be present, so readers must handle null in each one.
     */
    private Boolean                                             flagClosed;
    private LocalDateTime                                       closedOn;
    private Long                                                closedByInvoiceId;
    private String                                              closedByInvoiceNumber;
    private Long                                                closedByUserId;
    private String                                              closedByUserFullName;
    private Long                                                referenceInvoiceId;
    private String                                              referenceInvoiceType;
    private String                                              referenceInvoiceNumber;
    private String                                              cancellationRemarks;
    private String                                              cancellationDebitNote;
    /**
     * Each print option is a Boolean wrapper with the same three-state behaviour as
     * calculatedCancelledOnInvoiceDate. A null value must be handled before it is treated as a yes
     * or no answer.
     */
    private Boolean                                             optionPrint13bParagraph;
    private Boolean                                             optionPrintSubcontractorParagraph;
    private Boolean                                             optionPrintStromnetzParagraph;
    private Boolean                                             optionCumulativePrint;
    private Boolean                                             optionMeasurementPrint;
    private Boolean                                             optionMeasurementCumulativePrint;
    private Long                                                primaryResponsibleUserId;
    private Long                                                assignedSquadId;
    private String                                              assignedSquadFullName;
    private Long                                                printedByUserId;
    private String                                              printedByUserFullName;
    private LocalDateTime                                       printedOn;
    private Long                                                accountedByUserId;
    private String                                              accountedByUserFullName;
    private Long                                                er2ExportedByUserId;
    private String                                              er2ExportedByUserFullName;
    private LocalDateTime                                       er2ExportedOn;
    /**
     * This is the only primitive flag. Lombok names its getter isEr2Downloaded, it cannot be null,
     * and it defaults to false. That differs from the Boolean option fields, which use a get
     * prefix and start as null.
     */
    private boolean                                             er2Downloaded;
    /**
     * The joined-string form and the list form of the measurement numbers are separate fields, and
     * so are the two forms of the other invoice numbers. Setting one leaves the other unchanged,
     * so the code that fills the entry must write both if both are read.
     */
    private String                                              measurementNumbersString;
    private List<String>                                        measurementNumbers;
    private String                                              otherInvoiceNumbersString;
    private List<String>                                        otherInvoiceNumbers;
    /**
     * The setter keeps the list reference it is given, and the getter returns that same reference
     * without copying it. Items added or removed later through either reference show up in this
     * entry and change its hashCode and its toString output.
     */
    private List<IInvoiceAddendumDiscountListingItem>           invoiceAddendumDiscounts;
    private List<IInvoiceSupplementListingItem>                 invoiceSupplements;


}

/*
 * Maps one row of table INVOICE to a JPA entity. The row holds invoice numbering and state,
 * billing and reference address fields, finance settings, stored totals, import, export and print
 * tracking, and print options. Lombok generates the no-arg constructor JPA needs, private field
 * access, getters, setters and a toString that skips every association. Each child collection is
 * owned by an `invoice` attribute on the child side and cascades every entity operation from here.
 * Invoices closed by this one point back through closedByInvoice. Identity rests on the sequence
 * id, and equals and hashCode are written to work before and after the entity is persisted.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.Hibernate;

@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "Invoice")
@Table(name = "INVOICE")
public class Invoice extends EntityBase {

    /**
     * Each insert takes the next value from INVOICE_SEQ. With allocationSize 1, Hibernate asks the
     * sequence once per new row, so if the sequence returns 41, this invoice gets id 41 and the
     * next one gets 42. The allocation size must match the sequence's increment in the database.
     * Property access lets Hibernate read the id through getId(), which a lazy proxy can answer
     * without loading its row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_SEQ")
    @SequenceGenerator(sequenceName = "INVOICE_SEQ", allocationSize = 1, name = "INVOICE_SEQ")
    @Access(AccessType.PROPERTY)
    Long id;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "reference_id", length = 50)
    String referenceId;

    /**
     * EnumType.STRING stores the constant's name. Reordering EInvoiceSource constants is harmless,
     * but renaming one leaves stored rows that no longer load.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "invoice_source", length = 50)
    EInvoiceSource invoiceSource;

    /**
     * Stored by constant name like the other enum columns, so a renamed ESearchIndexState constant
     * breaks existing rows.
     */
    @Column(name = "search_index_state", length = 50)
    @Enumerated(EnumType.STRING)
    ESearchIndexState searchIndexState;

    /**
     * The column name differs from the field name. JPQL queries must use invoiceStateSince, while
     * native SQL must use invoice_state_on.
     */
    @Column(name = "invoice_state_on")
    LocalDateTime invoiceStateSince;

    /**
     * Stored by name, so renaming an EInvoiceState constant breaks existing rows. Nothing in the
     * entity updates invoiceStateSince when this value changes.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "invoice_state", length = 50)
    EInvoiceState invoiceState;

    @ToString.Exclude
    @JoinColumn(name = "quotation_id")
    @ManyToOne(optional = true, cascade = {})
    Quotation quotation;

    /**
     * unique = true puts a unique constraint on the column. A second invoice with the same number
     * fails when the insert is flushed, not when the setter is called.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_number", length = 50, unique = true)
    String invoiceNumber;

    @Column(name = "sequential_number")
    Integer sequentialNumber;

    @Column(name = "internal_partial_number")
    /**
     * This field contains the total number of all invoices, including all partial,
     * partial final and final invoices that was created prior to this invoice and into the number
     * of this invoice.
     * E.g. 1, 2, 3, 4, ...
     *
     * The invoice number of this invoice mus be unique.
     */
    Integer internalPartialNumber;

    @Column(name = "internal_partial_final_number")
    /**
     * This field contains the total number of all PARTIAL FINAL invoices that was created
     * in the @{{@link Invoice#closedInvoices}}
     * E.g. 1, 2, 3, 4, ...
     */
    Integer internalPartialFinalNumber;

    /**
     * The field is still mapped, so cumulative_number keeps being read and written. forRemoval
     * makes every use in code emit a removal warning.
     */
    @Deprecated(forRemoval = true)
    @Column(name = "cumulative_number")
    /**
     * This field contains the internal cumulative invoice number. This number will be
     * the number that this invoice number has inside the quotation. Or a new number if the invoice has no quotation.
     * Sequential numbers will not be considered. Technically, it will be:
     * Number of all linked invoices that are NOT cancelled (credit note or debit note).
     * e.g. 1, 2, 2 (credit note), 3, 3 (debit note).
     */
    private Integer cumulativeNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "payment_conditions", length = 250)
    String paymentConditions;

    /**
     * The user is not cascaded and loads eagerly by default, as with accountedByUser and
     * assignedSquad below.
     */
    @ToString.Exclude
    @JoinColumn(name = "primary_responsible_user_id")
    @ManyToOne(optional = true, cascade = {})
    User primaryResponsibleUser;

    @ToString.Exclude
    @JoinColumn(name = "accounted_by_user_id")
    @ManyToOne(optional = true, cascade = {})
    User accountedByUser;

    /**
     * Leaving optional out gives its default of true, so this join column may be null just like
     * the two user links above.
     */
    @ToString.Exclude
    @JoinColumn(name = "assigned_squad_id")
    @ManyToOne(cascade = {})
    User assignedSquad;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "cost_center", length = 15)
    String costCenter;

    //BG-3
    @Enumerated(EnumType.STRING)
    @Column(name = "invoice_type", length = 50)
    EInvoiceType invoiceType;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_type_comment", length = 250)
    String invoiceTypeComment;

    /**
     * LocalDate keeps only the calendar day, with no time or zone. This applies to all date
     * columns of this entity.
     */
    @Column(name = "invoice_date")
    LocalDate invoiceDate;

    @Column(name = "posting_date")
    LocalDate postingDate;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "contact_person", length = 100)
    String contactPerson;

    @Column(name = "order_date")
    LocalDate orderDate;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "order_description", length = 250)
    String orderDescription;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "order_number", length = 30)
    String orderNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "voucher_number", length = 50)
    String voucherNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "credit_voucher_number", length = 50)
    String creditVoucherNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "construction_site", length = 250)
    String constructionSite;

    @Column(name = "project_execution_start_date")
    LocalDate projectExecutionStartDate;

    @Column(name = "project_execution_end_date")
    LocalDate projectExecutionEndDate;

    //BG-4
    @ToString.Exclude
    @JoinColumn(name = "invoice_address_id")
    @ManyToOne(optional = true, cascade = {})
    Address invoiceAddress;

    //BG-4, BT-28, BT-30
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_name", length = 250)
    String invoiceName;

    /**
     * Nullable like every address text here. The entity checks no field for presence or format.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_address_suffix", length = 250)
    String invoiceAddressSuffix;

    //BT-163
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_po_box", length = 250)
    String invoicePoBox;

    //BT-35
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_street", length = 50)
    String invoiceStreet;

    //BT-35
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_street_no", length = 10)
    String invoiceStreetNo;

    //BT-38
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_zip", length = 50)
    String invoiceZip;

    //BT-37
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_city", length = 50)
    String invoiceCity;

    /**
     * The country is free text of at most 50 characters; the entity applies no code list.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_country", length = 50)
    String invoiceCountry;

    //BT-44
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_email", length = 250)
    String invoiceEmail;

    /**
     * At 1000 characters this is one of the widest text columns, matching invoiceRefPortal.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_portal", length = 1000)
    String invoicePortal;

    /**
     * Free-text remarks for the billing address, stored independently of invoiceRefRemarks.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_remarks", length = 250)
    String invoiceRemarks;

    //BT-43
    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_phone", length = 250)
    String electronicInvoicePhone;

    //BT-43
    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_email", length = 250)
    String electronicInvoiceEmail;

    /**
     * The contact person's first and last name, phone and email are four separate nullable
     * columns. The entity never combines or validates them.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_contact_person_first_name", length = 250)
    String electronicInvoiceContactPersonFirstName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_contact_person_last_name", length = 250)
    String electronicInvoiceContactPersonLastName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_contact_person_phone", length = 250)
    String electronicInvoiceContactPersonPhone;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "electronic_invoice_contact_person_email", length = 250)
    String electronicInvoiceContactPersonEmail;

    /**
     * As with invoiceAddress, the invoiceRef* strings below are separate columns. They are not
     * derived from this Address link.
     */
    @ToString.Exclude
    @JoinColumn(name = "invoice_ref_address_id")
    @ManyToOne(optional = true, cascade = {})
    Address invoiceRefAddress;

    //BG-11, BT-26, BT-27
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_name", length = 250)
    String invoiceRefName;

    /**
     * Together the invoiceRef* fields mirror the billing address set one for one, each with the
     * same column width.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_address_suffix", length = 250)
    String invoiceRefAddressSuffix;

    //BT-163
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_po_box", length = 250)
    String invoiceRefPoBox;

    //BT-35
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_street", length = 50)
    String invoiceRefStreet;

    //BT-35
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_street_no", length = 10)
    String invoiceRefStreetNo;

    //BT-38
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_zip", length = 50)
    String invoiceRefZip;

    //BT-52
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_city", length = 50)
    /**
     * Alternative Postfach oder Objektanschrift
     */
    String invoiceRefCity;

    /**
     * Free text of at most 50 characters, like invoiceCountry.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_country", length = 50)
    String invoiceRefCountry;

    //BT-49
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_email", length = 250)
    String invoiceRefEmail;

    /**
     * Matches invoicePortal in width and meaning for the reference address.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_portal", length = 1000)
    String invoiceRefPortal;

    /**
     * Remarks for the reference address, stored apart from invoiceRemarks.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "invoice_ref_remarks", length = 250)
    String invoiceRefRemarks;


    //BG-1
    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_header_1", length = 50)
    String additionalInfoHeader1;

    /**
     * Each detail goes with the header of the same number (1 to 3). The entity does not check that
     * a detail has a header.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_detail_1", length = 1000)
    String additionalInfoDetail1;

    //BG-1
    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_header_2", length = 50)
    String additionalInfoHeader2;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_detail_2", length = 1000)
    String additionalInfoDetail2;

    //BG-1
    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_header_3", length = 50)
    String additionalInfoHeader3;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_info_detail_3", length = 1000)
    String additionalInfoDetail3;

    /**
     * These are plain text columns, separate from the invoiceAttachments entity collection further
     * down. Updating one does not touch the other.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "attachments", length = 250)
    String attachments;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "additional_attachments", length = 250)
    String additionalAttachments;

    /**
     * The footer text is stored as given, up to 1000 characters.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "footer_text", length = 1000)
    String footerText;

    @Column(name = "finance_company_number", length = 10)
    String financeCompanyNumber;

    @Column(name = "finance_accounting_text", length = 30)
    String financeAccountingText;

    @Column(name = "finance_time_for_payment")
    Integer financeTimeForPayment;

    /**
     * The two cash-discount tiers pair a time with an amount by number: time 1 with discount 1,
     * time 2 with discount 2.
     */
    @Column(name = "finance_cash_discount_time_1")
    Integer financeCashDiscountTime1;

    @Column(name = "finance_cash_discount_1")
    BigDecimal financeCashDiscount1;

    @Column(name = "finance_cash_discount_time_2")
    Integer financeCashDiscountTime2;

    @Column(name = "finance_cash_discount_2")
    BigDecimal financeCashDiscount2;

    /**
     * At most 12 characters, the same width as financeAccount.
     */
    @Column(name = "finance_debtor_account_number", length = 12)
    String financeDebtorAccountNumber;

    //XRechnung; KOSIT; BT-118-0
    @Column(name = "finance_tax_key")
    String financeTaxKeyValue;

    /**
     * Same 12-character width as the debtor account number.
     */
    @Column(name = "finance_account", length = 12)
    String financeAccount;

    /**
     * Routing reference of up to 100 characters, stored without conversion.
     */
    @Column(name = "finance_routing_reference_id", length = 100)
    String financeRoutingReferenceId;

    /**
     * The entity computes none of these amounts. Whatever sets them must keep net, discount, VAT
     * and gross in agreement. No precision or scale is declared here.
     */
    @Column(name = "subtotal_wo_discount_value_net")
    BigDecimal subtotalWithoutDiscountValueNet;

    @Column(name = "subtotal_w_discount_value_net")
    BigDecimal subtotalWithDiscountValueNet;

    @Column(name = "total_discount_value_net")
    BigDecimal totalDiscountValueNet;

    @Column(name = "total_value_net")
    BigDecimal totalValueNet;

    /**
     * Gross is stored independently of totalValueNet and vatValue. Changing one does not recompute
     * the others.
     */
    @Column(name = "total_value_gross")
    BigDecimal totalValueGross;

    @Column(name = "vat_percent")
    BigDecimal vatPercent;

    @Column(name = "vat_value")
    BigDecimal vatValue;

    /**
     * Stored separately from totalValueGross; the entity does not derive one from the other.
     */
    @Column(name = "invoice_due_value_gross")
    BigDecimal invoiceDueValueGross;

    /**
     * The Boolean wrapper allows null, which is not the same as false. Reading it safely needs
     * Boolean.TRUE.equals(...) rather than unboxing, which throws on null. This holds for every
     * Boolean flag and option in this class.
     */
    @Column(name = "flag_security_retention")
    Boolean flagSecurityRetention;

    /**
     * Each retention type stores a percent and a value. Neither is computed from the other here.
     */
    @Column(name = "warranty_sec_ret_percent")
    BigDecimal warrantySecurityRetentionPercent;

    @Column(name = "warranty_sec_ret_value")
    BigDecimal warrantySecurityRetentionValue;

    @Column(name = "fulfillment_sec_ret_percent")
    BigDecimal fulfillmentSecurityRetentionPercent;

    @Column(name = "fulfillment_sec_ret_value")
    BigDecimal fulfillmentSecurityRetentionValue;

    /**
     * The cumulative fulfillment retention is a stored figure alongside the per-invoice value, not
     * a sum the entity forms.
     */
    @Column(name = "fulfillment_sec_ret_cumu_value")
    BigDecimal fulfillmentSecurityRetentionCumulativeValue;

    /**
     * The overall wage, material and external-service figures are plain stored columns without
     * scale constraints.
     */
    @Column(name = "internal_wage_overall")
    BigDecimal internalWageOverall;

    @Column(name = "squad_wage_overall")
    BigDecimal squadWageOverall;

    @Column(name = "company_wage_overall")
    BigDecimal companyWageOverall;

    @Column(name = "mat_purchase_price_overall")
    BigDecimal materialPurchasePriceOverall;

    @Column(name = "mat_selling_price_overall")
    BigDecimal materialSellingPriceOverall;

    @Column(name = "es_purchase_price_overall")
    BigDecimal externalServicePurchasePriceOverall;

    @Column(name = "es_selling_price_overall")
    BigDecimal externalServiceSellingPriceOverall;

    /**
     * Both discount columns hold whatever the caller sets; no range is enforced.
     */
    @Column(name = "general_discount")
    BigDecimal generalDiscount;

    @Column(name = "other_discount")
    BigDecimal otherDiscount;

    /**
     * The expected PDF figures are stored alongside the computed totals above. The entity does not
     * compare the two sets.
     */
    @Column(name = "expect_pdf_value_overall_net")
    BigDecimal expectedPDFValueOverallNet;

    @Column(name = "expect_pdf_vat")
    BigDecimal expectedPDFVAT;

    @Column(name = "expect_pdf_value_overall_vat")
    BigDecimal expectedPDFValueOverallVAT;

    @Column(name = "expect_pdf_value_overall_gross")
    BigDecimal expectedPDFValueOverallGross;

    @Column(name = "expect_pdf_cost_center")
    String expectedPDFCostCenter;

    /**
     * This is an entity link through finance_tax_key_id, separate from financeTaxKeyValue, which
     * maps finance_tax_key. Setting one never updates the other. It is fetched eagerly and is not
     * cascaded.
     */
    @ToString.Exclude
    @JoinColumn(name = "finance_tax_key_id")
    @ManyToOne(fetch = FetchType.EAGER)
    TaxKey financeTaxKey;

    /**
     * The cancellation fields have no converter and no declared lengths.
     */
    @Column(name = "cancellation_remarks")
    String cancellationRemarks;

    @Column(name = "cancellation_debit_note")
    String cancellationDebitNote;

    @Column(name = "cancellation_date")
    LocalDate cancellationDate;

    /**
     * Cancellation date and period are both LocalDate values with no ordering rule in the entity.
     */
    @Column(name = "cancellation_period")
    LocalDate cancellationPeriod;

    /**
     * At 2000 characters this is the widest text column in the entity.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "import_errors", length = 2000)
    String importErrors;

    /**
     * Name of the import file, up to 250 characters, passed through NullStringConverter.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "import_file_name", length = 250)
    String importFileName;

    /**
     * The field name differs from the column calculated_measurement_numbers. JPQL uses
     * measurementNumbers, while native SQL uses the column name.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "calculated_measurement_numbers", length = 1000)
    String measurementNumbers;

    /**
     * This link is lazy. Calling a method on it after the session has closed throws
     * LazyInitializationException, unless it was fetched beforehand. The same applies to every
     * LAZY link below.
     */
    @ToString.Exclude
    @JoinColumn(name = "er2_export_user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    User er2ExportedBy;

    /**
     * Only the timestamp is stored. The entity does not require it to be set together with
     * er2ExportedBy.
     */
    @Column(name = "er2_exported_on")
    LocalDateTime er2ExportedOn;


    /**
     * Lazy, like the other audit user links, so it needs an open session to read.
     */
    @ToString.Exclude
    @JoinColumn(name = "printed_by_user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    User printedByUser;

    /**
     * Set independently of printedByUser; nothing here ties the two together.
     */
    @Column(name = "printed_on")
    LocalDateTime printedOn;

    /**
     * Stored by constant name, like the two other export states. The entity does not enforce any
     * link between the state and its timestamp or path.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "dms_export_state")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    EInvoiceExportState dmsExportState;

    @ToString.Exclude
    @JoinColumn(name = "dms_export_user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    User dmsExportedBy;

    @Column(name = "dms_exported_on")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    LocalDateTime dmsExportedOn;

    @Column(name = "dms_exported_to_path")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    String dmsExportedToPath;

    @Column(name = "dms_exported_value")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}.
     * Contains the invoice's overall gross value as it was exported to the dms.
     */
    BigDecimal dmsExportedValue;

    /**
     * The company-group export has its own state, timestamp and path. They are tracked
     * independently of the plain DMS export fields above.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "dms_comp_grp_export_state")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    EInvoiceExportState dmsCompanyGroupExportState;

    @Column(name = "dms_comp_grp_exported_on")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    LocalDateTime dmsCompanyGroupExportedOn;

    @Column(name = "dms_comp_grp_exported_to_path")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    String dmsCompanyGroupExportedToPath;

    /**
     * The file store export follows the same pattern of state, timestamp and path, each as its own
     * column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "file_store_export_state")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    EInvoiceExportState fileStoreExportState;

    @Column(name = "file_store_exported_on")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    LocalDateTime fileStoreExportedOn;

    @Column(name = "file_store_exported_to_path")
    /**
     * Only for invoices with source @{{@link EInvoiceSource#NEW_PHASE_0}}
     */
    String fileStoreExportedToPath;

    /**
     * flagClosed, closedOn, closedByInvoice and closedByUser are separate columns. The entity
     * leaves it to callers to set them together.
     */
    @Column(name = "flag_closed")
    Boolean flagClosed;

    @Column(name = "closed_on")
    LocalDateTime closedOn;

    /**
     * This is the owning side of closedInvoices, so only this field writes closed_by_invoice_id.
     * Adding an invoice to closedInvoices without setting this field stores no link. Because
     * closedInvoices cascades ALL, removing a closing invoice also removes every invoice it
     * closed.
     */
    @ToString.Exclude
    @JoinColumn(name = "closed_by_invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    Invoice closedByInvoice;

    @ToString.Exclude
    @JoinColumn(name = "closed_by_user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    User closedByUser;

    /**
     * A self-reference with no inverse collection in this class. Setting it writes
     * referenced_by_invoice_id and cascades nothing.
     */
    @ToString.Exclude
    @JoinColumn(name = "referenced_by_invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    Invoice referencedByInvoice;

    /**
     * The print options are nullable Booleans, so an unset option reads as null rather than false.
     */
    @Column(name = "option_print_13b")
    Boolean optionPrint13bParagraph;

    @Column(name = "option_print_subcontractor")
    Boolean optionPrintSubcontractorParagraph;

    @Column(name = "option_print_stromnetz")
    Boolean optionPrintStromnetzParagraph;

    @Column(name = "option_print_cumulative")
    Boolean optionCumulativePrint;

    @Column(name = "option_print_measurements")
    Boolean optionMeasurementPrint;

    @Column(name = "option_print_measurements_cumu")
    Boolean optionMeasurementCumulativePrint;

    @Column(name = "option_print_m_cumu_consid_rem")
    Boolean optionMeasurementCumulativePrintConsiderRemarks;

    /**
     * Nullable like the other options; callers must treat null explicitly.
     */
    @Column(name = "option_print_ignore_addendum")
    Boolean optionIgnoreAddendum;


    /**
     * Each child collection is mapped by the child's invoice field, which owns the foreign key.
     * Cascade ALL carries persist, merge and remove to the children. Without orphanRemoval, taking
     * a child out of the set does not delete its row.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "invoice", cascade = CascadeType.ALL)
    Set<InvoiceMeasurement> invoiceMeasurements;

    /**
     * Positions follow the same rules: owned by InvoicePosition.invoice, cascaded with ALL, and
     * not deleted when merely removed from the set.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "invoice", cascade = CascadeType.ALL)
    Set<InvoicePosition> invoicePositions;

    //Partial_Final invoices
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "closedByInvoice", cascade = CascadeType.ALL)
    Set<Invoice> closedInvoices;

    /**
     * Attachment entities are cascaded the same way and are unrelated to the attachments text
     * columns.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "invoice", cascade = CascadeType.ALL)
    Set<InvoiceAttachment> invoiceAttachments;

    /**
     * Addendum discounts share the owning-side and cascade rules of the other child sets.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "invoice", cascade = CascadeType.ALL)
    Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts;

    /**
     * Supplements are cascaded with ALL, and their foreign key is written from
     * InvoiceSupplement.invoice.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "invoice", cascade = CascadeType.ALL)
    Set<InvoiceSupplement> invoiceSupplements;

    /**
     * Two invoices are equal only if they have the same runtime entity class and the same non-null
     * id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps a lazy proxy to its entity class. A proxy and a loaded
        // instance of the same row can then compare equal.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
            return false;
        }
        // The id is read through getId(), because on a proxy the field itself is not populated but
        // the getter returns the id.
        final Invoice invoice = (Invoice) o;
        // With a null id, two distinct instances are never equal. For example, two new invoices
        // differ until persisted; after both are loaded with id 7, they are equal.
        return id != null && Objects.equals(id, invoice.getId());
    }

    /**
     * Returning the class hash keeps the value unchanged when persist assigns the id. An invoice
     * added to a HashSet while new can therefore still be found after saving. The cost is that all
     * invoices in one set share a single bucket.
     */
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

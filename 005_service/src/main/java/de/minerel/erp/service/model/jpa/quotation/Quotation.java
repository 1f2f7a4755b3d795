package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.TaxKey;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;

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

import lombok.Data;
import lombok.ToString;

import org.hibernate.Hibernate;

@SuppressWarnings(
{
        "OverlyCoupledClass",
        "OverlyCoupledMethod"
})
@Entity(name = "Quotation")
@Table(name = "QUOTATION")
@Data
@ToString(
        callSuper = true,
        onlyExplicitlyIncluded = true
)
public class Quotation
        extends
        EntityBase
{

    /**
     * The primary key
     */
    @Id
    @GeneratedValue(
            strategy   = GenerationType.SEQUENCE,
            generator  = "QUOTATION_SEQ"
    )
    @SequenceGenerator(
            name            = "QUOTATION_SEQ",
            sequenceName    = "QUOTATION_SEQ",
            allocationSize  = 1
    )
    @ToString.Include(name = "id")
    private Long id;

    /**
     * An external reference Id for integration scenarios
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "reference_id",
            length  = 50
    )
    @ToString.Include(name = "referenceId")
    private String referenceId;

    /**
     * Origin of the data record
     */
    @Column(
            name    = "origin",
            length  = 50
    )
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "origin")
    private EStageOrigin origin;

    /**
     * Search index state
     */
    @Column(
            name    = "search_index_state",
            length  = 50
    )
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "searchIndexState")
    private ESearchIndexState searchIndexState;

    /**
     * PSX Notify state
     */
    @Column(
            name    = "psx_notify_state",
            length  = 50
    )
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "psxNotifyState")
    private EPsxNotifyState psxNotifyState;


    /**
     * Quotation Name
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "quotation_name",
            length  = 5
    )
    @ToString.Include(name = "quotationName")
    private String quotationName;

    /**
     * Quotation Number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "quotation_number",
            length  = 25
    )
    @ToString.Include(name = "quotationNumber")
    private String quotationNumber;

    /**
     * Addendum number<br>
     */
    @Column(name = "addendum_number")
    @ToString.Include(name = "addendumNumber")
    private Long addendumNumber;

    /**
     * Q Number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "q_number",
            length  = 50
    )
    @ToString.Include(name = "qNumber")
    private String qNumber;

    /**
     * User defined quotation alias
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "alias",
            length  = 250
    )
    @ToString.Include(name = "alias")
    private String alias;

    /**
     * Flag to indication if {@link #alias} value has been changed and it should not be overwritten by customer-name
     * automation or alike
     */
    @Column(name = "alias_changed")
    @ToString.Include(name = "aliasChanged")
    private Boolean aliasChanged;


    /**
     * Aggregated base value from positions
     */
    @Column(name = "value_aggregated")
    @Deprecated
    @ToString.Include(name = "valueAggregated")
    private BigDecimal valueAggregated;

    /**
     * Aggregated material price from positions
     */
    @Column(name = "material_value_aggregated")
    @Deprecated
    @ToString.Include(name = "materialValueAggregated")
    private BigDecimal materialValueAggregated;

    /**
     * Aggregated wage value from positions
     */
    @Column(name = "wage_value_aggregated")
    @Deprecated
    @ToString.Include(name = "wageValueAggregated")
    private BigDecimal wageValueAggregated;

    /**
     * Order value
     */
    @Column(name = "order_value")
    @ToString.Include(name = "orderValue")
    private BigDecimal orderValue;

    /**
     * Order value with applied discount
     */
    @Column(name = "order_value_with_discount")
    @ToString.Include(name = "orderValueWithDiscount")
    private BigDecimal orderValueWithDiscount;

    // This is the estimated order value, kept in its own nullable column next to orderValue and
    // orderValueWithDiscount. Nothing in this class derives it from the other two.
    @Column(name = "order_value_estimate")
    @ToString.Include(name = "orderValueEstimate")
    private BigDecimal orderValueEstimate;

    /**
     * The allowed budget overdraft in percent for this stage
     */
    @Column(
        name    = "budget_allow_overdraft_percent"
    )
    @ToString.Include(name = "budgetAllowedOverdraftPercent")
    private BigDecimal budgetAllowedOverdraftPercent;

    /**
     * The allowed budget overdraft value for this stage
     */
    @Column(
        name    = "budget_allow_overdraft_value"
    )
    @ToString.Include(name = "budgetAllowedOverdraftValue")
    private BigDecimal budgetAllowedOverdraftValue;

    /**
     * Aggregated price from positions
     */
    @Column(name = "price_aggregated")
    @Deprecated
    @ToString.Include(name = "priceAggregated")
    private BigDecimal priceAggregated;

    /**
     * Minimum allowed material percentage
     */
    @Column(name = "material_percentage_min")
    @ToString.Include(name = "materialPercentageMin")
    private BigDecimal materialPercentageMin;

    /**
     * Proposed Material Percentage
     */
    @Column(name = "material_percentage_standard")
    @ToString.Include(name = "materialPercentageStandard")
    private BigDecimal materialPercentageStandard;


    /**
     * Minimum allowed wage factor
     */
    @Column(name = "wage_factor_min")
    @Deprecated(
            forRemoval  = true
    )
    @ToString.Include(name = "wageFactorMin")
    private BigDecimal wageFactorMin;

    /**
     * Maximum allowed wage factor
     */
    @Column(name = "wage_factor_max")
    @Deprecated(
            forRemoval  = true
    )
    @ToString.Include(name = "wageFactorMax")
    private BigDecimal wageFactorMax;

    /**
     * Quotation date
     */
    @Column(name = "quotation_date")
    @ToString.Include(name = "quotationDate")
    private LocalDate quotationDate;

    /**
     * Quotation Opening Date
     */
    @Column(name = "quotation_opening_date")
    @ToString.Include(name = "quotationOpeningDate")
    private LocalDate quotationOpeningDate;

    /**
     * Order date
     */
    @Column(name = "order_date")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "orderDate")
    private LocalDate orderDate;

    /**
     * Primary order number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "primary_order_number",
            length  = 30
    )
    @ToString.Include(name = "primaryOrderNumber")
    private String primaryOrderNumber;

    /**
     * Project execution start date
     */
    @Column(name = "project_execution_start_date")
    @ToString.Include(name = "projectExecutionStartDate")
    private LocalDate projectExecutionStartDate;

    /**
     * Project execution end date
     */
    @Column(name = "project_execution_end_date")
    @ToString.Include(name = "projectExecutionEndDate")
    private LocalDate projectExecutionEndDate;

    /**
     * Quoted project execution start date
     */
    @Column(name = "project_exec_quote_start_date")
    @ToString.Include(name = "quotationProjectExecutionStartDate")
    private LocalDate quotationProjectExecutionStartDate;

    /**
     * Quoted project execution end date
     */
    @Column(name = "project_exec_quote_end_date")
    @ToString.Include(name = "quotationProjectExecutionEndDate")
    private LocalDate quotationProjectExecutionEndDate;

    /**
     * Define the accounting group for this position<br>
     * In german: Sachkontenrahmen
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "accounting_flag",
            length  = 12
    )
    @ToString.Include(name = "accountingFlag")
    private String accountingFlag;

    /**
     * Accounting text
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "accounting_text",
            length  = 12
    )
    @ToString.Include(name = "accountingText")
    private String accountingText;

    /**
     * Internal cost center
     * In german: Kostenstelle
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cost_center_internal",
            length  = 12
    )
    @ToString.Include(name = "costCenterInternal")
    private String costCenterInternal;

    /**
     * External cost center
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cost_center_external",
            length  = 3
    )
    @ToString.Include(name = "costCenterExternal")
    private String costCenterExternal;


    /**
     * Customer
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    @ToString.Include(name = "customer")
    private Customer customer;

    /**
     * Customer address
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_address_id")
    @ToString.Include(name = "address")
    private Address address;

    /**
     * Contact Person, which is linked to the quotation
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contact_person_id")
    @ToString.Include(name = "contactPerson")
    private ContactPerson contactPerson;

    /**
     * Customer eMail
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_email",
            length  = 250
    )
    @ToString.Include(name = "customerEmail")
    private String customerEmail;

    /**
     * Customer's short name or alias
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_short_name",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "customerShortName")
    private String customerShortName;

    /**
     * Customer's first name line
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_name_1",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerName1")
    private String customerName1;

    /**
     * Customer's second name line
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_name_2",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerName2")
    private String customerName2;

    /**
     * Customer's street
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_street",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerStreet")
    private String customerStreet;

    /**
     * Customer's street number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_street_no",
            length  = 10
    )
    @Deprecated
    @ToString.Include(name = "customerStreetNo")
    private String customerStreetNo;

    /**
     * Customer's zip code
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_zip_code",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "customerZipCode")
    private String customerZipCode;

    /**
     * Customer's city
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_city",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerCity")
    private String customerCity;


    /**
     * Invoice Customer
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_invoice_id")
    @ToString.Include(name = "customerInvoice")
    private Customer customerInvoice;

    /**
     * Invoice customer address
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_invoice_address_id")
    @ToString.Include(name = "customerInvoiceAddress")
    private Address customerInvoiceAddress;

    /**
     * Invoice customer's short name or alias
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_short_name",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceShortName")
    private String customerInvoiceShortName;

    /**
     * Invoice customer's first name line
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_name_1",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceName1")
    private String customerInvoiceName1;

    /**
     * Invoice customer's second name line
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_name_2",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceName2")
    private String customerInvoiceName2;

    /**
     * Invoice customer's street
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_street",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceStreet")
    private String customerInvoiceStreet;

    /**
     * Invoice customer's street number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_street_no",
            length  = 10
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceStreetNo")
    private String customerInvoiceStreetNo;

    /**
     * Invoice customer's zip code
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_zip_code",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceZipCode")
    private String customerInvoiceZipCode;

    /**
     * Invoice customer's city
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "customer_invoice_city",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "customerInvoiceCity")
    private String customerInvoiceCity;

    /**
     * First Headline Group is defined
     */
    @Column(name = "headline_group_1_set")
    @ToString.Include(name = "headlineG1Set")
    private Boolean headlineG1Set;

    /**
     * First Headline Group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "headline_group_1",
            length  = 20
    )
    @ToString.Include(name = "headlineG1")
    private String headlineG1;

    /**
     * Length of the first headline group
     */
    @Column(name = "headline_group_1_length")
    @ToString.Include(name = "headlineG1Length")
    private Integer headlineG1Length;

    /**
     * First Headline Group is numeric
     */
    @Column(name = "headline_group_1_is_numeric")
    @ToString.Include(name = "headlineG1IsNumeric")
    private Boolean headlineG1IsNumeric;

    /**
     * Alignment of the first headline group column
     */
    @Column(name = "headline_group_1_align")
    @ToString.Include(name = "headlineG1Align")
    private String headlineG1Align;


    /**
     * Second Headline Group is defined
     */
    @Column(name = "headline_group_2_set")
    @ToString.Include(name = "headlineG2Set")
    private Boolean headlineG2Set;

    /**
     * Second Headline Group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "headline_group_2",
            length  = 20
    )
    @ToString.Include(name = "headlineG2")
    private String headlineG2;

    /**
     * Length of the Second headline group
     */
    @Column(name = "headline_group_2_length")
    @ToString.Include(name = "headlineG2Length")
    private Integer headlineG2Length;

    /**
     * Second Headline Group is numeric
     */
    @Column(name = "headline_group_2_is_numeric")
    @ToString.Include(name = "headlineG2IsNumeric")
    private Boolean headlineG2IsNumeric;

    /**
     * Alignment of the Second headline group column
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "headline_group_2_align")
    @ToString.Include(name = "headlineG2Align")
    private String headlineG2Align;


    /**
     * Third Headline Group is defined
     */
    @Column(name = "headline_group_3_set")
    @ToString.Include(name = "headlineG3Set")
    private Boolean headlineG3Set;

    /**
     * Third Headline Group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "headline_group_3",
            length  = 20
    )
    @ToString.Include(name = "headlineG3")
    private String headlineG3;

    /**
     * Length of the Third headline group
     */
    @Column(name = "headline_group_3_length")
    @ToString.Include(name = "headlineG3Length")
    private Integer headlineG3Length;

    /**
     * Third Headline Group is numeric
     */
    @Column(name = "headline_group_3_is_numeric")
    @ToString.Include(name = "headlineG3IsNumeric")
    private Boolean headlineG3IsNumeric;

    /**
     * Alignment of the Third headline group column
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "headline_group_3_align")
    @ToString.Include(name = "headlineG3Align")
    private String headlineG3Align;


    /**
     * Forth Headline Group is defined
     */
    @Column(name = "headline_group_4_set")
    @ToString.Include(name = "headlineG4Set")
    private Boolean headlineG4Set;

    /**
     * Forth Headline Group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "headline_group_4",
            length  = 20
    )
    @ToString.Include(name = "headlineG4")
    private String headlineG4;

    /**
     * Length of the Forth headline group
     */
    @Column(name = "headline_group_4_length")
    @ToString.Include(name = "headlineG4Length")
    private Integer headlineG4Length;

    /**
     * Forth Headline Group is numeric
     */
    @Column(name = "headline_group_4_is_numeric")
    @ToString.Include(name = "headlineG4IsNumeric")
    private Boolean headlineG4IsNumeric;

    /**
     * Alignment of the Forth headline group column
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "headline_group_4_align")
    @ToString.Include(name = "headlineG4Align")
    private String headlineG4Align;


    /**
     * Fifth Headline Group is defined
     */
    @Column(name = "headline_group_5_set")
    @ToString.Include(name = "headlineG5Set")
    private Boolean headlineG5Set;

    /**
     * Fifth Headline group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "headline_group_5",
            length  = 20
    )
    @ToString.Include(name = "headlineG5")
    private String headlineG5;

    /**
     * Length of the Fifth headline group
     */
    @Column(name = "headline_group_5_length")
    @ToString.Include(name = "headlineG5Length")
    private Integer headlineG5Length;

    /**
     * Fifth headline Group is numeric
     */
    @Column(name = "headline_group_5_is_numeric")
    @ToString.Include(name = "headlineG5IsNumeric")
    private Boolean headlineG5IsNumeric;

    /**
     * Alignment of the fifth headline group column
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "headline_group_5_align")
    @ToString.Include(name = "headlineG5Align")
    private String headlineG5Align;


    /**
     * First Item Format group is defined
     */
    @Column(name = "item_format_1_set")
    @ToString.Include(name = "itemFormatG1Set")
    private Boolean itemFormatG1Set;

    /**
     * First Item format group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "item_format_1",
            length  = 20
    )
    @ToString.Include(name = "itemFormatG1")
    private String itemFormatG1;

    /**
     * Length of the First Item Format group
     */
    @Column(name = "item_format_1_length")
    @ToString.Include(name = "itemFormatG1Length")
    private Integer itemFormatG1Length;

    /**
     * First Item Format group is numeric
     */
    @Column(name = "item_format_1_is_numeric")
    @ToString.Include(name = "itemFormatG1IsNumeric")
    private Boolean itemFormatG1IsNumeric;

    /**
     * Alignment of the first Item Format group column
     */
    @Column(name = "item_format_1_align")
    @ToString.Include(name = "itemFormatG1Align")
    private String itemFormatG1Align;


    /**
     * Second Item Format group is defined
     */
    @Column(name = "item_format_2_set")
    @ToString.Include(name = "itemFormatG2Set")
    private Boolean itemFormatG2Set;

    /**
     * Second Item format group<br>
     * e.g. Pos, Position
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "item_format_2",
            length  = 20
    )
    @ToString.Include(name = "itemFormatG2")
    private String itemFormatG2;

    /**
     * Length of the Second Item Format group
     */
    @Column(name = "item_format_2_length")
    @ToString.Include(name = "itemFormatG2Length")
    private Integer itemFormatG2Length;

    /**
     * Second Item Format group is numeric
     */
    @Column(name = "item_format_2_is_numeric")
    @ToString.Include(name = "itemFormatG2IsNumeric")
    private Boolean itemFormatG2IsNumeric;

    /**
     * Alignment of the second Item Format group column
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "item_format_2_align")
    @ToString.Include(name = "itemFormatG2Align")
    private String itemFormatG2Align;

    /**
     * x83 Project Label
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_project_label")
    @ToString.Include(name = "x83ProjectLabel")
    private String x83ProjectLabel;

    /**
     * x83 Project Name
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_project_name")
    @ToString.Include(name = "x83ProjectName")
    private String x83ProjectName;

    /**
     * x83 Project Currency
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_project_currency")
    @ToString.Include(name = "x83ProjectCurrency")
    private String x83ProjectCurrency;

    /**
     * x83 Project Currency Label
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_project_currency_label")
    @ToString.Include(name = "x83ProjectCurrencyLabel")
    private String x83ProjectCurrencyLabel;

    /**
     * x83 BoQ Info Date
     */
    @Column(name = "x83_boq_info_date")
    @ToString.Include(name = "x83BoqInfoDate")
    private LocalDate x83BoqInfoDate;

    /**
     * x83 BoQ Name
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_boq_name")
    @ToString.Include(name = "x83BoqName")
    private String x83BoqName;

    /**
     * x83 BoQ Label
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_boq_label")
    @ToString.Include(name = "x83BoqLabel")
    private String x83BoqLabel;

    /**
     * x83 BoQ Award Currency
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_boq_award_currency")
    @ToString.Include(name = "x83BoqAwardCurrency")
    private String x83BoqAwardCurrency;

    /**
     * x83 BoQ Award Currency Label
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "x83_boq_award_currency_label")
    @ToString.Include(name = "x83BoqAwardCurrencyLabel")
    private String x83BoqAwardCurrencyLabel;

    /**
     * Flag to define if company wage is constant
     */
    @Column(name = "flag_constant_company_wage")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "flagConstantCompanyWage")
    private Boolean flagConstantCompanyWage;

    /**
     * Flag to define if the order is ended
     */
    @Column(name = "flag_order_end")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "flagOrderEnd")
    private Boolean flagOrderEnd;

    /**
     * Flag to define if the order value and dates equal the stage quotation value and dates
     */
    @Column(name = "flag_order_equals_quotation")
    @ToString.Include(name = "flagOrderEqualsQuotation")
    private Boolean flagOrderEqualsQuotation;

    /**
     * Flag if the squad is allowed to create release orders<br>
     * Freigabe Bestellung
     */
    @Column(name = "flag_squad_creat_rel_ord_allow")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "flagSquadIsAllowedToCreateReleaseOrder")
    private Boolean flagSquadIsAllowedToCreateReleaseOrder;

    /**
     * Flag if squad measurements can be created without Commission Number / Release Order Number
     */
    @Column(name = "flag_measure_wo_comm_num_allow")
    @ToString.Include(name = "flagMeasurementWithoutCommissionNumberAllowed")
    private Boolean flagMeasurementWithoutCommissionNumberAllowed;

    /**
     * Flag to define if an order number is mandatory for release orders
     */
    @Column(name = "flag_release_order_num_must")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "flagReleaseOrderOrderNumberMandatory")
    private Boolean flagReleaseOrderOrderNumberMandatory;

    /**
     * Flag to define if automatic wage assignment is allowed or not
     */
    @Column(name = "flag_auto_wage_assign_allow")
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "flagAutomaticWageAssignmentAllowed")
    private Boolean flagAutomaticWageAssignmentAllowed;

    /**
     * Flag to define if the value discount is allowed for fee positions
     */
    @Column(name = "flag_discount_fee_positions")
    @ToString.Include(name = "flagDiscountFeePositions")
    private Boolean flagDiscountFeePositions;

    /**
     * PDF extract type
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "pdf_extractor_type")
    @ToString.Include(name = "pdfExtractType")
    private EPdfExtractType pdfExtractType;


    /**
     * Flag if the quotation is relevant for B2B accounting
     */
    @Column(name = "flag_b2b")
    @ToString.Include(name = "flagB2B")
    private Boolean flagB2B;

    /**
     * Flag that defines if the position grid of the stage is locked.
     */
    @Column(name = "flag_position_grid_locked")
    @ToString.Include(name = "flagPositionGridLocked")
    private Boolean flagPositionGridLocked;

    /**
     * Flag if the quotation budget is relevant for budget checks
     */
    @Column(name = "flag_budget_relevant")
    @ToString.Include(name = "flagBudgetRelevant")
    private Boolean flagBudgetRelevant;

    /**
     * Flag to define if the order value is cross versions
     */
    @Column(name = "flag_cross_version_order_value")
    @ToString.Include(name = "flagCrossVersionOrderValue")
    private Boolean flagCrossVersionOrderValue;

    /**
     * Budget
     */
    @Column(name = "budget")
    @ToString.Include(name = "budget")
    private BigDecimal budget;

    /**
     * Customer Order Description<br>
     * In german &quot;Bezeichnung lt. Bestellung&quot;
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "order_description",
            length  = 50
    )
    @Deprecated(forRemoval = true)
    @ToString.Include(name = "orderDescription")
    private String orderDescription;

    /**
     * Customer Order Description<br>
     * In german &quot;Bezeichnung lt. Bestellung&quot;
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "order_description_customer",
            length  = 250
    )
    @ToString.Include(name = "orderDescriptionCustomer")
    private String orderDescriptionCustomer;

    /**
     * Internal Order Description
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "order_description_internal",
            length  = 250
    )
    @ToString.Include(name = "orderDescriptionInternal")
    private String orderDescriptionInternal;

    /**
     * Contact person as free text
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "contact_person",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "contactPersonOld")
    private String contactPersonOld;

    /**
     * acting Agent...<br>
     * e.g. Insurance, Building Authority
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_id")
    @ToString.Include(name = "agent")
    private Customer agent;

    /**
     * Agent address
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_address_id")
    @ToString.Include(name = "agentAddress")
    private Address agentAddress;

    /**
     * Agent short name
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_short_name",
            length  = 5
    )
    @ToString.Include(name = "agentShortName")
    private String agentShortName;

    /**
     * Agent's name 1
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_name_1",
            length  = 30
    )
    @ToString.Include(name = "agentName1")
    private String agentName1;

    /**
     * Agent's name 2
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_name_2",
            length  = 30
    )
    @ToString.Include(name = "agentName2")
    private String agentName2;

    /**
     * Agent's street
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_street",
            length  = 30
    )
    @ToString.Include(name = "agentStreet")
    private String agentStreet;

    /**
     * Agent's house number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_street_no",
            length  = 10
    )
    @ToString.Include(name = "agentStreetNo")
    private String agentStreetNo;

    /**
     * Agent's zip code
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_zip_code",
            length  = 5
    )
    @ToString.Include(name = "agentZipCode")
    private String agentZipCode;

    /**
     * Agent's city
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_city",
            length  = 30
    )
    @ToString.Include(name = "agentCity")
    private String agentCity;


    /**
     * Invoice agent
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_invoice_id")
    @ToString.Include(name = "agentInvoice")
    private Customer agentInvoice;

    /**
     * Invoice agent address
     */
    @SuppressWarnings("JpaAttributeTypeInspection")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agent_invoice_address_id")
    @ToString.Include(name = "agentInvoiceAddress")
    private Address agentInvoiceAddress;

    /**
     * Invoice agent short name
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_short_name",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceShortName")
    private String agentInvoiceShortName;

    /**
     * Invoice agent's name 1
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_name_1",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceName1")
    private String agentInvoiceName1;

    /**
     * Invoice agent's name 2
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_name_2",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceName2")
    private String agentInvoiceName2;

    /**
     * Invoice agent's street
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_street",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceStreet")
    private String agentInvoiceStreet;

    /**
     * Invoice agent's house number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_street_no",
            length  = 10
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceStreetNo")
    private String agentInvoiceStreetNo;

    /**
     * Invoice agent's zip code
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_zip_code",
            length  = 5
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceZipCode")
    private String agentInvoiceZipCode;

    /**
     * Invoice agent's city
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "agent_invoice_city",
            length  = 30
    )
    @Deprecated
    @ToString.Include(name = "agentInvoiceCity")
    private String agentInvoiceCity;

    /**
     * Finance company number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "finance_company_number",
            length  = 10
    )
    @Deprecated(
            forRemoval  = true
    )
    @ToString.Include(name = "financeCompanyNumber")
    private String financeCompanyNumber;

    /**
     * Finance company accounting text
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "finance_accounting_text",
            length  = 30
    )
    @Deprecated(
            forRemoval  = true
    )
    @ToString.Include(name = "financeAccountingText")
    private String financeAccountingText;

    /**
     * Finance company time for payment
     */
    @Column(
            name    = "finance_time_for_payment"
    )
    @ToString.Include(name = "financeTimeForPayment")
    private Integer financeTimeForPayment;

    // This is the day count for the first cash discount step. It pairs with financeCashDiscount1,
    // and a null value means no value is stored.
    @Column(
            name    = "finance_cash_discount_time_1"
    )
    @ToString.Include(name = "financeCashDiscountTime1")
    private Integer financeCashDiscountTime1;

    // This is the rate or amount for the first cash discount step. It pairs with
    // financeCashDiscountTime1. As a BigDecimal it keeps the scale the database column returns.
    @Column(
            name    = "finance_cash_discount_1"
    )
    @ToString.Include(name = "financeCashDiscount1")
    private BigDecimal financeCashDiscount1;

    // This is the day count for the second cash discount step. It pairs with financeCashDiscount2,
    // and a null value means no value is stored.
    @Column(
            name    = "finance_cash_discount_time_2"
    )
    @ToString.Include(name = "financeCashDiscountTime2")
    private Integer financeCashDiscountTime2;

    // This is the rate or amount for the second cash discount step. It pairs with
    // financeCashDiscountTime2.
    @Column(
            name    = "finance_cash_discount_2"
    )
    @ToString.Include(name = "financeCashDiscount2")
    private BigDecimal financeCashDiscount2;

    /**
     * Debtor account number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "finance_debtor_account_number",
            length  = 12
    )
    @ToString.Include(name = "financeDebtorAccountNumber")
    private String financeDebtorAccountNumber;

    /**
     * Quotation Tax Key value
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "finance_tax_key",
            length  = 12
    )
    @ToString.Include(name = "financeTaxKeyValue")
    private String financeTaxKeyValue;


    /**
     * Finance Account Number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "finance_account",
            length  = 12
    )
    @ToString.Include(name = "financeAccount")
    private String financeAccount;


    // The finance cost unit is stored as an integer number, unlike the string cost center columns
    // above.
    @Column(
            name    = "finance_cost_unit"
    )
    @ToString.Include(name = "financeCostUnit")
    private Integer financeCostUnit;

    // The VAT percentage for this quotation is kept as a BigDecimal. It sits beside the stored VAT
    // sum columns, and this class does not recompute those sums from it.
    @Column(
            name    = "vat_percent"
    )
    @ToString.Include(name = "vatPercent")
    private BigDecimal vatPercent;

    /**
     * Finance default invoice type
     */
    @Column(
            name    = "finance_default_invoice_type"
    )
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "financeDefaultInvoiceType")
    private EInvoiceType financeDefaultInvoiceType;

    /**
     * Finance subcontractor flag
     */
    @Column(
            name    = "finance_flag_subcontractor"
    )
    @ToString.Include(name = "financeFlagSubcontractor")
    private Boolean financeFlagSubcontractor;

    /**
     * Invoice Routing Reference Id like Leitweg ID / Lst-ID
     */
    @Column(
            name    = "finance_routing_reference_id",
            length  = 100
    )
    @ToString.Include(name = "financeRoutingReferenceId")
    private String financeRoutingReferenceId;

    /**
     * General Discount to be applied to positions
     */
    @Column(name = "general_discount")
    @ToString.Include(name = "generalDiscount")
    private BigDecimal generalDiscount;

    /**
     * Other Discount to be applied to positions
     */
    @Column(name = "other_discount")
    @ToString.Include(name = "otherDiscount")
    private BigDecimal otherDiscount;

    /**
     * Quotation Tax Key
     */
    @JoinColumn(name = "finance_tax_key_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private TaxKey financeTaxKey;

    /**
     * Last BoQ<br>
     * the last imported version of the quotation BoQ
     */
    @JoinColumn(name = "last_quotation_boq_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private QuotationBoQ lastQuotationBoQ;

    /**
     * Collection of all imported BoQ files for this quotation/stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<QuotationBoQ> quotationBoQs;

    /**
     * Collection of all positions related to this quotation/stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<QuotationPosition> quotationPositions;

    /**
     * Type of the Quotation / stage
     */
    @Column(name = "stage_type")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "stageType")
    private EQStageType stageType;

    /**
     * The current state of the quotation
     */
    @Column(name = "stage_state")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "stageState")
    private EQStageState stageState;

    /**
     * The date and time when the stage is set to the actual state.
     */
    @Column(name = "stage_state_on")
    @ToString.Include(name = "stageStateSince")
    private LocalDateTime stageStateSince;

    /**
     * The reason this quotation was archived
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "archive_reason", length = 250)
    @ToString.Include(name = "archiveReason")
    private String archiveReason;

    /**
     * Position sort option for this stage
     */
    @Column(name = "stage_position_sort_option", length = 50)
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "stagePositionSortOption")
    private EStagePositionSortOption stagePositionSortOption;

    /**
     * Version number of the current dataset
     */
    @Column(name = "version")
    @ToString.Include(name = "version")
    private Integer version;

    /**
     * Date-Time when the current version has been changed
     */
    @Column(name = "version_since")
    @ToString.Include(name = "versionSince")
    private LocalDateTime versionSince;

    /**
     * Minimum wage percentage
     */
    @Column(name = "wage_percentage_min")
    @ToString.Include(name = "wagePercentageMin")
    private BigDecimal wagePercentageMin;

    /**
     * Proposed wage percentage
     */
    @Column(name = "wage_percentage_standard")
    @ToString.Include(name = "wagePercentageStandard")
    private BigDecimal wagePercentageStandard;

    /**
     * Warranty Security Retention
     */
    @Column(name = "warranty_sec_ret_percent")
    @ToString.Include(name = "warrantySecurityRetentionPercent")
    private BigDecimal warrantySecurityRetentionPercent;

    /**
     * Fulfillment Security Retention
     */
    @Column(name = "fulfillment_sec_ret_percent")
    @ToString.Include(name = "fulfillmentSecurityRetentionPercent")
    private BigDecimal fulfillmentSecurityRetentionPercent;

    /**
     * The inquiry date
     */
    @Column(name = "inquiry_date")
    @ToString.Include(name = "inquiryDate")
    private LocalDate inquiryDate;

    /**
     * The procurement number
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "procurement_number",
            length  = 50
    )
    @ToString.Include(name = "procurementNumber")
    private String procurementNumber;

    /**
     * The submission date and time
     */
    @Column(name = "submission_date_time")
    @ToString.Include(name = "submissionDateTime")
    private LocalDateTime submissionDateTime;

    /**
     * Flag if there is no submission deadline defined for the quotation
     */
    @Column(name = "flag_wo_submission_deadline")
    @ToString.Include(name = "flagWithoutSubmissionDeadline")
    private Boolean flagWithoutSubmissionDeadline;

    /**
     * Planned submission date
     */
    @Column(name = "planned_submission_date")
    @ToString.Include(name = "plannedSubmissionDate")
    private LocalDate plannedSubmissionDate;

    /**
     * Submission of bid date
     */
    @Column(name = "submission_of_bid_date")
    @ToString.Include(name = "submissionOfBidDate")
    private LocalDate submissionOfBidDate;

    /**
     * Placement of order duty date
     */
    @Column(name = "placement_of_order_duty_date")
    @ToString.Include(name = "placementOfOrderDutyDate")
    private LocalDate placementOfOrderDutyDate;

    /**
     * Bidding binding period date
     */
    @Column(name = "binding_period_date")
    @ToString.Include(name = "bindingPeriodDate")
    private LocalDate bindingPeriodDate;

    /**
     * Commission Date<br>
     * Inbetriebnahme
     */
    @Column(name = "commission_date")
    @ToString.Include(name = "commissionDate")
    private LocalDate commissionDate;

    /**
     * Grace period date
     */
    @Column(name = "grace_period_date")
    @ToString.Include(name = "gracePeriodDate")
    private LocalDate gracePeriodDate;

    /**
     * Commission type
     */
    @Column(name = "commission_type")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "commissionType")
    private ECommissionType commissionType;

    /**
     * The Inquiry Type
     */
    @Column(name = "inquiry_type")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "inquiryType")
    private EInquiryType inquiryType;

    /**
     * Inquiry Receive Type
     */
    @Column(name = "inquiry_receive_type")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "inquiryReceiveType")
    private EInquiryReceiveType inquiryReceiveType;

    /**
     * Quotation Submission Type
     */
    @Column(name = "quotation_submission_type")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "quotationSubmissionType")
    private EQuotationSubmissionType quotationSubmissionType;

    /**
     * Subject line 1 for Cover letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_subject_1",
            length  = 250
    )
    @ToString.Include(name = "coverLetterSubject1st")
    private String coverLetterSubject1st;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_subject_1_changed")
    @ToString.Include(name = "coverLetterSubject1stChanged")
    private Boolean coverLetterSubject1stChanged;

    /**
     * Subject line 2 for Cover letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_subject_2",
            length  = 250
    )
    @ToString.Include(name = "coverLetterSubject2nd")
    private String coverLetterSubject2nd;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_subject_2_changed")
    @ToString.Include(name = "coverLetterSubject2ndChanged")
    private Boolean coverLetterSubject2ndChanged;

    /**
     * Title for cover letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_title",
            length  = 250
    )
    @ToString.Include(name = "coverLetterTitle")
    private String coverLetterTitle;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_title_changed")
    @ToString.Include(name = "coverLetterTitleChanged")
    private Boolean coverLetterTitleChanged;

    /**
     * First Body paragraph of Cover Letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_body_1",
            length  = 2000
    )
    @ToString.Include(name = "coverLetterBody1")
    private String coverLetterBody1;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_body_1_changed")
    @ToString.Include(name = "coverLetterBody1Changed")
    private Boolean coverLetterBody1Changed;

    /**
     * Second Body paragraph of Cover Letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_body_2",
            length  = 2000
    )
    @ToString.Include(name = "coverLetterBody2")
    private String coverLetterBody2;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_body_2_changed")
    @ToString.Include(name = "coverLetterBody2Changed")
    private Boolean coverLetterBody2Changed;

    /**
     * Third Body paragraph of Cover Letter
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "cover_letter_body_3",
            length  = 2000
    )
    @ToString.Include(name = "coverLetterBody3")
    private String coverLetterBody3;

    /**
     * Flag to indicate that the value has been changed manually by the user and should not be changed automatically
     */
    @Column(name = "cover_letter_body_3_changed")
    @ToString.Include(name = "coverLetterBody3Changed")
    private Boolean coverLetterBody3Changed;

    /**
     * Remarks for quotation stage
     */
    @Convert(converter = NullStringConverter.class)
    @Column(
            name    = "remarks",
            length  = 4000
    )
    @ToString.Include(name = "remarks")
    private String remarks;


    /**************************
     *  Sum fields
     * ************************/
    /**
     * Sum of PRICE_WITHOUT_DISCOUNT
     */
    @Column(name = "price_without_discount_sum")
    @ToString.Include(name = "priceWithoutDiscountSum")
    private BigDecimal priceWithoutDiscountSum;

    /**
     * Sum of PRICE_WITH_DISCOUNT
     */
    @Column(name = "price_with_discount_sum")
    @ToString.Include(name = "priceWithDiscountSum")
    private BigDecimal priceWithDiscountSum;

    /**
     * Sum of SQUAD_WAGE
     */
    @Column(name = "squad_wage_sum")
    @ToString.Include(name = "squadWageSum")
    private BigDecimal squadWageSum;

    /**
     * Sum of COMPANY_WAGE
     */
    @Column(name = "company_wage_sum")
    @ToString.Include(name = "companyWageSum")
    private BigDecimal companyWageSum;

    /**
     * Sum of MATERIAL_PURCHASE_PRICE
     */
    @Column(name = "material_purchase_price_sum")
    @ToString.Include(name = "materialPurchasePriceSum")
    private BigDecimal materialPurchasePriceSum;

    /**
     * Sum of MATERIAL_SELLING_PRICE
     */
    @Column(name = "material_selling_price_sum")
    @ToString.Include(name = "materialSellingPriceSum")
    private BigDecimal materialSellingPriceSum;

    /**
     * Sum of EXTERNAL_SERVICE_PURCHASE_PRICE
     */
    @Column(name = "ext_service_purchase_price_sum")
    @ToString.Include(name = "externalServicePurchasePriceSum")
    private BigDecimal externalServicePurchasePriceSum;

    /**
     * Sum of EXTERNAL_SERVICE_SELLING_PRICE
     */
    @Column(name = "ext_service_selling_price_sum")
    @ToString.Include(name = "externalServiceSellingPriceSum")
    private BigDecimal externalServiceSellingPriceSum;

    /**
     * Weighted average of position percentages<br>
     * WAGE_PERCENTAGE_WEIGHTED_AVERAGE
     */
    @Column(name = "wage_percent_w_avg")
    @ToString.Include(name = "wagePercentageWeightedAverage")
    private BigDecimal wagePercentageWeightedAverage;

    /**
     * Weighted average of position percentages<br>
     * MATERIAL_PERCENTAGE_WEIGHTED_AVERAGE
     */
    @Column(name = "material_percent_w_avg")
    @ToString.Include(name = "materialPercentageWeightedAverage")
    private BigDecimal materialPercentageWeightedAverage;

    /**
     * Weighted average of position percentages<br>
     * EXTERNAL_SERVICE_PERCENTAGE_WEIGHTED_AVERAGE
     */
    @Column(name = "ext_service_percent_w_avg")
    @ToString.Include(name = "externalServicePercentageWeightedAverage")
    private BigDecimal externalServicePercentageWeightedAverage;

    /**
     * VAT value without discount
     * VAT_VALUE_WITHOUT_DISCOUNT
     */
    @Column(name = "vat_value_without_discount_sum")
    @ToString.Include(name = "vatValueWithoutDiscountSum")
    private BigDecimal vatValueWithoutDiscountSum;

    /**
     * VAT value with discount
     * VAT_VALUE_WITH_DISCOUNT
     */
    @Column(name = "vat_value_with_discount_sum")
    @ToString.Include(name = "vatValueWithDiscountSum")
    private BigDecimal vatValueWithDiscountSum;

    /**
     * Gross price without discount
     * VAT_VALUE_WITHOUT_DISCOUNT + PRICE_WITHOUT_DISCOUNT
     */
    @Column(name = "price_gross_wo_discount_sum")
    @ToString.Include(name = "priceGrossWithoutDiscountSum")
    private BigDecimal priceGrossWithoutDiscountSum;

    /**
     * Gross price with discount
     * VAT_VALUE_WITH_DISCOUNT + PRICE_WITH_DISCOUNT
     */
    @Column(name = "price_gross_w_discount_sum")
    @ToString.Include(name = "priceGrossWithDiscountSum")
    private BigDecimal priceGrossWithDiscountSum;

    /**
     * Text list of users to notify for this stage
     */
    @Column(name = "stage_notify_users_text")
    @ToString.Include(name = "stageNotifyUsersText")
    private String stageNotifyUsersText;

    /**
     * Text list of responsible users for this stage
     */
    @Column(name = "stage_responsible_users_text")
    @ToString.Include(name = "stageResponsibleUsersText")
    private String stageResponsibleUsersText;


    /**
     * Text list of users for this stage who may sign documents
     */
    @Column(name = "stage_signature_users_text")
    @ToString.Include(name = "stageSignatureUsersText")
    private String stageSignatureUsersText;

    /**
     * The state of the er2 export
     */
    @Column(name = "er2_export_state")
    @Enumerated(EnumType.STRING)
    @ToString.Include(name = "er2ExportState")
    private EER2ExportState er2ExportState;

    /**
     * The Date and time of the er2 export
     */
    @Column(name = "er2_exported_on")
    @ToString.Include(name = "er2ExportedOn")
    private LocalDateTime er2ExportedOn;

    /**
     * The path the ER2 file has been exported to
     */
    @Column(name = "er2_exported_to_path")
    @ToString.Include(name = "er2ExportedToPath")
    private String er2ExportedToPath;


    /**
     * Sub Project
     */
    @JoinColumn(name = "sub_project_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SubProject subProject;

    /**
     * The related sequence number entity
     */
    @JoinColumn(name = "q_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private QEntity qEntity;

    /**
     * The reference quotation
     */
    @JoinColumn(name = "reference_quotation_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Quotation reference;


    /**
     * The parent quotation - can be used to hierarchically link several quotations to a common parent
     */
    @JoinColumn(name = "parent_quotation_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Quotation parent;

    /**
     * The most recently updated invoice in this group.
     */
    @JoinColumn(name = "last_invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Invoice lastInvoice;

    /**
     * The final invoice of this stage.
     */
    @JoinColumn(name = "final_invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Invoice finalInvoice;

    /**
     * Related project
     */
    @JoinColumn(name = "project_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Project project;

    /**
     * Quotations that have this quotation as their parent
     */
    @OneToMany(
            mappedBy = "parent",
            fetch   = FetchType.LAZY
    )
    private Set<Quotation> children;

    /**
     * Users to notify for the stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<StageNotifyUser> stageNotifyUsers;


    /**
     * Responsible users of the stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<StageResponsibleUser> stageResponsibleUsers;


    /**
     * Users which can sign the stage process.
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<StageSignatureUser> stageSignatureUsers;


    /**
     * All invoices related.
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation"
    )
    private Set<Invoice> invoices;

    /**
     * Measurements for this stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation"
    )
    private Set<Measurement> measurements;

    /**
     * Invoice supplements for this stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<StageInvoiceSupplement> invoiceSupplements;


    /**
     * Order Numbers assigned to this stage
     */
    @OneToMany(
            fetch   = FetchType.LAZY,
            mappedBy = "quotation",
            cascade = CascadeType.ALL
    )
    private Set<StageOrderNumber> orderNumbers;

    /**
     * Entities are equal when they are of the same (unproxied) class and share a non-null id
     */
    @Override
    public boolean equals(final Object o) {
        // Identity short-circuits first, so an instance equals itself even while its id is still
        // null.
        if (this == o) {
            return true;
        }
        // Hibernate.getClass unwraps lazy proxies. A proxy and a loaded instance of the same row
        // compare by id rather than failing a plain getClass check. Null and unrelated types fall
        // through to false.
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            // The cast is valid because both sides resolve to the same entity class. A Hibernate
            // proxy subclasses Quotation, so the cast works for proxies too.
            Quotation quotation = (Quotation) o;
            // Two transient instances, both with a null id, are never equal unless they are the
            // same object. Unsaved quotations therefore stay distinct in a Set even when all their
            // fields match. The other side is read through getId() rather than its field, so a
            // lazy proxy loads its real id.
            return id != null && Objects.equals(id, quotation.getId());
        }
        // Covers null, other entity types and objects that are not entities.
        return false;
    }

    // This is overridden together with equals. Lombok's @Data skips generating equals and hashCode
    // when the class already declares them, so these two take effect instead of a field-by-field
    // comparison over the lazy associations and collections.
    @Override
    public int hashCode() {
        // The hash depends only on the runtime class and never on the id. It stays the same before
        // and after the sequence assigns an id on persist, so an instance put into a Set while new
        // can still be found after saving. The cost is that all quotations share one hash bucket,
        // so hash lookups on large sets degrade to equality scans.
        return getClass().hashCode();
    }

}

/*
 * JPA entity for one row of MEASUREMENT_POSITION: a single line of a measurement, linked to its
 * measurement, the quotation and quotation position it comes from, an optional jumbo quotation
 * position, an invoice and an assigned user. It also holds copied texts, grouping levels, quantity
 * factors and wage, material, external-service and selling prices. Lombok generates the accessors
 * and toString, and nothing in this class derives one value from another. Identity follows the
 * database id, with Hibernate proxy classes resolved, so loaded instances and lazy proxies of the
 * same row compare equal.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullIntegerConverter;
import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.model.jpa.user.User;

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
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.Hibernate;

/**
 * The entity name is the one JPQL queries use. toString prints the EntityBase part first and
 * leaves out every association, so printing a position never touches lazy references.
 */
@Entity(name = "MeasurementPosition")
@Table(name = "MEASUREMENT_POSITION")
@Getter
@Setter
@ToString(callSuper = true)
public class MeasurementPosition extends EntityBase {

    /**
     * With allocationSize 1, each insert takes exactly one value from the database sequence, which
     * must advance by one to match. The id stays null until the entity is persisted, and equals
     * depends on that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_POSITION_SEQ")
    @SequenceGenerator(sequenceName = "MEASUREMENT_POSITION_SEQ", allocationSize = 1, name = "MEASUREMENT_POSITION_SEQ")
    private Long id;

    @Column(name = "reference_id", length = 75)
    private String referenceId;

    /**
     * Lazy: the measurement is fetched on first access, which needs an open persistence context.
     * Outside one, a LazyInitializationException is thrown.
     */
    @JoinColumn(name = "measurement_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private Measurement measurement;

    @JoinColumn(name = "quotation_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private Quotation quotation;

    /**
     * Eager: this quotation position, and the jumbo one below, are loaded together with every
     * measurement position.
     */
    @JoinColumn(name = "quotation_position_id")
    @ManyToOne(fetch = FetchType.EAGER)
    @ToString.Exclude
    private QuotationPosition quotationPosition;

    /**
     * Set when this position belongs to a jumbo position of the quotation
     */
    @JoinColumn(name = "jumbo_quotation_position_id")
    @ManyToOne(fetch = FetchType.EAGER)
    @ToString.Exclude
    private QuotationPosition jumboQuotationPosition;

    @JoinColumn(name = "invoice_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private Invoice invoice;

    @JoinColumn(name = "assigned_user_id")
    @ManyToOne
    @ToString.Exclude
    private User assignedUser;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "surrogate_position_number", length = 75)
    private String surrogatePositionNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "surrogate_position_number_reduced", length = 75)
    private String surrogatePositionNumberReduced;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "jumbo_position_spn", length = 75)
    private String jumboPositionSurrogatePositionNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "jumbo_position_spn_reduced", length = 75)
    private String jumboPositionSurrogatePositionNumberReduced;


    @Convert(converter = NullStringConverter.class)
    @Column(name = "quotation_position_number", length = 20)
    private String quotationPositionNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "position_number_external", length = 75)
    private String positionNumberExternal;

    @Column(name = "quotation_sub_position_number", length = 2)
    private Integer quotationSubPositionNumber;

    @Column(name = "accounting_month")
    private LocalDate accountingMonth;

    @Column(name = "addendum_number")
    private Long addendumNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "group_level_1", length = 9)
    private String groupingElementLevel1;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "group_level_2", length = 9)
    private String groupingElementLevel2;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "group_level_3", length = 9)
    private String groupingElementLevel3;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "group_level_4", length = 9)
    private String groupingElementLevel4;


    /**
     * EnumType.STRING stores the constant's name. Renaming a constant breaks rows that already
     * exist, and names longer than 50 characters do not fit the column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "alternative_position_type", length = 50)
    private EAlternativePositionType alternativePositionType;

    /**
     * The Boolean wrappers allow null as a third state next to true and false. Unboxing one into a
     * boolean without a null check throws NullPointerException.
     */
    @Column(name = "flag_flat_rate")
    private Boolean flagFlatRate;

    @Column(name = "flag_cancel")
    private Boolean flagCancel;

    @Column(name = "flag_not_in_quotation")
    private Boolean flagNotInQuotation;

    /**
     * These Integer columns use NullIntegerConverter instead of plain mapping, so their stored
     * form for null is defined by that converter.
     */
    @Convert(converter = NullIntegerConverter.class)
    @Column(name = "seq_number_invoice")
    private Integer sequenceNumberInvoice;

    @Convert(converter = NullIntegerConverter.class)
    @Column(name = "seq_number_measure_standard")
    private Integer sequenceNumberMeasurementStandard;

    @Convert(converter = NullIntegerConverter.class)
    @Column(name = "seq_number_measure_transposed")
    private Integer sequenceNumberMeasurementTransposed;

    @Convert(converter = NullIntegerConverter.class)
    @Column(name = "column_index_transposed")
    private Integer columnIndexTransposed;

    /**
     * amount, the three factors and product are separate columns. This class never computes
     * product from the others, so whoever sets them must keep them consistent.
     */
    @Column(name = "amount")
    private BigDecimal amount;

    @Column(name = "factor_1")
    private BigDecimal factor1;

    @Column(name = "factor_2")
    private BigDecimal factor2;

    @Column(name = "factor_3")
    private BigDecimal factor3;

    @Column(name = "product")
    private BigDecimal product;

    @Column(name = "remarks", length = 3000)
    @Convert(converter = NullStringConverter.class)
    @Lob
    private String remarks;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "unit", length = 40)
    private String unit;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "jumbo_position_unit", length = 40)
    private String jumboPositionUnit;

    @Column(name = "unit_amount")
    private BigDecimal unitAmount;

    @Column(name = "short_text", length = 500)
    @Convert(converter = NullStringConverter.class)
    private String shortText;


    @Convert(converter = NullStringConverter.class)
    @Column(name = "jumbo_position_short_text", length = 500)
    private String jumboPositionShortText;

    @Lob
    @Column(name = "long_text", length = 100000)
    @Convert(converter = NullStringConverter.class)
    private String longText;

    /**
     * Each cost block pairs a per-unit column with an aggregated column. Both are stored as given
     * and are never recomputed here.
     */
    @Column(name = "internal_wage_per_unit")
    private BigDecimal internalWagePerUnit;

    @Column(name = "internal_wage_agg")
    private BigDecimal internalWageAggregated;

    @Column(name = "mat_selling_price_per_unit")
    private BigDecimal materialSellingPricePerUnit;

    @Column(name = "mat_selling_price_agg")
    private BigDecimal materialSellingPriceAggregated;

    @Column(name = "mat_purchase_exc_disc_agg")
    private BigDecimal materialPurchasePriceExcludingDiscountAggregated;

    @Column(name = "mat_purchase_inc_disc_agg")
    private BigDecimal materialPurchasePriceIncludingDiscountAggregated;

    @Column(name = "mat_purchase_discount")
    private BigDecimal materialPurchasePriceDiscount;

    @Column(name = "mat_purchase_exc_disc_per_unit")
    private BigDecimal materialPurchasePriceExcludingDiscountPerUnit;

    @Column(name = "mat_purchase_inc_disc_per_unit")
    private BigDecimal materialPurchasePriceIncludingDiscountPerUnit;

    @Column(name = "company_wage_per_unit")
    private BigDecimal companyWagePerUnit;

    @Column(name = "company_wage_agg")
    private BigDecimal companyWageAggregated;


    @Column(name = "company_wage_agg_discount")
    @Deprecated
    private BigDecimal companyWageAggregatedDiscount;

    @Column(name = "mat_selling_price_agg_discount")
    @Deprecated
    private BigDecimal materialSellingPriceAggregatedDiscount;

    @Column(name = "price_agg_discount")
    @Deprecated
    private BigDecimal priceAggregatedDiscount;

    @Column(name = "discount")
    @Deprecated
    private BigDecimal discount;

    @Column(name = "other_discount")
    @Deprecated
    private BigDecimal otherDiscount;

    @Column(name = "internal_squad_wage_per_unit")
    private BigDecimal internalSquadWagePerUnit;

    @Column(name = "internal_squad_wage_agg")
    private BigDecimal internalSquadWageAggregated;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "article_code", length = 15)
    private String articleCode;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "article_name", length = 120)
    private String articleName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "supplier_code", length = 5)
    private String supplierCode;

    @Column(name = "price_per_unit")
    private BigDecimal pricePerUnit;

    @Column(name = "jumbo_position_price_per_unit")
    private BigDecimal jumboPositionPricePerUnit;

    @Column(name = "price_aggregated")
    private BigDecimal priceAggregated;

    /**
     * positionType is stored by constant name as well, under the same renaming rule as
     * alternativePositionType.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "position_type", length = 50)
    private EPositionType positionType;

    @Column(name = "material_percentage")
    private BigDecimal materialPercentage;

    @Column(name = "wage_percentage")
    private BigDecimal wagePercentage;

    @Column(name = "overall_percentage")
    private BigDecimal aggregatedPercentage;

    @Column(name = "es_purchase_price_per_unit")
    private BigDecimal externalServicePurchasePricePerUnit;

    @Column(name = "es_purchase_price_aggregated")
    private BigDecimal externalServicePurchasePriceAggregated;

    @Column(name = "es_percentage")
    private BigDecimal externalServicePercentage;

    @Column(name = "es_selling_price_per_unit")
    private BigDecimal externalServiceSellingPricePerUnit;

    @Column(name = "es_selling_price_aggregated")
    private BigDecimal externalServiceSellingPriceAggregated;

    @Column(name = "flag_fee_position")
    private Boolean flagFeePosition;

    /**
     * Entity equality is based on the persistent id rather than on field values.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) return true;
        // Hibernate.getClass resolves a proxy to its entity class. A lazy proxy and a loaded
        // instance of the same row therefore pass this check, where comparing getClass() directly
        // would fail.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        MeasurementPosition that = (MeasurementPosition) o;
        // Two instances that have not been persisted yet are equal only to themselves. For
        // example, two new positions both with id null give false here, even though
        // Objects.equals(null, null) is true. Reading the other id through getId() lets a proxy
        // load its id instead of exposing an uninitialised field.
        return id != null && Objects.equals(id, that.getId());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}

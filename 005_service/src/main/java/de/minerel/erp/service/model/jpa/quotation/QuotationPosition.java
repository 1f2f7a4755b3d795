/*
 * JPA entity for one row of QUOTATION_POSITION. Each row is a line of a quotation, holding its
 * numbering, grouping levels, texts, quantities, price and wage figures, display flags and
 * locked-cell bits. Positions form a tree through parent and children, can point to another
 * position through referencePosition, and belong to one Quotation. Equality and hashing are
 * written so an entity keeps its place in a hash set before and after the database assigns its id.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import jakarta.persistence.Basic;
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
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * The entity name is the one JPQL queries use. Lombok adds the no-argument constructor that JPA
 * needs to build instances, plus accessors and a toString that includes EntityBase's output.
 * Association fields are excluded from toString, so printing a position neither loads lazy
 * relations nor loops from parent to children and back.
 */
@Entity(name = "QuotationPosition")
@Table(name = "QUOTATION_POSITION")
@NoArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
public class QuotationPosition extends EntityBase {

    /**
     * Hibernate takes ids from QUOTATION_POSITION_SEQ in blocks of 50 per database call, so the
     * sequence's increment should match that size. The id stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "QUOTATION_POSITION_SEQ")
    @SequenceGenerator(sequenceName = "QUOTATION_POSITION_SEQ", allocationSize = 50, name = "QUOTATION_POSITION_SEQ")
    private Long id;

    /**
     * Deprecated but still mapped, so its column is read and written on every load and save.
     */
    @Deprecated(forRemoval = true)
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    /**
     * String columns in this entity are routed through NullStringConverter on both read and write.
     */
    @Convert(converter = NullStringConverter.class)
    @Column(name = "position_number", length = 20)
    private String positionNumber;

    /**
     * A nullable Integer, so an absent sub-number is stored as NULL rather than 0.
     */
    @Column(name = "sub_position_number")
    private Integer subPositionNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "surrogate_position_number", length = 75)
    private String surrogatePositionNumber;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "surrogate_position_number_reduced", length = 75)
    private String surrogatePositionNumberReduced;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "position_number_external", length = 75)
    private String positionNumberExternal;

    @Deprecated(forRemoval = true)
    @Column(name = "addendum_number")
    private Long addendumNumber;

    /**
     * Four grouping levels, each limited to 9 characters in the schema.
     */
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

    @Column(name = "seq_number_quote_standard")
    private Integer sequenceNumberQuotationStandard;

    @Column(name = "ordered_amount")
    private BigDecimal orderedAmount;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "unit", length = 40)
    private String unit;

    /**
     * Deprecated without removal planned, yet still persisted like the other amounts.
     */
    @Deprecated
    @Column(name = "unit_amount")
    private BigDecimal unitAmount;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "article_code", length = 15)
    private String articleCode;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "article_name", length = 120)
    private String articleName;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "supplier_code", length = 5)
    private String supplierCode;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "short_text", length = 500)
    private String shortText;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "short_text_original", length = 500)
    private String shortTextOriginal;

    @Basic(fetch = FetchType.EAGER)
    @Convert(converter = NullStringConverter.class)
    @Lob
    @Column(name = "long_text", length = 100000)
    private String longText;

    @Basic(fetch = FetchType.EAGER)
    @Convert(converter = NullStringConverter.class)
    @Lob
    @Column(name = "long_text_original", length = 100000)
    private String longTextOriginal;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "bidder_complement_original", length = 4000)
    private String bidderComplementOriginal;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "bidder_complement", length = 4000)
    private String bidderComplement;

    /**
     * A Boolean wrapper, so the column can hold NULL as well as true or false.
     */
    @Column(name = "has_bidder_complement")
    private Boolean hasBidderComplement;

    @Column(name = "price_per_unit")
    private BigDecimal pricePerUnit;

    @Column(name = "wage_per_unit")
    private BigDecimal wagePerUnit;

    @Column(name = "squad_wage_per_unit")
    private BigDecimal squadWagePerUnit;

    @Column(name = "squad_wage_agg")
    private BigDecimal squadWageAggregated;

    @Column(name = "internal_wage_agg")
    private BigDecimal internalWageAggregated;

    /**
     * Aggregated and per-item material prices are separate columns, and the entity does not derive
     * one from the other.
     */
    @Column(name = "mat_whole_price_exc_disc_agg")
    private BigDecimal materialWholesalePriceExcludingDiscountAggregated;

    @Column(name = "mat_whole_price_inc_disc_agg")
    private BigDecimal materialWholesalePriceIncludingDiscountAggregated;

    @Column(name = "mat_whole_price_exc_disc_pi")
    private BigDecimal materialWholesalePriceExcludingDiscountPerItem;

    @Column(name = "mat_whole_price_inc_disc_pi")
    private BigDecimal materialWholesalePriceIncludingDiscountPerItem;

    @Column(name = "mat_whole_price_disc")
    private BigDecimal materialWholesalePriceDiscount;

    @Column(name = "mat_selling_price_per_unit")
    private BigDecimal materialSellingPricePerUnit;

    @Column(name = "mat_selling_price_agg")
    private BigDecimal materialSellingPriceAggregated;

    @Column(name = "company_wage_per_item")
    private BigDecimal companyWagePerItem;

    @Column(name = "company_wage_agg")
    private BigDecimal companyWageAggregated;

    @Convert(converter = NullStringConverter.class)
    @Column(name = "remarks", length = 400)
    private String remarks;

    @Deprecated(forRemoval = true)
    @Column(name = "material_factor")
    private BigDecimal materialFactor;

    @Deprecated(forRemoval = true)
    @Column(name = "wage_factor")
    private BigDecimal wageFactor;

    @Deprecated(forRemoval = true)
    @Column(name = "factor_agg")
    private BigDecimal factorAggregated;

    @Column(name = "price_aggregated")
    private BigDecimal priceAggregated;

    @Column(name = "flag_flat_rate")
    private Boolean flagFlatRate;

    /**
     * EnumType.STRING stores the constant's name. Renaming a constant of EPositionType leaves
     * existing rows unreadable, and names are capped at 50 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "position_type", length = 50)
    private EPositionType positionType;

    @Enumerated(EnumType.STRING)
    @Column(name = "jumbo_position_type", length = 50)
    private EPositionType jumboPositionType;

    @Enumerated(EnumType.STRING)
    @Column(name = "alternative_position_type", length = 50)
    private EAlternativePositionType alternativePositionType;

    /**
     * Unlike the other flag columns, this one is stored as text of up to 50 characters, not as a
     * Boolean.
     */
    @Column(name = "flag_alternative_position", length = 50)
    private String flagAlternativePosition;

    @Column(name = "flag_format_bold")
    private Boolean flagFormatBold;

    @Column(name = "flag_format_color")
    private Boolean flagFormatColor;

    /**
     * No length is given, so the JPA default column length of 255 applies.
     */
    @Column(name = "format_color_code_hex")
    private String formatColorCodeHex;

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
     * One Long gives room for up to 64 single-bit flags.
     */
    @Column(name = "locked_cells_bitmask")
    private Long lockedCellsBitmask;

    /**
     * Owning side of the tree link, written to parent_position_id. Cascades cover persist, merge,
     * refresh and detach but not remove, so deleting a child never deletes its parent.
     */
    @ToString.Exclude
    @JoinColumn(name = "parent_position_id")
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private QuotationPosition parent;

    /**
     * Inverse side of parent. Only each child's parent field sets the column, so both sides must
     * be set for a link to be saved. CascadeType.ALL removes the whole subtree when a position is
     * deleted, and orphanRemoval deletes a child once it is taken out of this set.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private Set<QuotationPosition> children;

    /**
     * No cascade is set, so the referenced position must already be managed or saved separately.
     */
    @ToString.Exclude
    @JoinColumn(name = "reference_position_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private QuotationPosition referencePosition;

    /**
     * Inverse of referencePosition. Changing this set alone writes nothing to
     * reference_position_id.
     */
    @ToString.Exclude
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "referencePosition")
    private Set<QuotationPosition> referencePositions;

    /**
     * Owning side of the link to the quotation, stored in quotation_id, with no cascade in either
     * direction.
     */
    @ToString.Exclude
    @JoinColumn(name = "quotation_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Quotation quotation;

    // Identity by id only; compares the unproxied classes so Hibernate proxies match their entities
    @Override
    public boolean equals(final Object o) {
        // The same instance is always equal to itself, including while its id is still null.
        if (this == o) {
            return true;
        }
        // A subclass instance never equals a QuotationPosition, because the unproxied classes must
        // be identical.
        if (o != null && Hibernate.getClass(this) == Hibernate.getClass(o)) {
            QuotationPosition that = (QuotationPosition) o;
            // Unsaved positions have a null id, so two distinct new instances are never equal. Two
            // new children added to the same set therefore stay separate entries.
            return getId() != null && Objects.equals(getId(), that.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every QuotationPosition has the same hash, so the value does not change when persisting
        // assigns the id, and the entity stays findable in a HashSet. The cost is that hash sets
        // tell positions apart only through equals.
        return Hibernate.getClass(this).hashCode();
    }
}

/*
 * JPA entity for one INVOICE_POSITION row. A position may belong to an invoice and may point to a
 * measurement position. It carries quantities, three factors, a product, material and selling
 * prices, discount values and a fee flag as plain columns, and no method here computes any of
 * them. Lombok generates the accessors and a toString that includes the EntityBase part. Identity
 * follows the sequence-assigned id, and equals and hashCode are written so that a position keeps
 * its hash when persist assigns that id.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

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
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@SuppressWarnings({"SpellCheckingInspection", "LanguageDetectionInspection"})
@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "InvoicePosition")
@Table(name = "INVOICE_POSITION")
public class InvoicePosition extends EntityBase
{
    // Each id comes from INVOICE_POSITION_SEQ with allocationSize 1, so every persisted position
    // costs one sequence call rather than drawing from a reserved block.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_POSITION_SEQ")
    @SequenceGenerator(sequenceName = "INVOICE_POSITION_SEQ", allocationSize = 1, name = "INVOICE_POSITION_SEQ")
    private Long id;

    @SuppressWarnings("CdiManagedBeanInconsistencyInspection")
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    // Stored as the enum constant's name in a column of up to 50 characters, so renaming a
    // constant leaves existing rows unreadable.
    @Getter

    @Enumerated(value = EnumType.STRING)
    @Column(name = "invoice_position_type", length = 50)
    public EInvoicePositionType invoicePositionType;

    @Column(name = "sequence_number")
    private Integer sequenceNumber;

    // Lazy and left out of toString, so printing a position does not load its invoice; optional,
    // so a position can exist without an invoice.
    @ToString.Exclude
    @JoinColumn(name = "invoice_id")
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    private Invoice invoice;

    // Lazy and left out of toString for the same reason; a position may have no measurement
    // position.
    @ToString.Exclude
    @JoinColumn(name = "measurement_position_id")
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    private MeasurementPosition measurementPosition;

    @Column(name = "position_number", length = 20)
    private String positionNumber;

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

    @Column(name = "unit", length = 50)
    private String unit;

    // Passed through NullStringConverter on write and read, and limited to 500 characters by the
    // column definition.
    @SuppressWarnings("RegExpRedundantEscape")
    @Convert(converter = NullStringConverter.class)
    @Column(name = "short_text", length = 500)
    private String shortText;

    // Mapped as a large object with a declared length of 3000, using the same converter as
    // shortText.
    @SuppressWarnings("RegExpRedundantEscape")
    @Convert(converter = NullStringConverter.class)
    @Lob
    @Column(name = "remarks", length = 3000)
    private String remarks;

    // Like every other amount here, this price has no precision or scale in the mapping, so the
    // schema or the provider default decides how many digits survive a round trip.
    @Column(name = "mat_purchase_price_per_unit")
    private BigDecimal materialPurchasePricePerUnit;

    @Column(name = "mat_purchase_price_agg")
    private BigDecimal materialPurchasePriceAgg;

    @Column(name = "mat_selling_price_per_unit")
    private BigDecimal materialSellingPricePerUnit;

    @Column(name = "mat_selling_price_agg")
    private BigDecimal materialSellingPriceAggregated;

    @Column(name = "material_factor")
    private BigDecimal materialFactor;

    @Column(name = "price_per_unit")
    private BigDecimal pricePerUnit;

    @Column(name = "price_aggregated")
    private BigDecimal priceAggregated;

    @Column(name = "addendum_number")
    private Long addendumNumber;

    @Column(name = "discount")
    private BigDecimal discount;

    @Column(name = "discount_value_aggregated")
    private BigDecimal discountValueAggregated;

    @Column(name = "price_aggregated_with_discount")
    private BigDecimal priceAggregatedWithDiscount;

    // Boolean wrapper, so null is a third state next to true and false, and callers that unbox it
    // must handle null.
    @Column(name = "flag_fee_position")
    private Boolean flagFeePosition;

    // The same instance is equal. Otherwise both sides must be the same entity class after
    // Hibernate unwraps proxies, and their ids must match. An unsaved position with a null id
    // equals only itself, so two new positions never merge in a Set. The other side's id is read
    // through getId(), which still works when that side is an uninitialized proxy.
    @Override
    public boolean equals(final Object o)
    {
	if (this == o)
	{
	    return true;
	}
	if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o)))
	{
	    return false;
	}
	InvoicePosition that = (InvoicePosition) o;
	return ((null != this.id) && Objects.equals(this.id, that.getId()));
    }

    // Returns one value for every instance of the class, so the hash does not change when the id
    // is assigned and a position already in a HashSet stays findable; the price is that all
    // positions share one bucket.
    @Override
    public int hashCode()
    {
	return this.getClass().hashCode();
    }
}

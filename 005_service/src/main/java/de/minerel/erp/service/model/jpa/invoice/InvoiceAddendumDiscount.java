package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * This entity represents a discount in an {@link Invoice}.
 *
 * @see Invoice
 */
@Entity(name = "InvoiceAddendumDiscount")
@Table(name = "INVOICE_ADDENDUM_DISCOUNT")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceAddendumDiscount extends EntityBase {

  /**
   * The id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_ADDENDUM_DISCOUNT_SEQ")
  @SequenceGenerator(sequenceName = "INVOICE_ADDENDUM_DISCOUNT_SEQ", allocationSize = 1,
      name = "INVOICE_ADDENDUM_DISCOUNT_SEQ"
  )
  private Long id;

  /**
   * The invoice addendum number.
   */
  @Column(name = "addendum_number")
  private Long addendumNumber;

  /**
   * The discount in percent, e.g. 25%
   */
  @Column(name = "percent")
  private BigDecimal percent;

  /**
   * The discountable value net
   */
  @Column(name = "discountable_value_net")
  private BigDecimal discountableValueNet;

  /**
   * The discounted (computed) value net
   */
  @Column(name = "value_net")
  private BigDecimal valueNet;

  /**
   * The position amount
   */
  @Column(name = "position_amount")
  private int positionAmount;

  /**
   * Excluded from toString so printing does not trigger loading the lazy invoice or recurse into
   * it.
   */
  @ToString.Exclude
  @JoinColumn(name = "invoice_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private Invoice invoice;

  /**
   * Compares class and id value to the provided {@link Object}
   *
   * @param o the object to compare against
   *
   * @return true if both are equal, false otherwise
   */
  @Override
  public boolean equals(final Object o) {
    // Identity short-cut; it also makes an unsaved instance equal to itself, which the id check
    // below would reject.
    if (this == o) {
      return true;
    }
    // Hibernate.getClass unwraps lazy proxies, so a proxy for the invoice relation compares by the
    // entity class rather than the generated proxy subclass.
    if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o))) {
      return false;
    }

    InvoiceAddendumDiscount that = (InvoiceAddendumDiscount) o;
    // Two unsaved discounts with null ids are never equal; only persisted rows with the same id
    // match. that.getId() goes through the getter so a proxy loads its id.
    return ((this.id != null) && Objects.equals(this.id, that.getId()));
  }

  /**
   * Returns the object's class hashcode
   *
   * @return the hashcode
   */
  @Override
  public int hashCode() {
    // Constant per class so the hash stays the same when the sequence assigns the id on persist,
    // keeping the entity findable in hash sets.
    return getClass().hashCode();
  }

}

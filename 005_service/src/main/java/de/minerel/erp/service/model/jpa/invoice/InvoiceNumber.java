package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * This entity manages all available invoice numbers, which are used within any {@link Invoice}.
 */
@Entity(name = "InvoiceNumber")
@Table(name = "INVOICE_NUMBER")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceNumber extends EntityBase {

  /**
   * The id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_NUMBER_SEQ")
  @SequenceGenerator(sequenceName = "INVOICE_NUMBER_SEQ", allocationSize = 1,
      name = "INVOICE_NUMBER_SEQ"
  )
  private Long id;

  /**
   * The invoice number group
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "invoice_number_group")
  private EInvoiceNumberGroup invoiceNumberGroup;

  /**
   * The invoice year
   */
  @Column(name = "invoice_year")
  private Integer invoiceYear;

  /**
   * The current invoice number (which is numeric)
   */
  @Column(name = "invoice_number")
  private Long invoiceNumber;

  /**
   * Compares class and id value to the provided {@link Object}
   *
   * @param o the object to compare against
   *
   * @return true if both are equal, false otherwise
   */
  @Override
  public boolean equals(final Object o) {
    // Same instance is equal even before an id is assigned.
    if (this == o) {
      return true;
    }
    // Proxy-aware class check so a proxied number compares with a loaded one.
    if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o))) {
      return false;
    }

    InvoiceNumber that = (InvoiceNumber) o;
    // Equality is by sequence id only, not by group, year and number; two unsaved rows for the
    // same year are still different.
    return ((this.id != null) && Objects.equals(this.id, that.getId()));
  }

  /**
   * Returns the object's class hashcode
   *
   * @return the hashcode
   */
  @Override
  public int hashCode() {
    // Class hash keeps the value constant before and after the id is generated.
    return getClass().hashCode();
  }

}

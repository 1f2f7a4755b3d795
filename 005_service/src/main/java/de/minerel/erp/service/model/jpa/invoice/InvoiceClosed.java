package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * This entity represents a closed {@link Invoice}, referencing the closed invoice, the invoice
 * that closed it and the user who closed it.
 */
@Entity(name = "InvoiceClosed")
@Table(name = "INVOICE_CLOSED")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceClosed extends EntityBase {

  /**
   * The id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_CLOSED_SEQ")
  @SequenceGenerator(sequenceName = "INVOICE_CLOSED_SEQ", allocationSize = 1,
      name = "INVOICE_CLOSED_SEQ"
  )
  private Long id;

  /**
   * Nullable wrapper, so the flag may be true, false or unset.
   */
  @Column(name = "flag_closed")
  private Boolean flagClosed;

  @Column(name = "closed_on")
  private LocalDateTime closedOn;

  /**
   * Eagerly fetched and optional, so a closure may exist without a user.
   */
  @ToString.Exclude
  @JoinColumn(name = "closed_by_user_id")
  @ManyToOne(optional = true)
  private User closedByUser;

  /**
   * Both invoice relations are eager by default for ManyToOne and excluded from toString to avoid
   * printing whole invoice graphs.
   */
  @ToString.Exclude
  @JoinColumn(name = "closed_by_invoice_id")
  @ManyToOne
  private Invoice closedByInvoice;

  @ToString.Exclude
  @JoinColumn(name = "closed_invoice_id")
  @ManyToOne
  private Invoice closedInvoice;

  /**
   * Compares class and id value to the provided {@link Object}
   *
   * @param o the object to compare against
   *
   * @return true if both are equal, false otherwise
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Unwrapping proxies keeps the class comparison valid when either side is a Hibernate proxy.
    if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o))) {
      return false;
    }

    InvoiceClosed that = (InvoiceClosed) o;
    // Unsaved closures never equal another instance; ids decide once persisted.
    return ((this.id != null) && Objects.equals(this.id, that.getId()));
  }

  /**
   * Returns the object's class hashcode
   *
   * @return the hashcode
   */
  @Override
  public int hashCode() {
    // Constant per class so the hash does not change when the id is assigned.
    return getClass().hashCode();
  }

}

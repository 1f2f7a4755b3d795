package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.filestore.FileStore;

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
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * This entity represents an {@link Invoice}-attached {@link FileStore} file object.
 */
@Entity(name = "InvoiceAttachment")
@Table(name = "INVOICE_ATTACHMENT")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceAttachment extends EntityBase {

  /**
   * The id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_ATTACHMENT_SEQ")
  @SequenceGenerator(sequenceName = "INVOICE_ATTACHMENT_SEQ", allocationSize = 1,
      name = "INVOICE_ATTACHMENT_SEQ"
  )
  private Long id;

  /**
   * The invoice attachment type
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "invoice_attachment_type")
  private EInvoiceAttachmentType invoiceAttachmentType;

  /**
   * The descriptive name for the attachment
   */
  @Column(name = "name", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String name;

  /**
   * The time to live
   */
  @Column(name = "ttl", nullable = false)
  private LocalDateTime ttl;

  /**
   * The option to print the attachment
   */
  @Column(name = "option_print")
  private Boolean optionPrint;

  /**
   * The related invoice of this invoice attachment
   */
  @ToString.Exclude
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "invoice_id")
  private Invoice invoice;

  /**
   * The {@link FileStore} reference holding the attachment's file
   */
  @ToString.Exclude
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "file_store_id")
  private FileStore fileStore;

  /**
   * Holds the PDF-version of the {@link #fileStore}
   */
  @ToString.Exclude
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "file_store_pdf_id")
  private FileStore fileStorePDF;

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
    // Proxies of the lazy invoice, file store and PDF relations are unwrapped here, so a proxy and
    // a loaded attachment with the same id compare equal.
    if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o))) {
      return false;
    }

    InvoiceAttachment that = (InvoiceAttachment) o;
    // Both sides use getId(), which a Hibernate proxy answers; a null id means transient, and
    // transient attachments are only equal to themselves.
    return ((this.getId() != null) && Objects.equals(this.getId(), that.getId()));
  }

  /**
   * Returns the object's class hashcode
   *
   * @return the hashcode
   */
  @Override
  public int hashCode() {
    // Class-based hash is stable across persist, when the id changes from null to a sequence
    // value, at the cost of every attachment sharing one bucket.
    return getClass().hashCode();
  }

}

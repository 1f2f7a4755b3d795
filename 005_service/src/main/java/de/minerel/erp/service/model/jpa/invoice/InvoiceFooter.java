package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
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
 * This entity holds the footer data, which is used for a footer data block in every {@link Invoice}
 * within the company (there should be only 1).
 * <p>
 * It represents one block within the footer, with different settings
 * The sequence is symbolized as following:
 * <p>
 * Column1<br />
 * Column2<br />
 * Column3<br />
 * <p>
 * Column4<br />
 * Column5<br />
 * <p>
 * Hence in PSQL this could be inserted to:
 * <p>
 * INSERT INTO INVOICE_FOOTER (ID, FLAG_DEFAULT, COLUMN_1, COLUMN_2, COLUMN_3, COLUMN_4, COLUMN_5) VALUES
 * (1, true,
 * '&lt;company name&gt;',
 * '&lt;street&gt;',
 * '&lt;postal code and city&gt;',
 * null,
 * '&lt;e-mail&gt;');
 */
@Entity(name = "Invoice_Footer")
@Table(name = "INVOICE_FOOTER")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceFooter extends EntityBase {

  /**
   * The id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_FOOTER_SEQ")
  @SequenceGenerator(sequenceName = "INVOICE_FOOTER_SEQ", allocationSize = 1,
      name = "INVOICE_FOOTER_SEQ"
  )
  @Access(AccessType.PROPERTY)
  private Long id;

  /**
   * The default-flag. Should be set only for one entity.
   */
  @Column(name = "flag_default")
  private Boolean flagDefault;

  /**
   * The text of the 1st column
   */
  @Column(name = "column_1", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String column1;

  /**
   * The text of the 2nd column
   */
  @Column(name = "column_2", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String column2;

  /**
   * The text of the 3rd column
   */
  @Column(name = "column_3", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String column3;

  /**
   * The text of the 4th column
   */
  @Column(name = "column_4", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String column4;

  /**
   * The text of the 5th column
   */
  @Column(name = "column_5", length = 250)
  @Convert(converter = NullStringConverter.class)
  private String column5;

  /**
   * Compares class and id value to the provided (generic) {@link Object}
   *
   * @param o the object to compare against
   *
   * @return true if both are equal, false otherwise
   */
  @Override
  public boolean equals(final Object o) {
    // Returns early for the same instance, including an unsaved footer whose id is still null.
    if (this == o) {
      return true;
    }
    // Hibernate.getClass resolves proxies, so class equality holds between a proxy and the real
    // footer.
    if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o))) {
      return false;
    }

    // The id field is read directly; with property access on the id, a proxy's field may be unset,
    // which this comparison depends on not happening for the argument.
    InvoiceFooter entity = (InvoiceFooter) o;
    // A null id on this side gives false, so unsaved footers are only equal by identity.
    return ((this.id != null) && Objects.equals(this.id, entity.id));
  }

  /**
   * Returns the object's class hashcode
   *
   * @return the hashcode
   */
  @Override
  public int hashCode() {
    // Hash ignores the id so it survives persisting; all footers share one hash value.
    return getClass().hashCode();
  }

}

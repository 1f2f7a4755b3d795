/*
 * JPA entity for an INVOICE_MEASUREMENT row that links one Measurement to one Invoice through the
 * measurement_id and invoice_id foreign keys. Its id comes from a database sequence, and equality
 * follows that id.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.invoice.Invoice;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * Link between an invoice and a measurement.
 */
@Entity(name = "InvoiceMeasurement")
@Table(name = "INVOICE_MEASUREMENT")
@Getter
@Setter
@ToString(callSuper = true)
public class InvoiceMeasurement extends EntityBase {

	/**
	 * With allocationSize 1, each insert fetches its own value from INVOICE_MEASUREMENT_SEQ rather
	 * than drawing on a preallocated block.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "INVOICE_MEASUREMENT_SEQ")
	@SequenceGenerator(sequenceName = "INVOICE_MEASUREMENT_SEQ", allocationSize = 1, name = "INVOICE_MEASUREMENT_SEQ")
	private Long id;

	/**
	 * Loaded lazily and left out of toString, so printing the link does not load the Measurement.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "measurement_id")
	@ToString.Exclude
	private Measurement measurement;

	/**
	 * Also lazy and excluded from toString, so the Invoice is not loaded by printing either.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "invoice_id")
	@ToString.Exclude
	private Invoice invoice;


	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
			return false;
		}
		final InvoiceMeasurement that = (InvoiceMeasurement) o;
		// Before the sequence assigns an id, an instance equals only itself.
		return id != null && Objects.equals(id, that.getId());
	}

	@Override
	public int hashCode() {

		// A per-class constant keeps the hash unchanged when the id is generated on persist.
		return getClass().hashCode();
	}
}

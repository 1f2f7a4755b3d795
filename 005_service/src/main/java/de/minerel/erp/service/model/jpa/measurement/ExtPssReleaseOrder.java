/*
 * JPA entity that maps one row of EXT__PSS_RELEASE_ORDER, keyed by an externally supplied PSS id
 * and holding reference, quotation, project, order, place and state strings plus creation and
 * update times. Equality follows the id, and getters, setters and toString come from Lombok.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.helper.NullStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

/**
 * External PSS release order.
 */
@Entity
@Table(name = "EXT__PSS_RELEASE_ORDER")
@Getter
@Setter
@ToString
public class ExtPssReleaseOrder {

	/**
	 * No generator is declared, so pssId must be assigned before the entity is persisted.
	 */
	@Id
	@Column(name = "pss_id")
	private Long pssId;

	/**
	 * Not nullable and not updatable, so it must be set before the first insert, and later changes
	 * to it are not written back.
	 */
	@Column(name = "created_on", nullable = false, updatable = false)
	protected LocalDateTime createdOn;

	@Column(name = "updated_on")
	protected LocalDateTime updatedOn;

	@Column(name = "reference_id", length = 50, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String referenceId;

	@Column(name = "quotation_number", length = 12, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String quotationNumber;

	@Column(name = "project_number", length = 250, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String projectNumber;

	@Column(name = "release_order_number", length = 250, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String releaseOrderNumber;

	@Column(name = "place", length = 250, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String place;

	@Column(name = "pss_state", length = 50, nullable = true)
	@Convert(converter = NullStringConverter.class)
	private String pssState;

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		// Hibernate.getClass resolves lazy proxies to the entity class, so a proxy and a loaded
		// instance of the same row can still compare equal.
		if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) {
			return false;
		}
		final ExtPssReleaseOrder that = (ExtPssReleaseOrder) o;
		// An instance with a null pssId equals only itself.
		return pssId != null && Objects.equals(pssId, that.getPssId());
	}

	@Override
	public int hashCode() {

		// The hash ignores pssId, so it does not change when the id is assigned.
		return getClass().hashCode();
	}


}

/*
 * Persists a sheet number value, optionally tied to a Quotation through the field stage. Its id
 * comes from its own sequence, and equality is based on that id.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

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

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "MeasurementSheetNumber")
@Table(name = "MEASUREMENT_SHEET_NUMBER")
public class MeasurementSheetNumber extends EntityBase {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_SHEET_NUMBER_SEQ")
    @SequenceGenerator(sequenceName = "MEASUREMENT_SHEET_NUMBER_SEQ", allocationSize = 1, name = "MEASUREMENT_SHEET_NUMBER_SEQ")
    private Long id;

    /**
     * Left out of toString so that logging does not touch the lazy proxy, which could load the
     * quotation or fail outside a session.
     */
    @ToString.Exclude
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "stage_id")
    private Quotation stage;

    @Column(name = "sheet_number_value")
    private Long sheetNumberValue;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Hibernate.getClass resolves a proxy to its entity class, so a lazily loaded proxy and a
        // loaded instance of the same row both pass this check.
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        final MeasurementSheetNumber that = (MeasurementSheetNumber) o;
        // Instances with a null id equal only themselves, while saved instances match on id, e.g.
        // two instances with id 7.
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    // constant per class, so the hash does not change once the id is assigned
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

/*
 * Records one state entry for a Measurement, giving the state, the time it began and the reason,
 * as a row in MEASUREMENT_STATE with a sequence-assigned id. Because the link is many-to-one,
 * several entries can refer to the same measurement. Equality is based on the database id.
 */
package de.minerel.erp.service.model.jpa.measurement;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;

import jakarta.persistence.Column;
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

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "MeasurementState")
@Table(name = "MEASUREMENT_STATE")
public class MeasurementState extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MEASUREMENT_STATE_SEQ")
    @SequenceGenerator(sequenceName = "MEASUREMENT_STATE_SEQ", allocationSize = 1, name = "MEASUREMENT_STATE_SEQ")
    private Long id;

    /**
     * Stored by constant name, so reordering EMeasurementState constants is harmless, but renaming
     * one breaks loading of rows that hold the old name. Names must fit in 50 characters.
     */
    @Column(name = "measurement_state", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementState measurementState;

    @Column(name = "measurement_state_on")
    private LocalDateTime measurementStateSince;

    @Column(name = "measurement_state_reason", length = 50)
    @Enumerated(EnumType.STRING)
    private EMeasurementStateReason measurementStateReason;

    /**
     * Left out of toString so that logging does not load the lazy measurement.
     */
    @ToString.Exclude
    @JoinColumn(name = "measurement_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private Measurement measurement;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        final MeasurementState that = (MeasurementState) o;
        // Two unsaved entries with null ids never match, so both stay in a HashSet until they are
        // saved.
        return this.id != null && Objects.equals(this.id, that.getId());
    }

    // constant per class, so the hash does not change once the id is assigned
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}

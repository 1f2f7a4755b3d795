/*
 * Maps one row of SYNC_LOG: an origin, a reference type and id naming the synced record, and a
 * message of up to 4000 characters. @Data with callSuper generates accessors, plus equals,
 * hashCode and toString over all fields and the base part.
 */
package de.minerel.erp.service.model.jpa.sync;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One log line of a sync with an outside system, tied to the referenced record (type plus id).
 */
@Entity(name = "SyncLog")
@Table(name = "SYNC_LOG")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SyncLog extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SYNC_LOG_SEQ")
    @SequenceGenerator(name = "SYNC_LOG_SEQ", sequenceName = "SYNC_LOG_SEQ", allocationSize = 1)
    private Long id;

    /**
     * The origin reuses the measurement origin enum and, like the reference type, is stored by
     * constant name in a non-null column.
     */
    @Column(name = "origin", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EMeasurementOrigin origin;

    @Column(name = "reference_type", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private EReferenceType referenceType;

    /**
     * A plain number, not a foreign key; only referenceType says which kind of record it points
     * to.
     */
    @Column(name = "reference_id", nullable = false)
    private Long referenceId;

    @Column(name = "message", length = 4000)
    private String message;
}

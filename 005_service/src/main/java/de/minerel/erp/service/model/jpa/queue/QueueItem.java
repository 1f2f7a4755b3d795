/*
 * JPA entity for a row of QUEUE_ITEM recording that a record was created, updated or deleted,
 * named by reference type and id, with a failure amount column. Lombok @Data makes equals and
 * hashCode cover every field plus the superclass's.
 */
package de.minerel.erp.service.model.jpa.queue;

import de.minerel.erp.service.helper.NullIntegerConverter;
import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
 * Simulated Queue - Object; If something is created, updated or deleted, this very object will be populated with reference information to this very object.
 */
@Entity(name = "QueueItem")
@Table(name = "QUEUE_ITEM")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueueItem extends EntityBase {

    /**
     * Primitive int, so an unsaved item has id 0; since equals includes id, two unsaved items with
     * equal fields compare equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "QUEUE_SEQ")
    @SequenceGenerator(name = "QUEUE_SEQ", sequenceName = "QUEUE_SEQ", allocationSize = 1)
    private int id;

    @Column(name = "queue_item_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private EQueueItemType queueItemType;

    @Column(name = "reference_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private EReferenceType referenceType;

    /**
     * Meaningful only together with referenceType, which names the kind of record this id belongs
     * to.
     */
    @Column(name = "reference_id", nullable = false)
    private Long referenceId;

    @Column(name = "failure_amount", nullable = false)
    @Convert(converter = NullIntegerConverter.class)
    private Integer failureAmount;

}

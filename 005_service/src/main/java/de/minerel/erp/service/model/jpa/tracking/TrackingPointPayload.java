/*
 * Maps one row of TRACKING_POINT_PAYLOAD, a key of up to 100 characters with a value of up to
 * 2000, belonging to one tracking point. @Data generates equals, hashCode and toString over key,
 * value, id and the base part.
 */
package de.minerel.erp.service.model.jpa.tracking;

import de.minerel.erp.service.model.jpa.EntityBase;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One key/value entry of a tracking point.
 */
@Entity(name = "TrackingPointPayload")
@Table(name = "TRACKING_POINT_PAYLOAD")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TrackingPointPayload extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "TRACKING_POINT_PAYLOAD_SEQ")
    @SequenceGenerator(name = "TRACKING_POINT_PAYLOAD_SEQ", sequenceName = "TRACKING_POINT_PAYLOAD_SEQ", allocationSize = 1)
    private Long id;

    @Column(name = "payload_key", length = 100, nullable = false)
    private String key;

    @Column(name = "payload_value", length = 2000)
    private String value;

    /**
     * Owning side of the link, and tracking_point_id is not nullable, so the point must be set
     * before flush. Excluded from equals, hashCode and toString, so those do not load the point or
     * recurse into its payload list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tracking_point_id", nullable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private TrackingPoint trackingPoint;
}

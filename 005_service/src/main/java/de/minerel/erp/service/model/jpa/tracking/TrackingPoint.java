/*
 * Maps one row of TRACKING_POINT, a category enum and a key, and owns its payload entries. Saving,
 * merging or removing the point cascades to the list, and entries dropped from the list are
 * deleted.
 */
package de.minerel.erp.service.model.jpa.tracking;

import de.minerel.erp.service.model.jpa.EntityBase;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A point of UI use the client reports (category plus key), with its key/value payload.
 */
@Entity(name = "TrackingPoint")
@Table(name = "TRACKING_POINT")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TrackingPoint extends EntityBase {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "TRACKING_POINT_SEQ")
    @SequenceGenerator(name = "TRACKING_POINT_SEQ", sequenceName = "TRACKING_POINT_SEQ", allocationSize = 1)
    private Long id;

    @Column(name = "category", length = 50, nullable = false)
    @Enumerated(EnumType.STRING)
    private ETrackingCategory category;

    /**
     * The key is required and limited to 100 characters.
     */
    @Column(name = "tracking_key", length = 100, nullable = false)
    private String key;

    /**
     * Inverse side of TrackingPointPayload.trackingPoint, so each entry's trackingPoint must be
     * set to this point, since only that column is stored. Excluded from equals, hashCode and
     * toString, so those neither load the list nor recurse between the two sides.
     */
    @OneToMany(mappedBy = "trackingPoint", cascade = CascadeType.ALL, orphanRemoval = true)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<TrackingPointPayload> payload;
}

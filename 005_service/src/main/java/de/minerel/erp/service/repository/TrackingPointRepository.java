package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * RepositoryClass: TrackingPointRepository
 */
public interface TrackingPointRepository extends JpaRepository<TrackingPoint, Long> {
}

/*
 * Measurement repository that overrides the two Specification-based findAll methods so that the
 * listed associations load in the same query through FETCH entity graphs.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.util.List;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EagerMeasurementRepository
        extends
        JpaRepository<Measurement, Long>,
        JpaSpecificationExecutor<Measurement>,
        BaseRepository {

    /**
     * Unpaged variant: besides the release order, its pssReleaseOrder and the quotation, it also
     * fetches the measurementPositions collection and each assigned user's userCostCenters.
     */
    @Override
    @EntityGraph(
            attributePaths = {
                    "releaseOrder",
                    "releaseOrder.pssReleaseOrder",
                    "measurementPositions",
                    "assignedUser",
                    "assignedUser.userCostCenters",
                    "quotation"
            },
            type = EntityGraph.EntityGraphType.FETCH
    )
    List<Measurement> findAll(
            @Nullable final Specification<Measurement> spec
                             );


    /**
     * Paged variant that fetches invoice and leaves out the collections measurementPositions and
     * assignedUser.userCostCenters. A null spec applies no filter. A Page result also needs a
     * count query, which Spring Data derives from the specification.
     */
    @Override
    @EntityGraph(
            attributePaths = {
                    "releaseOrder",
                    "releaseOrder.pssReleaseOrder",
                    "assignedUser",
                    "quotation",
                    "invoice"
            },
            type = EntityGraph.EntityGraphType.FETCH
    )
    Page<Measurement> findAll(
            @Nullable final Specification<Measurement> spec,
            @NonNull final Pageable pageable
                             );
}

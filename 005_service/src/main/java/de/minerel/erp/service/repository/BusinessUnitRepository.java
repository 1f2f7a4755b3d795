/*
 * Spring Data repository for BusinessUnit with three JPQL queries: all units, units not in the
 * DELETED state, and the root. findRoot wraps its result in an Optional, so more than one
 * undeleted unit without a parent makes the query fail rather than pick one.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BusinessUnitRepository extends JpaRepository<BusinessUnit, Long> {

    @Nonnull
    @Query("select b from BusinessUnit b order by b.id")
    List<BusinessUnit> findAllIncludeDeleted();

    /**
     * The JPQL names the enum constant by its fully qualified name; in SQL, a row whose
     * entityState is null also fails the <> test and is left out.
     */
    @Nonnull
    @Query("select b from BusinessUnit b " +
           "where b.entityState <> de.minerel.erp.service.model.jpa.EntityState.DELETED " +
           "order by b.id")
    List<BusinessUnit> findAllExcludeDeleted();

    /**
     * The root is the one unit without a parent.
     */
    @Nonnull
    @Query("select b from BusinessUnit b where b.parent is null " +
           "and b.entityState <> de.minerel.erp.service.model.jpa.EntityState.DELETED")
    Optional<BusinessUnit> findRoot();
}

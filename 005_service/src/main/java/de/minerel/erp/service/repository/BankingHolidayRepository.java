/*
 * Spring Data JPA repository for BankingHoliday, with specification factories for entity-state
 * filtering and a JPQL query that picks the holidays relevant to one month. An empty state set
 * yields an empty Optional rather than a specification.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;
import de.minerel.erp.service.model.jpa.generic.EFederalState;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface BankingHolidayRepository extends JpaRepository<BankingHoliday, Long>, JpaSpecificationExecutor<BankingHoliday> {

    @Nonnull
    static Optional<Specification<BankingHoliday>> onlyValid() {
        // Same as entityStatesIn with just VALID, so the Optional is never empty.
        return entityStatesIn(ImmutableSet.of(EntityState.VALID));
    }

    @Nonnull
    static Optional<Specification<BankingHoliday>> entityStatesIn(@NonNull final Iterable<EntityState> entityStates) {
        if (Iterables.isEmpty(entityStates)) {
            return Optional.empty();
        }
        final Specification<BankingHoliday> specification = (root, query, builder) -> root.get("entityState").in(ImmutableSet.copyOf(entityStates));
        return Optional.of(specification);
    }

    @Query("select b from BankingHoliday b where " +
            " b.entityState in :entityStates " +
            " AND " +
            " (b.federalState IS NULL OR b.federalState in :federalStates) " +
            " AND " +
            " ( " +
            " (b.flagEachYear = true AND b.month = :month) OR " +
            "  (b.year = :year AND b.month = :month) " +
            ") ")
    @Nonnull
    Iterable<BankingHoliday> relevantBankingHolidays(@NonNull final Iterable<EntityState> entityStates,
                                                     @NonNull final Iterable<EFederalState> federalStates,
                                                     final int month,
                                                     final int year);

}

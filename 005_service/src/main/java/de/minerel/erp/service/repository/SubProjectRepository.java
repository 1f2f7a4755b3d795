/*
 * Spring Data repository for SubProject rows: paged selection by search-index state, a bulk update
 * of that state, and a static factory of Specification filters. A caller can fetch rows in given
 * states, process them, and then set their new state by id with updateSearchIndexState. Filter
 * factories return an empty Optional on blank or empty input, so absent filters can be dropped
 * before they are combined.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Path;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RepositoryClass: SubProjectRepository
 */
@Repository
public interface SubProjectRepository extends JpaRepository<SubProject, Long>, JpaSpecificationExecutor<SubProject> {

    /**
     * Selects rows whose searchIndexState is in the given set; the Pageable caps the batch size,
     * and the query sets no ordering.
     */
    @Query(value = "SELECT s FROM SubProject s WHERE   s.searchIndexState in :searchIndexStates")
    @Nonnull
    List<SubProject> findAllUnIndexed(@Param(value = "searchIndexStates") @NonNull final Iterable<ESearchIndexState> searchIndexStates,
                                      @NonNull final Pageable pageable);

    /**
     * Bulk JPQL update that returns the number of rows changed; it bypasses the persistence
     * context, so SubProject entities already loaded keep their old state, and it needs an active
     * transaction.
     */
    @Modifying
    @Query(value = "update SubProject s set s.searchIndexState = :searchIndexState where s.id in :subProjectIds")
    int updateSearchIndexState(@Param(value = "searchIndexState") @NonNull final ESearchIndexState eSearchIndexState,
                               @Param(value = "subProjectIds") @NonNull final Iterable<Long> subProjectIds);

    final class SubProjectSpecifications {

        @Nonnull
        public static Specification<SubProject> identity() {
            return (root, query, builder) -> root.isNotNull();
        }

        @Nonnull
        public static Optional<Specification<SubProject>> qEntityIdIn(@NonNull final Iterable<Long> qEntityIDs) {
            if (Iterables.isEmpty(qEntityIDs)) {
                return Optional.empty();
            }
            final Specification<SubProject> specification = (root, query, builder) -> {
                final Join<SubProject, QEntity> qEntity = root.join("qEntity");
                // Inner join on qEntity, so subprojects without one never match; the id set is
                // copied when the predicate is built.
                return qEntity.get("id").in(ImmutableSet.copyOf(qEntityIDs));
            };

            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<SubProject>> nameLike(@NonNull final String value) {
            if (StringUtils.isBlank(value)) {
                return Optional.empty();
            }
            final String valueLowerCased = StringUtils.lowerCase(value);
            final Specification<SubProject> specification = (root, query, builder) -> {
                final Path<String> name = root.get("name");
                // The input is lowercased first and trimmed here, so " North " becomes %north%,
                // which is matched against lower(name).
                return builder.like(builder.lower(name), "%" + StringUtils.trimToEmpty(valueLowerCased) + "%");
            };
            return Optional.of(specification);
        }

        @Nonnull
        public static Optional<Specification<SubProject>> conjunction(@NonNull final Iterable<Specification<SubProject>> specs) {
            // Returns an empty Optional when no non-null spec remains, unlike the two-argument
            // overload, which always returns a specification.
            return Streams.stream(specs)
                    .filter(Objects::nonNull)
                    .reduce(Specification::and);
        }

        @Nonnull
        public static Specification<SubProject> conjunction(@NonNull final Specification<SubProject> identity,
                                                            @NonNull final Iterable<Specification<SubProject>> rest) {
            // ANDs each item of rest onto the given seed in iteration order, so with an empty rest
            // the seed alone is returned.
            Specification<SubProject> start = identity;
            for (final Specification<SubProject> item : rest) {
                start = start.and(item);
            }
            return start;
        }

        @Nonnull
        public static Optional<Specification<SubProject>> disjunction(@NonNull final Iterable<Specification<SubProject>> specs) {
            // Nulls are skipped and the rest are ORed; the Optional is empty when none remain.
            return Streams.stream(specs)
                    .filter(Objects::nonNull)
                    .reduce(Specification::or);
        }
    }
}

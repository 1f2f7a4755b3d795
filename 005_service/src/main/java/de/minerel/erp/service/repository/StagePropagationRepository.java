/*
 * Spring Data repository for StagePropagation rows, which carry a processing state, a batch number
 * and a source quotation (stageFrom). JPQL queries fetch unprocessed work in id order and list
 * processed or pending batch numbers for source stages. The static factories build Specification
 * filters that return an empty Optional on empty input and are merged with conjunction.
 */
package de.minerel.erp.service.repository;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;

import jakarta.persistence.criteria.Join;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * RepositoryClass: StagePropagationRepository
 */
public interface StagePropagationRepository extends JpaRepository<StagePropagation, Long>, JpaSpecificationExecutor<StagePropagation> {

    /**
     * Selects rows still UNPROCESSED, lowest id first; the Pageable caps how many are taken per
     * call, so PageRequest.of(0, 10) yields the ten lowest ids.
     */
    @Query("select sp from StagePropagation sp where sp.processingState = 'UNPROCESSED' order by sp.id asc")
    @Nonnull
    List<StagePropagation> nextUnprocessed(final Pageable pageable);

    /**
     * Distinct batch numbers of processed rows for the given source stages, highest first; with a
     * Pageable of size 1 the single element is the highest processed batch.
     */
    @Query("select distinct sp.batch from StagePropagation sp join sp.stageFrom sf where sp.processingState = 'PROCESSED' AND sf.id in :stageFromIds order by sp.batch desc")
    @Nonnull

    List<Long> lastBatch(@Param(value = "stageFromIds") @NonNull final Iterable<Long> stageFromIds, @NonNull final Pageable pageable);

    /**
     * Batch numbers that still hold any UNPROCESSED row for the given source stages, in no set
     * order; a non-empty result means those batches still have pending rows.
     */
    @Query("select distinct sp.batch from StagePropagation sp join sp.stageFrom sf where sp.processingState = 'UNPROCESSED' AND sf.id in :stageFromIds")
    @Nonnull
    List<Long> unfinishedBatches(@Param(value = "stageFromIds") @NonNull final Iterable<Long> stageFromIds);


    @Nonnull
    static Optional<Specification<StagePropagation>> processingStateIn(@NonNull final Iterable<EProcessingState> processingStates) {
        if (Iterables.isEmpty(processingStates)) {
            return Optional.empty();
        }
        final Specification<StagePropagation> specification = (root, query, builder) ->
                root.get("processingState").in(ImmutableSet.copyOf(processingStates));
        return Optional.of(specification);
    }

    @Nonnull
    static Optional<Specification<StagePropagation>> batchIn(@NonNull final Iterable<Long> batches) {
        if (Iterables.isEmpty(batches)) {
            return Optional.empty();
        }
        final Specification<StagePropagation> specification = (root, query, builder) ->
                root.get("batch").in(ImmutableSet.copyOf(batches));
        return Optional.of(specification);
    }

    @Nonnull
    static Optional<Specification<StagePropagation>> sourceStageIdIn(@NonNull final Iterable<Long> ids) {
        if (Iterables.isEmpty(ids)) {
            return Optional.empty();
        }
        final Specification<StagePropagation> specification = (root, query, builder) -> {
            final Join<StagePropagation, Quotation> stageFrom = root.join("stageFrom");
            // Joins stageFrom with an inner join and matches its id; the list copy keeps
            // duplicates, which do not change the result.
            return stageFrom.get("id").in(ImmutableList.copyOf(ids));
        };
        return Optional.of(specification);
    }

    @Nonnull
    static Specification<StagePropagation> conjunction(@NonNull final Iterable<Specification<StagePropagation>> specs) {
        // Nulls are dropped and the rest are ANDed in order; identity() is used only when nothing
        // remains, so an empty input matches every row.
        return Streams.stream(specs)
                .filter(Objects::nonNull)
                .reduce(Specification::and)
                .orElse(identity());
    }

    @Nonnull
    static Specification<StagePropagation> identity() {
        return (root, query, builder) -> root.isNotNull();
    }
}

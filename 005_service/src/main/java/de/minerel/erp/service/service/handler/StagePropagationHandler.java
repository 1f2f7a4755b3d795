/*
 * Handles StagePropagation entities on top of BaseHandler and adds read queries over them. The
 * four hooks return each entity unchanged. lastBatches and unfinishedBatches return batch numbers
 * for a set of source stages, list fetches the rows of chosen batches, and nextUnprocessed fetches
 * a single row. Each one hands the actual query to StagePropagationRepository, and list builds its
 * filter from that repository's static specification helpers.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.repository.StagePropagationRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class StagePropagationHandler extends BaseHandler<StagePropagation> {

    private static final Logger log = LogManager.getLogger(StagePropagationHandler.class);

    private final StagePropagationRepository stagePropagationRepository;

    @Autowired
    public StagePropagationHandler(final StandardPersistenceHelper standardPersistenceHelper, final StagePropagationRepository stagePropagationRepository) {
        super(standardPersistenceHelper, stagePropagationRepository);
        this.stagePropagationRepository = stagePropagationRepository;
    }

    @Override
    protected Class<StagePropagation> clazz() {
        return StagePropagation.class;
    }

    @Override
    @Nonnull
    protected StagePropagation beforeUpdate(@NonNull final StagePropagation item) {
        // do nothing yet
        return item;
    }

    @Override
    @Nonnull
    protected StagePropagation beforeDelete(@NonNull final StagePropagation item) {
        return item;
    }

    @Override
    @Nonnull
    protected StagePropagation afterUpdate(@NonNull final StagePropagation item) {
        return item;
    }

    @Override
    @Nonnull
    protected StagePropagation afterDelete(@NonNull final StagePropagation item) {
        return item;
    }

    // custom finder methods

    @Nonnull
    public Iterable<Long> lastBatches(@NonNull final Iterable<Long> filterStageIds, final int size) {
        // PageRequest.of(0, size) asks for the first page only, so at most size batch values come
        // back; Spring Data rejects a size below one with IllegalArgumentException.
        return this.stagePropagationRepository.lastBatch(filterStageIds, PageRequest.of(0, size));
    }

    @Nonnull
    public Iterable<Long> unfinishedBatches(@NonNull final Iterable<Long> filterStageIds) {
        return this.stagePropagationRepository.unfinishedBatches(filterStageIds);
    }

    @Nonnull
    public Iterable<StagePropagation> list(@NonNull final Iterable<Long> filterStageIds, @NonNull final Iterable<Long> batches, final boolean showProcessed) {
        final ImmutableList.Builder<Specification<StagePropagation>> specsBuilder = ImmutableList.builder();

        final Iterable<EProcessingState> processingStates;
        // With showProcessed true the filter admits both UNPROCESSED and PROCESSED rows; otherwise
        // it admits only UNPROCESSED rows.
        if (showProcessed) {
            processingStates = ImmutableSet.of(EProcessingState.UNPROCESSED, EProcessingState.PROCESSED);
        } else {
            processingStates = ImmutableSet.of(EProcessingState.UNPROCESSED);
        }

        // Each helper returns an Optional and only present specifications are added, so the final
        // query ANDs together whichever of the three filters exist.
        StagePropagationRepository.processingStateIn(processingStates).ifPresent(specsBuilder::add);
        StagePropagationRepository.batchIn(batches).ifPresent(specsBuilder::add);
        StagePropagationRepository.sourceStageIdIn(filterStageIds).ifPresent(specsBuilder::add);

        final ImmutableList<Specification<StagePropagation>> globalSpecs = specsBuilder.build();

        final Sort sort = Sort.by(Sort.Order.desc("id"));
        // The result is sorted by id descending and capped at the first 1,000 rows. For example,
        // batches {5}, stages {1, 2} and showProcessed false yield at most 1,000 UNPROCESSED rows
        // of batch 5 from stage 1 or 2, newest id first.
        final PageRequest pageRequest = PageRequest.of(0, 1_000, sort);
        final Specification<StagePropagation> conjunction = StagePropagationRepository.conjunction(globalSpecs);

        return this.stagePropagationRepository.findAll(conjunction, pageRequest);
    }

    @Nonnull
    public Iterable<StagePropagation> nextUnprocessed() {
        // A page of size one limits the result to at most one row; the repository query decides
        // which row comes first.
        return this.stagePropagationRepository.nextUnprocessed(PageRequest.of(0, 1));
    }

}

/*
 * Spring service that loads QuotationPosition rows in three ways: by id, by reference position
 * within one stage, and through a filtered search built from JPA Specifications. The two bulk
 * loaders drop nulls and duplicates, then split the input into chunks sized by JpaConfig's
 * database clause limit. They query the chunks through a parallel stream and gather the results
 * into one immutable list. The search turns free text into per-token specifications and adds stage
 * id, stage text and position type filters. These are combined into one specification for a single
 * sorted page. The update and delete hooks return positions unchanged.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.JpaConfig;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.repository.StagePositionRepository;
import de.minerel.erp.service.repository.StagePositionRepository.QuotationPositionSpec;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class StagePositionHandler extends BaseHandler<QuotationPosition> {

    private static final Logger log = LogManager.getLogger(StagePositionHandler.class);
    /**
     * Supplies the largest number of values a single query clause may hold, which sets the chunk
     * size for the bulk loaders.
     */
    private final JpaConfig jpaConfig;
    private final StagePositionRepository stagePositionRepository;

    @Autowired
    public StagePositionHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final JpaConfig jpaConfig,
            final StagePositionRepository stagePositionRepository) {
        super(standardPersistenceHelper, stagePositionRepository);
        this.jpaConfig = jpaConfig;
        this.stagePositionRepository = stagePositionRepository;
    }

    @Override
    protected Class<QuotationPosition> clazz() {
        return QuotationPosition.class;
    }

    /**
     * Each of the four hooks returns the item as given.
     */
    @Override
    protected @Nonnull QuotationPosition beforeUpdate(final @NonNull QuotationPosition item) {
        return item;
    }

    @Override
    protected @Nonnull QuotationPosition beforeDelete(final @NonNull QuotationPosition item) {
        return item;
    }

    @Override
    protected @Nonnull QuotationPosition afterUpdate(final @NonNull QuotationPosition item) {
        return item;
    }

    @Override
    protected @Nonnull QuotationPosition afterDelete(final @NonNull QuotationPosition item) {
        return item;
    }

    /**
     * Example: with a limit of 1000 and 2500 distinct non-null ids, the set splits into chunks of
     * 1000, 1000 and 500, giving three findAllById calls. Ids with no row are simply absent from
     * the result and raise no error. The limit must be positive, or Iterables.partition throws
     * IllegalArgumentException.
     */
    public @Nonnull List<QuotationPosition> byIds(final @NonNull Iterable<Long> stagePositionIds) {
        final int databaseClauseLimit = this.jpaConfig.getDatabaseClauseLimit();

        // Removes nulls and repeated ids so no chunk carries them. The result order then follows
        // this set's iteration order, not the caller's order.
        final Set<Long> uniqueStagePositionIds = Streams.stream(stagePositionIds)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        final Iterable<List<Long>> partitions = Iterables.partition(uniqueStagePositionIds, databaseClauseLimit);

        final ImmutableList.Builder<QuotationPosition> positionBuilder = ImmutableList.builder();
        // The chunks are queried concurrently. Draining the stream through iterator keeps the
        // chunks' encounter order while filling the builder.
        positionBuilder.addAll(
                Streams.stream(partitions).parallel()
                        .flatMap(partition -> this.stagePositionRepository.findAllById(partition).stream())
                        .iterator()
        );
        return positionBuilder.build();
    }

    /**
     * Applies the same chunking as byIds to positions. Each chunk is queried for rows in the given
     * stage whose reference position is in that chunk. Duplicate input positions are removed
     * according to QuotationPosition's own equals and hashCode.
     */
    public @Nonnull List<QuotationPosition> allByReferencePosition(
            final @NonNull Quotation stage,
            final @NonNull Iterable<QuotationPosition> stagePositions
    ) {
        final int databaseClauseLimit = this.jpaConfig.getDatabaseClauseLimit();

        final Set<QuotationPosition> uniqueStagePositions = Streams.stream(stagePositions)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        final Iterable<List<QuotationPosition>> positionPartitions = Iterables.partition(uniqueStagePositions, databaseClauseLimit);

        final ImmutableList.Builder<QuotationPosition> positionBuilder = ImmutableList.builder();
        positionBuilder.addAll(
                Streams.stream(positionPartitions).parallel()
                        .flatMap(partition -> this.stagePositionRepository.findAllByReferencePositionIn(stage, partition).stream())
                        .iterator()
        );
        return positionBuilder.build();
    }

    public @Nonnull Page<QuotationPosition> positions(
            final @NonNull Iterable<Long> stageIds,
            final @NonNull Iterable<EPositionType> positionTypes,
            final @NonNull String filterStageText,
            final @NonNull String filterText
    ) {
        // Splits on single spaces and trims each piece, and the set drops repeated tokens. For
        // example, "bolt  m8 bolt" yields "bolt", "" and "m8", because the double space leaves an
        // empty token. An empty filterText yields one empty token.
        final Iterable<String> tokens = ImmutableSet.copyOf(Splitter.on(' ').trimResults().split(filterText));
        final ImmutableList.Builder<Specification<QuotationPosition>> specsBuilder = ImmutableList.builder();

        for (final String token : tokens) {
            // Collects the short-text condition for this one token. A token adds a condition only
            // when the spec helpers return a value.
            final ImmutableList.Builder<Specification<QuotationPosition>> localSpecsBuilder = ImmutableList.builder();
            QuotationPositionSpec.shortTextLike(token).ifPresent(localSpecsBuilder::add);

            final ImmutableList<Specification<QuotationPosition>> localSpecs = localSpecsBuilder.build();
            QuotationPositionSpec.disjunction(localSpecs).ifPresent(specsBuilder::add);
        }

        // Each of these filters is added only when its helper returns a spec, so an absent value
        // adds no condition rather than a null one.
        QuotationPositionSpec.stageIdsIn(stageIds).ifPresent(specsBuilder::add);
        QuotationPositionSpec.stageText(filterStageText).ifPresent(specsBuilder::add);
        QuotationPositionSpec.positionTypesIn(positionTypes).ifPresent(specsBuilder::add);

        final ImmutableList<Specification<QuotationPosition>> globalSpecs = specsBuilder.build();
        // Asks only for the first page, of at most 10,000 rows in ascending id order. Rows past
        // that are not returned by this call, though the Page still reports the total count.
        final Sort sort = Sort.by(Sort.Order.asc("id"));
        final PageRequest pageRequest = PageRequest.of(0, 10_000, sort);
        final Specification<QuotationPosition> conjunction = QuotationPositionSpec.conjunction(globalSpecs);
        return this.stagePositionRepository.findAll(conjunction, pageRequest);
    }
}

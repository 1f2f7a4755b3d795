/*
 * Turns stage propagation entities into response objects and builds a summary list from a
 * collection of them. mapToList maps every propagation through mapToCommon, then filters the same
 * input again to collect the target stage numbers of unprocessed and processed propagations. It
 * derives an estimated time in seconds from the unprocessed count and the configured job delay,
 * and names the next pending propagation. The nested comparator orders propagations by id through
 * the shared ascending and descending orderings.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.quotation.StagePropagationCommon;
import de.minerel.erp.common.response.quotation.StagePropagationListCommon;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.quotation.StagePropagation;
import de.minerel.erp.service.model.jpa.quotation.StagePropagationItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class StagePropagationMapper {

  /**
   * Seconds added for each unprocessed propagation on top of its share of the job delay when the
   * estimate is computed.
   */
  private static final BigDecimal                               STAGE_PROCESSING_TIME_IN_SEC = BigDecimal.valueOf(5L);
  @Nonnull
  private final        ApplicationConfig                        applicationConfig;
  /**
   * Ascending by natural order with null ids placed last.
   */
  private static final Ordering<Comparable<Long>>               ASC                          = Ordering.natural().nullsLast();
  /**
   * Reverse of the nulls-last ordering, so the largest ids come first and null ids come first too.
   */
  private static final Ordering<Comparable<Long>>               DESC                         = Ordering.natural().nullsLast().reverse();

  @Nonnull
  public StagePropagationCommon mapToCommon(@NonNull final StagePropagation stagePropagation) {
    final Quotation                     source            = stagePropagation.getStageFrom();
    final Quotation                     target            = stagePropagation.getStageTo();
    final EProcessingState           processingState   = stagePropagation.getProcessingState();
    // A null item list is treated as empty, which yields an empty positions list.
    final List<StagePropagationItem> items             = MoreObjects.firstNonNull(stagePropagation.getItems(), ImmutableList.of());
    // Collecting into a set drops positions referenced by more than one item, and items without a
    // position are skipped.
    final ImmutableSet<QuotationPosition>   positions         = items.stream()
        .map(StagePropagationItem::getPosition)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());
    // Position numbers are sorted as strings, so "10" comes before "2".
    final List<String>               positionsTxt      = positions.stream()
        .map(QuotationPosition::getSurrogatePositionNumber)
        .sorted()
        .collect(ImmutableList.toImmutableList());
    final StagePropagationCommon        common            = new StagePropagationCommon();
    common.setId(stagePropagation.getId());
    BaseMapper.map(stagePropagation, common);
    common.setBatch(stagePropagation.getBatch());
    common.setProcessingState(processingState.name());
    common.setStageNumber(source.getQNumber());
    common.setStageAlias(source.getAlias());
    common.setTargetStageNumber(target.getQNumber());
    common.setTargetStageAlias(target.getAlias());
    common.setPositions(positionsTxt);
    return common;
  }

  @Nonnull
  public StagePropagationListCommon mapToList(@NonNull final Iterable<StagePropagation> stagePropagations) {
    // The iterable is walked four times (size, mapping, two filters), so it must yield the same
    // elements on each pass.
    final int total = Iterables.size(stagePropagations);
    final ImmutableList<StagePropagationCommon> commons           = Streams.stream(stagePropagations)
        .map(this::mapToCommon)
        .collect(ImmutableList.toImmutableList());
    final StagePropagationListCommon            stagePropagationList = new StagePropagationListCommon(total, commons);
    // Unprocessed propagations are ordered by id ascending, so the first entry is the oldest
    // pending one and becomes the next propagation below.
    final ImmutableList<String> unprocessed          = Streams.stream(stagePropagations)
        .filter(item -> item.getProcessingState() == EProcessingState.UNPROCESSED)
        .sorted(StagePropagationComparator.ASC)
        .map(item -> item.getStageTo()
            .getQNumber())
        .collect(ImmutableList.toImmutableList());
    // The limit is applied before sorting: the first 25 processed propagations in input order are
    // kept and only those are then ordered by id descending.
    final ImmutableList<String>       processed             = Streams.stream(stagePropagations)
        .filter(item -> item.getProcessingState() == EProcessingState.PROCESSED)
        .limit(25)
        .sorted(StagePropagationComparator.DESC)
        .map(item -> item.getStageTo()
            .getQNumber())
        .collect(ImmutableList.toImmutableList());
    stagePropagationList.setUnprocessedAmount(unprocessed.size());
    // estimated seconds: per unprocessed propagation the job delay (ms -> s) plus the processing time
    final BigDecimal stagePropagationJobDelayMS = BigDecimal.valueOf(applicationConfig.getStagePropagationJobDelayMS());
    final BigDecimal unprocessedAmount              = BigDecimal.valueOf(unprocessed.size());
    // Delay in milliseconds is divided by 1000 with half-up rounding and the fixed processing time
    // is added; for example, a 3000 ms delay gives 3 + 5 = 8 seconds per propagation, so 4
    // unprocessed ones give 32 seconds.
    final BigDecimal eta                            = unprocessedAmount.multiply(stagePropagationJobDelayMS.divide(BigDecimal.valueOf(1000), RoundingMode.HALF_UP)
        .add(STAGE_PROCESSING_TIME_IN_SEC));
    // longValue drops any fractional part of the estimate.
    stagePropagationList.setEtaInSec(eta.longValue());
    // With nothing pending, the next propagation is reported as an empty string instead of being
    // left unset.
    if (!unprocessed.isEmpty()) {
      final String next = unprocessed.get(0);
      stagePropagationList.setNextPropagation(next);
    } else {
      stagePropagationList.setNextPropagation("");
    }
    stagePropagationList.setRecentPropagationsProcessed(processed);
    stagePropagationList.setPropagationsUnprocessed(unprocessed);
    return stagePropagationList;
  }

  /**
   * Compares two propagations only by their ids, using whichever ordering it was built with.
   */
  public static class StagePropagationComparator implements Comparator<StagePropagation> {

    /**
     * Both shared instances reuse the outer orderings, so ASC sorts null ids last and DESC sorts
     * them first.
     */
    public static final StagePropagationComparator ASC  = StagePropagationComparator.of(StagePropagationMapper.ASC);
    public static final StagePropagationComparator DESC = StagePropagationComparator.of(StagePropagationMapper.DESC);
    private final Ordering<Comparable<Long>> ordering;

    private StagePropagationComparator(final Ordering<Comparable<Long>> ordering) {
      this.ordering = ordering;
    }

    public static StagePropagationComparator of(final Ordering<Comparable<Long>> ordering) {
      return new StagePropagationComparator(ordering);
    }

    @Override
    public int compare(final StagePropagation l, final StagePropagation r) {
      // Ids must be comparable as Long values; equal ids compare as 0, leaving their relative
      // order to the caller's sort.
      return ordering.compare(l.getId(), r.getId());
    }
  }
}

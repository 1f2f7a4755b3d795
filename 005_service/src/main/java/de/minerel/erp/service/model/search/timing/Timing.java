/*
 * Measures the phases of one search request against a single stopwatch started at creation. Each
 * finish call appends a checkpoint that pairs its category with the milliseconds elapsed since
 * start, so checkpoints are cumulative and must be recorded in the order the phases finish. A
 * nested request's TimingResult can be merged in through inject, shifted onto this timing's last
 * checkpoint. build turns the checkpoints into TimingEntry values carrying both the cumulative
 * time and the per-phase difference, plus the total time at the moment build is called.
 */
package de.minerel.erp.service.model.search.timing;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Used to measure the time that operations require
 */
public class Timing {

    private final Stopwatch                          stopwatch;
    /**
     * Checkpoints in recording order; each value is cumulative milliseconds since the stopwatch
     * started, not a phase length.
     */
    private final List<Pair<ETimingCategory, Long>>  timingBuilder = Lists.newArrayList();

    private Timing(final Stopwatch stopwatch) {
        this.stopwatch = stopwatch;
    }

    @Nonnull
    public static Timing createStarted() {
        return new Timing(Stopwatch.createStarted());
    }

    @Nonnull
    public Timing finishQueryAnalysis() {
        return track(ETimingCategory.QUERY_ANALYSIS);
    }

    @Nonnull
    public Timing finishQueryGeneration() {
        return track(ETimingCategory.QUERY_GENERATION);
    }

    @Nonnull
    public Timing finishQueryIndex(@NonNull final TimingResult timingResult) {
        // Nested entries are added before the QUERY_INDEX checkpoint, so the duration build gives
        // that checkpoint covers only the time after the last nested entry.
        inject(timingResult);
        return track(ETimingCategory.QUERY_INDEX);
    }

    @Nonnull
    public Timing finishIndexPrepare() {
        return track(ETimingCategory.INDEX_PREPARE);
    }

    @Nonnull
    public Timing finishIndexSearch() {
        return track(ETimingCategory.INDEX_SEARCH);
    }

    @Nonnull
    public Timing finishIndexDocumentFetch() {
        return track(ETimingCategory.INDEX_DOCUMENT_FETCH);
    }

    @Nonnull
    public Timing finishIndexFacetFetch() {
        return track(ETimingCategory.INDEX_FACET_FETCH);
    }

    @Nonnull
    public Timing finishHighLight() {
        return track(ETimingCategory.HIGHLIGHT);
    }

    @Nonnull
    public Timing finishSpellCheck() {
        return track(ETimingCategory.SPELLCHECK);
    }

    @Nonnull
    public Timing finishAlternative() {
        return track(ETimingCategory.ALTERNATIVE);
    }

    private Long elapsed() {
        return this.stopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    @Nonnull
    public TimingResult build() {
        // The total is read when build runs, so it can exceed the last checkpoint if work went on
        // after it.
        final long overallDuration = elapsed();
        final ImmutableList.Builder<TimingEntry> timingEntryBuilder = ImmutableList.builder();
        long previous = 0;
        for (final Pair<ETimingCategory, Long> pair : this.timingBuilder) {
            final ETimingCategory key = pair.getKey();
            final Long value = pair.getValue();
            // Worked example: checkpoints 10 and 25 give entries (timing 10, duration 10) and
            // (timing 25, duration 15); the first duration is measured from zero.
            final long duration = value - previous;
            previous = value;
            final TimingEntry timingEntry = TimingEntry.of(key, value, duration);
            timingEntryBuilder.add(timingEntry);
        }
        final List<TimingEntry> timingEntries = timingEntryBuilder.build();
        return TimingResult.of(overallDuration, timingEntries);
    }

    /**
     * Inject already tracked values with an offset starting at the current {@link Timing}s last value
     *
     * @param timingResult timing result to inject
     */
    @Nonnull
    Timing inject(@NonNull final TimingResult timingResult) {
        final Pair<ETimingCategory, Long> last = Iterables.getLast(timingBuilder, null);
        // With no checkpoint yet the offset is 0. Example: with a last checkpoint of 40, nested
        // timings 5 and 12 are stored as 45 and 52.
        final long offset = null != last ? last.getValue() : 0L;
        timingResult.getEntries().forEach(timingEntry -> {
            final ETimingCategory category = timingEntry.getCategory();
            final long timing = timingEntry.getTiming();
            final long localTiming = timing + offset;
            timingBuilder.add(Pair.of(category, localTiming));
        });
        return this;
    }

    @Nonnull
    private Timing track(@NonNull final ETimingCategory category) {
        this.timingBuilder.add(Pair.of(category, elapsed()));
        return this;
    }

}

/*
 * Immutable result of a timing run, holding the total milliseconds and the ordered entries;
 * empty() returns one shared instance with zero duration and no entries, from which inject adds
 * nothing.
 */
package de.minerel.erp.service.model.search.timing;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(staticName = "of")
public class TimingResult {

    private static final TimingResult EMPTY = new TimingResult(0L, ImmutableList.of());

    @Nonnull
    public static TimingResult empty() {
        return TimingResult.EMPTY;
    }

    private final long                    duration;
    private final Iterable<TimingEntry>   entries;

}

/*
 * Converts an internal search highlight with an integer range into at most one HighlightCommon,
 * using the range endpoints as start and end offsets.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import de.minerel.erp.common.response.search.HighlightCommon;
import de.minerel.erp.service.model.internal.search.Highlight;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HighlightMapper {

    /**
     * Spring creates the bean through this no-argument constructor; the mapper has no dependencies
     * or state.
     */
    @Autowired
    public HighlightMapper() {
        // empty
    }

    @Nonnull
    public Iterable<HighlightCommon> map(@NonNull final Highlight highlight) {

        // A missing bound is read as 0, and a highlight is produced only when at least one
        // endpoint is positive. For example, [3..8] yields one entry with 3 and 8, while [0..0] or
        // an unbounded range yields an empty list.
        final Range<Integer> range = highlight.getRange();
        final int lowerEndpoint = range.hasLowerBound() ? range.lowerEndpoint() : 0;
        final int upperEndpoint = range.hasUpperBound() ? range.upperEndpoint() : 0;

        if (lowerEndpoint > 0 || upperEndpoint > 0) {
            return ImmutableList.of(HighlightCommon.of(highlight.getOriginal(), lowerEndpoint, upperEndpoint));
        }

        return ImmutableList.of();
    }
}

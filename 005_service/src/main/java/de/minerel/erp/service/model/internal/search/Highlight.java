package de.minerel.erp.service.model.internal.search;

import com.google.common.collect.Range;

import de.minerel.erp.service.model.search.IndexField;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * The part of an original field text that matched a search, as a range of character offsets.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Highlight {

    @NonNull
    private final IndexField field;

    /**
     * original may be null; field and range may not.
     */
    private final String original;

    @NonNull
    private final Range<Integer> range;

    /**
     * The only way to build one, since the constructor is private; a null field or range throws
     * NullPointerException.
     */
    public static Highlight of(@NonNull final IndexField field, final String original, @NonNull final Range<Integer> range) {
        return new Highlight(field, original, range);
    }
}

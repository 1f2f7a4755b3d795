/*
 * A string and two ints with no setters; Lombok adds getters, toString and value-based
 * equals/hashCode over all three fields.
 */
package de.minerel.erp.common.response.search;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(fluent = false)
public class HighlightCommon {
    @NonNull
    String original;
    int from;
    int to;

    private HighlightCommon(@NonNull String original, int from, int to) {
        this.original = original;
        this.from = from;
        this.to = to;
    }

    /**
     * Only original is null-checked; from and to are stored unchecked against each other or the
     * string's length.
     */
    public static HighlightCommon of(@NonNull String original, int from, int to) {
        return new HighlightCommon(original, from, to);
    }

    private HighlightCommon() {

    }
}

/*
 * A value pairing a source string with two int positions. It has no setters, and only the static
 * of factory builds filled instances; Lombok generates getters, toString and equals/hashCode over
 * all three fields.
 */
package de.minerel.erp.service.model.external.psx.search;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class PsxHighlightCommon {

    private @NonNull String original;
    private int from;
    private int to;

    private PsxHighlightCommon() {
    }

    /**
     * Stores from and to as given, with no check on their order or range; only original is
     * null-checked.
     */
    private PsxHighlightCommon(@NonNull String original, int from, int to) {
        this.original = original;
        this.from = from;
        this.to = to;
    }

    @SuppressWarnings("unused")
    public static PsxHighlightCommon of(@NonNull final String original, final int from, final int to) {
        return new PsxHighlightCommon(original, from, to);
    }
}

/*
 * Immutable value for one sub-project search hit. It joins the sub-project index entry with a
 * details string and two Highlight values, one for the root entry and one for the details. The
 * private constructor forces use of the static factory of. No argument is checked, and the getters
 * return the stored references unchanged, so callers must be ready for null in any field.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.SubProjectIndexEntry;

public class SubProjectSearchItemBucket {

    private final SubProjectIndexEntry subProjectIndexEntry;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private SubProjectSearchItemBucket(final SubProjectIndexEntry subProjectIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.subProjectIndexEntry = subProjectIndexEntry;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Passes references straight to the constructor. Since root and detail highlights have the
     * same type, mixing them up at a call site still compiles and only shows in the output.
     */
    public static SubProjectSearchItemBucket of(final SubProjectIndexEntry subProjectIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new SubProjectSearchItemBucket(
                subProjectIndexEntry,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public SubProjectIndexEntry getSubProjectIndexEntry() {
        return subProjectIndexEntry;
    }

    /**
     * Secondary text of the sub-project hit; detailHighlight belongs to this value, rootHighlight
     * to the index entry.
     */
    public String getDetails() {
        return details;
    }

    public Highlight getRootHighlight() {
        return rootHighlight;
    }

    public Highlight getDetailHighlight() {
        return detailHighlight;
    }

}

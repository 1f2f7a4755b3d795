/*
 * Holds one stage search hit: the stage index entry, a details string, and Highlight values for
 * the root entry and for the details. Because the constructor is private, the static factory of is
 * the single way to create one. All four fields are final and unchecked, so each getter returns
 * exactly the reference given to of, null included.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.StageIndexEntry;

public class StageSearchItemBucket {

    private final StageIndexEntry stageIndexEntry;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private StageSearchItemBucket(final StageIndexEntry stageIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.stageIndexEntry = stageIndexEntry;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * No validation or copying happens here. The two Highlight parameters share a type, so the
     * compiler cannot catch them being passed in the wrong order.
     */
    public static StageSearchItemBucket of(final StageIndexEntry stageIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new StageSearchItemBucket(
                stageIndexEntry,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public StageIndexEntry getStageIndexEntry() {
        return stageIndexEntry;
    }

    /**
     * Supplementary text for the stage hit, highlighted by detailHighlight.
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

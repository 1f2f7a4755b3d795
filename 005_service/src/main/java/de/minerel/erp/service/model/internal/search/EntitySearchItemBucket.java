/*
 * Immutable result holder for an entity search hit. It keeps the entity index entry, a details
 * string and separate highlights for the root entry and for the details. The private constructor
 * routes creation through the static factory of. The getters return the stored references
 * unchanged, and nothing is validated, so null values pass straight through.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.EntityIndexEntry;

public class EntitySearchItemBucket {

    private final EntityIndexEntry entityIndexEntry;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private EntitySearchItemBucket(final EntityIndexEntry entityIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.entityIndexEntry = entityIndexEntry;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Keeps argument order intact. Because both highlights are of the same type, passing them in
     * the wrong order compiles silently.
     */
    public static EntitySearchItemBucket of(final EntityIndexEntry entityIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new EntitySearchItemBucket(
                entityIndexEntry,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public EntityIndexEntry getEntityIndexEntry() {
        return entityIndexEntry;
    }

    /**
     * Text shown below the root entry; detailHighlight applies to this text.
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

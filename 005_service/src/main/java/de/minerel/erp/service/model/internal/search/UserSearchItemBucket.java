/*
 * Immutable holder for one user search hit. It keeps the user index entry, a details string, and
 * Highlight values for the root entry and for the details. The constructor is private, so the
 * static factory of creates every instance. Fields are final and never validated, so each getter
 * returns whatever was passed in, including null.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.UserIndexEntry;

public class UserSearchItemBucket {

    private final UserIndexEntry userIndexEntry;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private UserSearchItemBucket(final UserIndexEntry userIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.userIndexEntry = userIndexEntry;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Stores arguments without checks or copies; both highlight parameters share a type, so their
     * order at the call site is not compiler-enforced.
     */
    public static UserSearchItemBucket of(final UserIndexEntry userIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new UserSearchItemBucket(
                userIndexEntry,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public UserIndexEntry getUserIndexEntry() {
        return userIndexEntry;
    }

    /**
     * Additional text for the user hit, to which detailHighlight applies.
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

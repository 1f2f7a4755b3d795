/*
 * Immutable holder that pairs a customer index entry with a details string and two Highlight
 * values, one for the root entry and one for the details. The private constructor leaves the
 * static factory of as the only way to build an instance. No argument is checked, so any field may
 * be null for callers to handle.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.CustomerIndexEntry;

public class CustomerSearchItemBucket {

    private final CustomerIndexEntry customerIndexEntry;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private CustomerSearchItemBucket(final CustomerIndexEntry customerIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.customerIndexEntry = customerIndexEntry;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Passes its arguments through unchanged. Both highlights share one type, so swapping root and
     * detail still compiles, and argument order must be watched at call sites.
     */
    public static CustomerSearchItemBucket of(final CustomerIndexEntry customerIndexEntry, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new CustomerSearchItemBucket(
                customerIndexEntry, details, rootHighlight, detailHighlight
        );
    }

    public CustomerIndexEntry getCustomerIndexEntry() {
        return customerIndexEntry;
    }

    /**
     * Free text that accompanies the entry; detailHighlight refers to this value rather than to
     * the index entry.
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

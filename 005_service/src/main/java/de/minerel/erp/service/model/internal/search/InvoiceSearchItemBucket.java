/*
 * Immutable holder for one invoice search hit. It stores the invoice index entry with a details
 * string and two Highlight values, one for the root invoice and one for the details. Construction
 * goes only through the static factory of, since the constructor is private. Fields are final and
 * unchecked, so a null argument is returned as null by its getter.
 */
package de.minerel.erp.service.model.internal.search;

import de.minerel.erp.service.model.search.InvoiceIndexEntry;

public class InvoiceSearchItemBucket {

    private final InvoiceIndexEntry invoice;
    private final String details;
    private final Highlight rootHighlight;
    private final Highlight detailHighlight;

    private InvoiceSearchItemBucket(final InvoiceIndexEntry invoice, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        this.invoice = invoice;
        this.details = details;
        this.rootHighlight = rootHighlight;
        this.detailHighlight = detailHighlight;
    }

    /**
     * Copies the references as given without checks; rootHighlight and detailHighlight share a
     * type, so their order is not enforced by the compiler.
     */
    public static InvoiceSearchItemBucket of(final InvoiceIndexEntry invoice, final String details, final Highlight rootHighlight, final Highlight detailHighlight) {
        return new InvoiceSearchItemBucket(
                invoice,
                details,
                rootHighlight,
                detailHighlight
        );
    }

    public InvoiceIndexEntry getInvoice() {
        return invoice;
    }

    /**
     * Supplementary text for the invoice hit, paired with detailHighlight.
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

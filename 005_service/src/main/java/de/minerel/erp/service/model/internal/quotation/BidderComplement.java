package de.minerel.erp.service.model.internal.quotation;

import lombok.NonNull;
import lombok.Value;

/**
 * One bidder complement of a position text: the key id, whose complement it is and its text.
 */
@Value(staticConstructor = "of")
public class BidderComplement {

    /**
     * All three fields are required; the generated of() throws NullPointerException when any
     * argument is null.
     */
    @NonNull
    String id;

    @NonNull
    EBidderComplementType type;

    @NonNull
    String complement;

    public enum EBidderComplementType {
        UNKNOWN,
        BIDDER,
        OWNER
    }
}

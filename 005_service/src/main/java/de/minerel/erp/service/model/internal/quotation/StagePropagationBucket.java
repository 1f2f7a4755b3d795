/*
 * Bundles a propagation of quotation positions from a source stage to a target stage together with
 * its processing state. All four fields are final and required, and the bucket is created only
 * through the static factory, so it cannot change once built.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.queue.EProcessingState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.NonNull;

@SuppressWarnings("JavadocLinkAsPlainText")
public class StagePropagationBucket {

    @NonNull
    private final EProcessingState processingState;

    @NonNull
    private final Quotation source;

    @NonNull
    private final Quotation target;

    /**
     * The iterable is stored exactly as passed, without a copy, so later changes to the caller's
     * collection show through getPositions.
     */
    @NonNull
    private final Iterable<QuotationPosition> positions;

    private StagePropagationBucket(@NonNull final EProcessingState processingState,
                                   @NonNull final Quotation source,
                                   @NonNull final Quotation target,
                                   @NonNull final Iterable<QuotationPosition> positions
    ) {
        this.processingState = processingState;
        this.source          = source;
        this.target          = target;
        this.positions       = positions;
    }

    /**
     * Lombok-generated null checks reject a missing state, source, target or positions iterable
     * with a NullPointerException; an empty iterable passes and yields a bucket with no positions.
     */
    public static StagePropagationBucket of(@NonNull final EProcessingState processingState,
                                            @NonNull final Quotation source,
                                            @NonNull final Quotation target,
                                            @NonNull final Iterable<QuotationPosition> positions
    ) {
        return new StagePropagationBucket(processingState, source, target, positions);
    }

    @NonNull
    public EProcessingState getProcessingState() {
        return this.processingState;
    }

    @NonNull
    public Quotation getSource() {
        return this.source;
    }

    @NonNull
    public Quotation getTarget() {
        return this.target;
    }

    @NonNull
    public Iterable<QuotationPosition> getPositions() {
        return this.positions;
    }
}

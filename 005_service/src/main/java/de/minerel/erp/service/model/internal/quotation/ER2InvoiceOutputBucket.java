/*
 * Pairs an output type with a byte buffer. The type is null-checked when the bucket is built, but
 * the buffer is not.
 */
package de.minerel.erp.service.model.internal.quotation;

import lombok.NonNull;

public class ER2InvoiceOutputBucket {

    @NonNull
    private final EER2OutputType outputType;
    private final byte[] buffer;

    /**
     * The buffer may be null, and the array reference is stored as given.
     */
    private ER2InvoiceOutputBucket(@NonNull final EER2OutputType outputType, final byte[] buffer) {
        this.outputType = outputType;
        this.buffer = buffer;
    }

    public static ER2InvoiceOutputBucket of(@NonNull final EER2OutputType outputType, final byte[] buffer) {
        return new ER2InvoiceOutputBucket(outputType, buffer);
    }

    @NonNull
    public EER2OutputType getOutputType() {
        return outputType;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible to every holder of
     * this bucket.
     */
    public byte[] getBuffer() {
        return buffer;
    }

}

/*
 * Immutable outcome of one file store push: whether it was stored, when and where, and an error
 * text.
 */
package de.minerel.erp.service.model.internal.dms;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a file store push, like InvoiceDMSResult.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class InvoiceFileStoreResult {

    /**
     * Only the flag is primitive; of checks none of its arguments, so storedOn, fullPath, fileName
     * and errorMessage may all be null.
     */
    private final boolean stored;
    @Nullable
    private final LocalDateTime storedOn;
    @Nullable
    private final String fullPath;
    @Nullable
    private final String fileName;
    private final String errorMessage;
}

/*
 * Carries the outcome of storing an invoice document: whether it was stored, when, under which
 * path and file name, and an error message. It is built through of and can be changed afterwards
 * through Lombok setters.
 */
package de.minerel.erp.service.model.internal.dms;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class InvoiceDMSResult {

    @Getter
    @Setter
    private boolean stored;

    @Nullable
    @Getter
    @Setter
    private LocalDateTime storedOn;

    @Nullable
    @Getter
    @Setter
    private String fullPath;

    @Nullable
    @Getter
    @Setter
    private String fileName;

    @NonNull
    @Getter
    @Setter
    private String errorMessage;

    private
    InvoiceDMSResult(final boolean stored, final @Nullable LocalDateTime storedOn, final @Nullable String fullPath, final @Nullable String fileName, final @NonNull String errorMessage) {
        this.stored = stored;
        this.storedOn = storedOn;
        this.fullPath = fullPath;
        this.fileName = fileName;
        this.errorMessage = errorMessage;
    }

    public static
    InvoiceDMSResult of(final boolean stored, final @Nullable LocalDateTime storedOn, final @Nullable String fullPath, final @Nullable String fileName, final @NonNull String errorMessage) {
        return new InvoiceDMSResult(stored, storedOn, fullPath, fileName, errorMessage);
    }
}

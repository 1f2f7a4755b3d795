/*
 * Immutable pairing of an exported GAEB model with a byte buffer, built only through the static of
 * factory.
 */
package de.minerel.erp.service.model.internal.gaeb;

import de.minerel.erp.service.model.external.gaeb.x84.GAEB;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class GaebX84ExportResult {

    @NonNull
    private final GAEB gaeb;
    /**
     * Unlike gaeb, the buffer is not null-checked and is stored as given.
     */
    private final byte[] buffer;

    public static GaebX84ExportResult of(@NonNull final GAEB gaeb, final byte[] buffer) {
        return new GaebX84ExportResult(gaeb, buffer);
    }

    private GaebX84ExportResult(@NonNull final GAEB gaeb, final byte[] buffer) {
        this.gaeb = gaeb;
        this.buffer = buffer;
    }
}

/*
 * Pairs a GAEB object with a byte array, built through the static of factory. The GAEB is
 * null-checked, while the buffer is not and may be null.
 */
package de.minerel.erp.service.model.internal.gaeb;

import de.minerel.erp.service.model.external.gaeb.x31.GAEB;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

@Getter
@RequiredArgsConstructor(access = PRIVATE)
public class GaebX31ExportResult {

    @NonNull
    private final GAEB gaeb;

    private final byte[] buffer;

    public static GaebX31ExportResult of(@NonNull final GAEB gaeb,
                                         final byte[] buffer) {
        return new GaebX31ExportResult(gaeb,
                                       buffer);
    }

}

/*
 * Bundles a file name, a GaebExtractResult, a Quotation with its QuotationPositions and a
 * collection of error strings into one object with final fields. It is built only through the
 * static of factory. Every field is non-null, so a null argument throws NullPointerException.
 */
package de.minerel.erp.service.model.internal.gaeb;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

@Getter
@RequiredArgsConstructor(access = PRIVATE)
public class GaebImportResult {

    @NonNull
    private final String fileName;

    @NonNull
    private final GaebExtractResult gaebExtractResult;

    @NonNull
    private final Quotation quotation;

    @NonNull
    private final Iterable<QuotationPosition> quotationPositions;

    /**
     * Null is rejected here, so an import with no errors must pass an empty Iterable.
     */
    @NonNull
    private final Iterable<String> errors;

    public static GaebImportResult of(@NonNull final String fileName,
                                      @NonNull final GaebExtractResult gaebExtractResult,
                                      @NonNull final Quotation quotation,
                                      @NonNull final Iterable<QuotationPosition> quotationPositions,
                                      @NonNull final Iterable<String> errors) {

        return new GaebImportResult(fileName,
                                    gaebExtractResult,
                                    quotation,
                                    quotationPositions,
                                    errors);
    }

}

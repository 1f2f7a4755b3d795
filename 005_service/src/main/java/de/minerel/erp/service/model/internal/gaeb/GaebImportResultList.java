/*
 * Holds the same five non-null final fields as GaebImportResult (file name, extract result,
 * quotation, quotation positions and errors), with the same private constructor and static of
 * factory. The two types share no supertype. A value of one is never accepted where the other is
 * expected, so converting means passing its getters' results into the other's of.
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
public class GaebImportResultList {

    @NonNull
    private final String fileName;

    @NonNull
    private final GaebExtractResult gaebExtractResult;

    @NonNull
    private final Quotation quotation;

    @NonNull
    private final Iterable<QuotationPosition> quotationPositions;

    @NonNull
    private final Iterable<String> errors;

    /**
     * Lombok checks each parameter before the constructor runs and throws NullPointerException
     * naming the null one.
     */
    public static GaebImportResultList of(@NonNull final String fileName,
                                          @NonNull final GaebExtractResult gaebExtractResult,
                                          @NonNull final Quotation quotation,
                                          @NonNull final Iterable<QuotationPosition> quotationPositions,
                                          @NonNull final Iterable<String> errors) {

        return new GaebImportResultList(fileName,
                                        gaebExtractResult,
                                        quotation,
                                        quotationPositions,
                                        errors);
    }

}

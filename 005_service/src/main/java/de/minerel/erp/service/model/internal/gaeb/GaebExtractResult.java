/*
 * Holds project label, name, currency and currency label, an optional date, an award currency and
 * label, two ItemFormat collections, string pairs and a list of GaebPosition values in final
 * fields. Instances come only from the static of factory, which hands its arguments to the private
 * Lombok constructor, and Lombok getters read them back. Every field except boqDate is @NonNull,
 * so a null for any other argument throws NullPointerException.
 */
package de.minerel.erp.service.model.internal.gaeb;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

import static lombok.AccessLevel.PRIVATE;

/**
 * The generated constructor takes its parameters in field declaration order and of passes them by
 * position, so reordering same-typed String fields silently swaps values.
 */
@Getter
@RequiredArgsConstructor(access = PRIVATE)
public class GaebExtractResult {

    @NonNull
    private final String projectLabel;

    @NonNull
    private final String projectName;

    @NonNull
    private final String projectCurrency;

    @NonNull
    private final String projectCurrencyLabel;

    /**
     * The only field allowed to be null, so getBoqDate may return null.
     */
    @Nullable
    private final LocalDate boqDate;

    @NonNull
    private final String awardInfoCurrency;

    @NonNull
    private final String awardInfoCurrencyLabel;

    /**
     * itemFormats and levelFormats share one type, so swapping them in a call to of still
     * compiles.
     */
    @NonNull
    private final Iterable<ItemFormat> itemFormats;

    @NonNull
    private final Iterable<ItemFormat> levelFormats;

    /**
     * Exposed only as Iterable, so readers can iterate these pairs but not index or size them.
     */
    @NonNull
    private final Iterable<Pair<String, String>> descriptions;

    @NonNull
    private final List<GaebPosition> gaebPositions;

    public static GaebExtractResult of(@NonNull final String projectLabel,
                                       @NonNull final String projectName,
                                       @NonNull final String projectCurrency,
                                       @NonNull final String projectCurrencyLabel,
                                       @Nullable final LocalDate boqDate,
                                       @NonNull final String awardInfoCurrency,
                                       @NonNull final String awardInfoCurrencyLabel,
                                       @NonNull final Iterable<ItemFormat> itemFormats,
                                       @NonNull final Iterable<ItemFormat> levelFormats,
                                       @NonNull final Iterable<Pair<String, String>> descriptions,
                                       @NonNull final List<GaebPosition> gaebPositions) {

        return new GaebExtractResult(projectLabel,
                                     projectName,
                                     projectCurrency,
                                     projectCurrencyLabel,
                                     boqDate,
                                     awardInfoCurrency,
                                     awardInfoCurrencyLabel,
                                     itemFormats,
                                     levelFormats,
                                     descriptions,
                                     gaebPositions);
    }

}

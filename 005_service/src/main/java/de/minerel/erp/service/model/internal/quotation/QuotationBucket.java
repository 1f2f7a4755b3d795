/*
 * Bundles everything needed to work with one quotation (view mode, position sort choice, the
 * quotation entity, client and server home folders, addendum discounts, positions and hints) into
 * one immutable holder. The constructor is private, so callers create instances only through the
 * static factory, and each final field is read through a generated getter.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.internal.invoice.AddendumDiscount;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class QuotationBucket
    {

    @NonNull
    ECostUnitCEViewMode costUnitCEViewMode;

    @NonNull
    EQuotationPositionSortOption quotationPositionSortOption;

    @NonNull
    Quotation quotation;

    @NonNull
    String absoluteClientHomeFolder;

    @NonNull
    String absoluteServerHomeFolder;

    @NonNull
    Iterable<AddendumDiscount> addendumDiscounts;

    @NonNull
    Iterable<QuotationPosition> positions;

    @NonNull
    Iterable<EQuotationHint> hints;

    /**
     * Lombok also null-checks these annotated parameters before the constructor is reached.
     */
    public static QuotationBucket of(
            final @NonNull ECostUnitCEViewMode costUnitCEViewMode,
            final @NonNull EQuotationPositionSortOption quotationPositionSortOption,
            final @NonNull Quotation quotation,
            final @NonNull String absoluteClientHomeFolder,
            final @NonNull String absoluteServerHomeFolder,
            final @NonNull Iterable<AddendumDiscount> addendumDiscounts,
            final @NonNull Iterable<QuotationPosition> positions,
            final @NonNull Iterable<EQuotationHint> hints)
        {
        // The argument order must match the field declaration order, because @AllArgsConstructor
        // builds its parameter list from that order.
        return new QuotationBucket(costUnitCEViewMode, quotationPositionSortOption, quotation, absoluteClientHomeFolder,
                absoluteServerHomeFolder, addendumDiscounts, positions, hints);
        }

    }

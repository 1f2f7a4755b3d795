/*
 * Pairs the stage wage items and paid wage items of one wage export as two iterables. Instances
 * are created only through of, which rejects a null for either with a NullPointerException. Both
 * references are stored as passed and exposed through getters.
 */
package de.minerel.erp.service.model.internal.payroll;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class WagesExport {

    @NonNull
    private Iterable<WagesExportStageWageItem> stageWageItems;

    @NonNull
    private Iterable<WagesExportPaidWageItem> paidWageItems;

    private WagesExport(@NonNull final Iterable<WagesExportStageWageItem> stageWageItems,
                        @NonNull final Iterable<WagesExportPaidWageItem> paidWageItems) {
        this.stageWageItems = stageWageItems;
        this.paidWageItems = paidWageItems;
    }

    public static WagesExport of(@NonNull final Iterable<WagesExportStageWageItem> stageWageItems,
                                 @NonNull final Iterable<WagesExportPaidWageItem> paidWageItems) {
        return new WagesExport(stageWageItems, paidWageItems);
    }

}

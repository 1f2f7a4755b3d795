/*
 * Chooses the ordering for a quotation stage rather than ordering anything itself. compare reports
 * every pair as equal. from(stage) reads the stage's sort option, origin and type and returns
 * either the sequential-number comparator or the grouping-level comparator. Callers therefore need
 * to call from() first and sort with the comparator it returns.
 */
package de.minerel.erp.service.helper.comparator.quotation;

import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.quotation.EStagePositionSortOption;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class QuotationPositionDefaultComparator extends QuotationPositionComparator {
    private static final Logger log = LogManager.getLogger(QuotationPositionDefaultComparator.class);

    /**
     * Because every pair compares as 0, sorting with this instance directly leaves positions in no
     * particular order by key.
     */
    @Override
    public int compare(@NonNull final QuotationPosition left, @NonNull final QuotationPosition right) {
        // we don't care here since from() would return the corresponding other QuotationPositionComparator
        return 0;
    }

    @Override
    public QuotationPositionComparator from(@NonNull final Quotation stage) {
        // A null sort option is treated as NONE, so only an explicit MANUAL value forces
        // sequential-number order.
        final EStagePositionSortOption stagePositionSortOption = MoreObjects.firstNonNull(
                stage.getStagePositionSortOption(), EStagePositionSortOption.NONE);
        final EQStageType stageType = stage.getStageType();

        final boolean isOld = stage.getOrigin() == EStageOrigin.QUANTE_V1;
        final boolean isCostEstimate = EQStageType.COMMISSION__COST_ESTIMATE == stageType;

        // Kalkulationen (nicht V1) und manuell sortierte Stufen -> SN-Sortierung
        if (!isOld && isCostEstimate || EStagePositionSortOption.MANUAL == stagePositionSortOption) {
            return QuotationPositionSequentialNumberComparator.of();
        }

        // Position numbers are considered only for stages whose origin is not QUANTE_V1. A
        // QUANTE_V1 stage goes straight from the grouping levels to the sequence number.
        return QuotationPositionGroupingLevelComparator.of(!isOld);
    }

    private QuotationPositionDefaultComparator() {
    }

    public static QuotationPositionDefaultComparator of() {
        return new QuotationPositionDefaultComparator();
    }
}

/*
 * Holds a stage's history state as one field-to-value map, plus one such map per Long position
 * key, all keyed by EStageHistoryField. The private constructor forces creation through of, and
 * the maps are stored and returned as given without copying.
 */
package de.minerel.erp.service.model.internal.history;

import java.util.Map;

public class StageHistorySnapShot {


    private final Map<EStageHistoryField, Object> stageState;
    /**
     * The outer Long key selects a position, and the inner map holds its field values.
     */
    private final Map<Long, Map<EStageHistoryField, Object>> positionsState;


    private StageHistorySnapShot(final Map<EStageHistoryField, Object> stageState,
                                 final Map<Long, Map<EStageHistoryField, Object>> positionsState) {
        this.stageState = stageState;
        this.positionsState = positionsState;
    }


    public static StageHistorySnapShot of(
            final Map<EStageHistoryField, Object> stageState,
            final Map<Long, Map<EStageHistoryField, Object>> positionsState
    ) {
        return new StageHistorySnapShot(stageState, positionsState);
    }


    public Map<EStageHistoryField, Object> getStageState() {
        return this.stageState;
    }

    public Map<Long, Map<EStageHistoryField, Object>> getPositionsState() {
        return this.positionsState;
    }

    @Override
    public String toString() {
        return "StageHistorySnapShot(stageState=" + this.getStageState() + ", positionsState=" + this.getPositionsState() + ")";
    }
}

/*
 * Holds one measurement's history state: an id, two field maps for the measurement and its release
 * order, and one field map per Long position key. Instances come only from the static of factory,
 * which passes the maps through without copying. The getters return those same references, so
 * later changes by anyone holding the maps show up in the snapshot.
 */
package de.minerel.erp.service.model.internal.history;

import java.util.Map;

public class MeasurementHistorySnapShot {


    private final Long id;
    private final Map<EMeasurementHistoryField, Object> measurementState;
    private final Map<EMeasurementHistoryField, Object> releaseOrder;
    /**
     * The outer Long key selects a position, and each inner map holds that position's field
     * values.
     */
    private final Map<Long, Map<EMeasurementHistoryField, Object>> positionsState;


    private MeasurementHistorySnapShot(final Long id,
                                       final Map<EMeasurementHistoryField, Object> measurementState,
                                       final Map<EMeasurementHistoryField, Object> releaseOrder,
                                       final Map<Long, Map<EMeasurementHistoryField, Object>> positionsState) {
        this.id = id;
        this.measurementState = measurementState;
        this.releaseOrder = releaseOrder;
        this.positionsState = positionsState;
    }


    public static MeasurementHistorySnapShot of(
            final Long id,
            final Map<EMeasurementHistoryField, Object> measurementState,
            final Map<EMeasurementHistoryField, Object> releaseOrder,
            final Map<Long, Map<EMeasurementHistoryField, Object>> positionsState
    ) {
        return new MeasurementHistorySnapShot(id, measurementState, releaseOrder, positionsState);
    }


    public Long getId() {
        return this.id;
    }

    public Map<EMeasurementHistoryField, Object> getMeasurementState() {
        return this.measurementState;
    }

    public Map<EMeasurementHistoryField, Object> getReleaseOrder() {
        return this.releaseOrder;
    }

    public Map<Long, Map<EMeasurementHistoryField, Object>> getPositionsState() {
        return this.positionsState;
    }

    @Override
    public String toString() {
        // Prints every map in full, so the output grows with the number of positions.
        return "MeasurementHistorySnapShot(id=" + this.getId() + ", measurementState=" + this.getMeasurementState() + ", releaseOrder=" + this.getReleaseOrder() + ", positionsState=" + this.getPositionsState() + ")";
    }

}

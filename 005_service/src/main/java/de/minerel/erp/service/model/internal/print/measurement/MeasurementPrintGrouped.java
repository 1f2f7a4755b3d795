/*
 * Extends MeasurementPrintInfo with one list of transposed print groups. The list starts as null
 * and is stored and returned by reference, without copying.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.util.List;

public class MeasurementPrintGrouped extends MeasurementPrintInfo {

    //<editor-fold defaultstate="collapsed" desc="generated getter">

    public List<MeasurementPositionTransposedPrintGroup> getMeasurementPositions() {
        return this.measurementPositions;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="generated setter">

    public void setMeasurementPositions(final List<MeasurementPositionTransposedPrintGroup> measurementPositions) {
        // Null and empty lists are both accepted unchanged.
        this.measurementPositions = measurementPositions;
    }
    //</editor-fold>

    private List<MeasurementPositionTransposedPrintGroup> measurementPositions;

}

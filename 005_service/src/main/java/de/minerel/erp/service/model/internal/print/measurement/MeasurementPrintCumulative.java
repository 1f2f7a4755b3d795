/*
 * Extends MeasurementPrintInfo with an image held as raw bytes and a list of transposed print
 * groups. Both are plain mutable fields with no default value.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.util.List;

public class MeasurementPrintCumulative extends MeasurementPrintInfo {

    //<editor-fold defaultstate="collapsed" desc="generated getter">
    public byte[] getImageBuffer() {
        // Returns the stored array itself, not a copy, so writing into it changes this object's
        // image.
        return this.imageBuffer;
    }

    public List<MeasurementPositionTransposedPrintGroup> getMeasurementPositions() {
        return this.measurementPositions;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="generated setter">

    public void setImageBuffer(final byte[] imageBuffer) {
        // Keeps the caller's array reference, so later edits the caller makes to that array show
        // up here.
        this.imageBuffer = imageBuffer;
    }

    public void setMeasurementPositions(final List<MeasurementPositionTransposedPrintGroup> measurementPositions) {
        this.measurementPositions = measurementPositions;
    }
    //</editor-fold>


    private byte[] imageBuffer;
    private List<MeasurementPositionTransposedPrintGroup> measurementPositions;
}

/*
 * Carries the data for the transposed measurement print, a grid keyed by remark and by
 * stage-position number. Two lists hold the row and column keys, two maps hold each position's
 * unit and name, and a nested map holds the item for each remark and position pair.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.util.List;
import java.util.Map;

public class MeasurementPrintTransposed extends MeasurementPrintInfo {
    /**
     * Column and row keys for the grid. These lists set the order, while the maps below are only
     * looked up by key.
     */
    private List<String> allStagePositionNumbers;
    private List<String> allRemarks;
    /**
     * Per-position lookup by stage-position number. A number missing from a map gives null on
     * lookup.
     */
    private Map<String, String> unitByPositionNumber;
    private Map<String, String> nameByPositionNumber;
    /**
     * Outer key is the remark and inner key is the stage-position number. A remark or position
     * with no entry gives null, so a grid cell can be empty.
     */
    private Map<String /* remark */, Map<String /* stage-position-number */, TransposedItem>> transposedItemsByRemark;

    public List<String> getAllStagePositionNumbers() {
        return allStagePositionNumbers;
    }

    public List<String> getAllRemarks() {
        return allRemarks;
    }

    public Map<String, String> getUnitByPositionNumber() {
        return unitByPositionNumber;
    }

    public Map<String, String> getNameByPositionNumber() {
        return nameByPositionNumber;
    }

    public Map<String, Map<String, TransposedItem>> getTransposedItemsByRemark() {
        return transposedItemsByRemark;
    }

    public void setAllStagePositionNumbers(final List<String> allStagePositionNumbers) {
        this.allStagePositionNumbers = allStagePositionNumbers;
    }

    public void setAllRemarks(final List<String> allRemarks) {
        this.allRemarks = allRemarks;
    }

    public void setUnitByPositionNumber(final Map<String, String> unitByPositionNumber) {
        this.unitByPositionNumber = unitByPositionNumber;
    }

    public void setNameByPositionNumber(final Map<String, String> nameByPositionNumber) {
        this.nameByPositionNumber = nameByPositionNumber;
    }

    public void setTransposedItemsByRemark(final Map<String, Map<String, TransposedItem>> transposedItemsByRemark) {
        this.transposedItemsByRemark = transposedItemsByRemark;
    }
}

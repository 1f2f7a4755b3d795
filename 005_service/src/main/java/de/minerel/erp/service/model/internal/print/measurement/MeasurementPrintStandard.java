/*
 * Carries the data for the standard measurement print: four headline texts labelled G1 to G4 and
 * an ordered list of position rows on top of the common measurement header. Like the base class,
 * it only stores and returns what the setters receive, without copying or checking.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.util.List;

public class MeasurementPrintStandard extends MeasurementPrintInfo {
    /**
     * Four separate headline strings. Each may be null when it is not set.
     */
    private String headlineG1;
    private String headlineG2;
    private String headlineG3;
    private String headlineG4;
    /**
     * Position rows, kept as the exact list reference that was passed in.
     */
    private List<MeasurementPositionPrintStandard> measurementPositions;

    public String getHeadlineG1() {
        return headlineG1;
    }

    public String getHeadlineG2() {
        return headlineG2;
    }

    public String getHeadlineG3() {
        return headlineG3;
    }

    public String getHeadlineG4() {
        return headlineG4;
    }

    public List<MeasurementPositionPrintStandard> getMeasurementPositions() {
        return measurementPositions;
    }

    public void setHeadlineG1(final String headlineG1) {
        this.headlineG1 = headlineG1;
    }

    public void setHeadlineG2(final String headlineG2) {
        this.headlineG2 = headlineG2;
    }

    public void setHeadlineG3(final String headlineG3) {
        this.headlineG3 = headlineG3;
    }

    public void setHeadlineG4(final String headlineG4) {
        this.headlineG4 = headlineG4;
    }

    public void setMeasurementPositions(final List<MeasurementPositionPrintStandard> measurementPositions) {
        this.measurementPositions = measurementPositions;
    }
}

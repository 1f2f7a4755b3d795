/*
 * Carries the inputs for moving one measurement between two quotations: the measurement, a source
 * and a target quotation, and a map from one quotation position to another. Instances come only
 * from the of factory, whose Lombok null checks reject any missing argument. All fields are final
 * and have only getters. The map is stored as passed, without a copy, so later changes the caller
 * makes to it show through getPositionMap.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class MeasurementMoveBucket {

    @NonNull
    private final Measurement measurement;

    @NonNull
    private final Quotation sourceStage;

    @NonNull
    private final Quotation targetStage;

    @NonNull
    private final Map<QuotationPosition, QuotationPosition> positionMap;

    private MeasurementMoveBucket(
            @NonNull final Measurement measurement,
            @NonNull final Quotation sourceStage,
            @NonNull final Quotation targetStage,
            @NonNull final Map<QuotationPosition, QuotationPosition> positionMap
    ) {
        this.measurement = measurement;
        this.sourceStage = sourceStage;
        this.targetStage = targetStage;
        this.positionMap = positionMap;
    }

    public static MeasurementMoveBucket of(
            @NonNull final Measurement measurement,
            @NonNull final Quotation sourceStage,
            @NonNull final Quotation targetStage,
            @NonNull final Map<QuotationPosition, QuotationPosition> positionMap
    ) {
        return new MeasurementMoveBucket(measurement, sourceStage, targetStage, positionMap);
    }

    @NonNull
    public Measurement getMeasurement() {
        return this.measurement;
    }

    @NonNull
    public Quotation getSourceStage() {
        return this.sourceStage;
    }

    @NonNull
    public Quotation getTargetStage() {
        return this.targetStage;
    }

    @NonNull
    public Map<QuotationPosition, QuotationPosition> getPositionMap() {
        return this.positionMap;
    }

}

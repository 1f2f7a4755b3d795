/*
 * Abstract base for merge-phase validators of a measurement update bucket. It redeclares validate
 * as abstract, so each concrete subclass must supply its own boolean check.
 */
package de.minerel.erp.service.service.validator.measurement;

import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

import lombok.NonNull;

public abstract class MeasurementBeforeMergeValidator extends BeforeChangeValidator<MeasurementUpdateBucket> {

    @Override
    abstract public boolean validate(@NonNull MeasurementUpdateBucket measurementUpdateBucket);

}

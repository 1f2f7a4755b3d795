/*
 * Abstract base for create-phase validators of a measurement update bucket. It redeclares validate
 * as abstract, so every concrete subclass must supply the boolean check.
 */
package de.minerel.erp.service.service.validator.measurement;

import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.service.validator.BeforeCreateValidator;

import lombok.NonNull;

public abstract class MeasurementBeforeCreateValidator extends BeforeCreateValidator<MeasurementUpdateBucket> {

    @Override
    abstract public boolean validate(@NonNull MeasurementUpdateBucket measurementUpdateBucket);

}

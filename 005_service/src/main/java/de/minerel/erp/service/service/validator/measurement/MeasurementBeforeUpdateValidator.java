/*
 * Abstract base with no members of its own, for update-phase validators that receive a measurement
 * update bucket.
 */
package de.minerel.erp.service.service.validator.measurement;

import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class MeasurementBeforeUpdateValidator extends BeforeChangeValidator<MeasurementUpdateBucket> {


}

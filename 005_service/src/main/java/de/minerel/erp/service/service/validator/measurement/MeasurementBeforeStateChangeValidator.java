/*
 * Abstract base with no members of its own, for validators that inspect a measurement change
 * bucket before a state change.
 */
package de.minerel.erp.service.service.validator.measurement;

import de.minerel.erp.service.model.internal.measurement.MeasurementChangeBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

public abstract class MeasurementBeforeStateChangeValidator extends BeforeChangeValidator<MeasurementChangeBucket> {
}

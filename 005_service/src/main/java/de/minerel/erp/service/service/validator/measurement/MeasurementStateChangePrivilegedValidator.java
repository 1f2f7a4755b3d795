/*
 * Rejects a measurement state change when the requested state is not among the states
 * MeasurementService reports as available for that measurement. If the requested state equals the
 * current one, nothing is checked. Otherwise the set from
 * availableStates(measurement).getAllAvailableStates() decides. A rejection is an
 * UpdateRejectException on the measurement state field carrying translated old and new states.
 * @Order(0) sorts it before the order-1 PARTIAL/MAIN transition check.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.AvailableMeasurementStates;
import de.minerel.erp.service.model.internal.measurement.MeasurementChangeBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.service.service.MeasurementService;
import de.minerel.erp.service.service.service.MessageService;

import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Rule:
 * Change of Measurement State,
 * -> State: {any}
 * -> User: {Privilege}
 *
 * </pre>
 */
@Service
@Order(0)
public class MeasurementStateChangePrivilegedValidator extends MeasurementBeforeStateChangeValidator {

    /**
     * Computes which target states are available for a given measurement.
     */
    private final MeasurementService measurementService;

    /**
     * Translates the old and new state for the Message parameters.
     */
    private final MessageService     messageService;

    @Override
    public boolean validate(@NonNull final MeasurementChangeBucket updateBucket) {

        final Measurement       measurement    = updateBucket.getMeasurement();
        final EMeasurementState eStateNew      = updateBucket.getMeasurementStateNew();
        final MeasurementState  stateOld       = measurement.getMeasurementState();
        // The old state comes from the stored entity, and the new state is the requested enum.
        final EMeasurementState eStateOld      = stateOld.getMeasurementState();

        // Objects.equals tolerates null on either side. A request that keeps the current state
        // skips the availability lookup entirely.
        if (!Objects.equals(eStateNew, eStateOld)) {

            final String stateOldTranslated = messageService.getDE(eStateOld);
            // Both translations happen before the check, even though they are only used when
            // rejecting.
            final String stateNewTranslated = messageService.getDE(eStateNew);

            final AvailableMeasurementStates   availableStates          = measurementService.availableStates(measurement);
            // The available states come only from MeasurementService; this validator does not
            // check privileges itself.
            final Iterable<EMeasurementState>  availableMeasurementStates = availableStates.getAllAvailableStates();

            // Example: a change from TEMPORARY to APPROVED is rejected unless APPROVED is in the
            // returned iterable.
            if (!Iterables.contains(availableMeasurementStates, eStateNew)) {
                // The requested new state is the rejected value, and the message blames missing
                // privilege.
                throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                                eStateNew,
                                                String.format("Measurement State cannot be changed from: %s to %s, you are not privileged",
                                                              eStateOld,
                                                              eStateNew),
                                                Message.of(EMessageKey.RULE_MEASUREMENT_STATE_CHANGE_MISSING_PRIVILEGE,
                                                           ImmutableList.of(stateOldTranslated, stateNewTranslated)));
            }
        }

        // Reached for an unchanged state or an available target state.
        return true;
    }

    /**
     * Spring injects both services through this constructor.
     */
    public MeasurementStateChangePrivilegedValidator(final MeasurementService measurementService,
                                                     final MessageService messageService) {
        this.measurementService = measurementService;
        this.messageService     = messageService;
    }

}

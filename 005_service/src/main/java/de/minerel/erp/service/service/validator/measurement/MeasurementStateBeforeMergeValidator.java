/*
 * Rejects an update based on the measurement's current stored state, using two tables on
 * EMeasurementState. First, a state listed in MEASUREMENT_EDITING_NOT_ALLOWED is rejected
 * outright. Second, MEASUREMENT_STATE__PRIVILEGE maps the state to the privilege that UserService
 * must confirm for the current user. Both rejections are UpdateRejectExceptions on the measurement
 * state field. @Order(-200) sorts it after the quotation-end validator.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.MessageService;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Rejects updates of Measurements whose current state does not allow editing
 * or requires a privilege the current user does not have.
 */
@Service
@Order(-200)
public class MeasurementStateBeforeMergeValidator extends MeasurementBeforeMergeValidator {

    /**
     * Turns the required privilege into display text for the translated Message.
     */
    private final MessageService messageService;

    /**
     * Answers whether the current user holds a given privilege.
     */
    private final UserService    userService;

    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        final Measurement       measurement             = measurementUpdateBucket.getEntity();
        final MeasurementState currentMeasurementState = measurement.getMeasurementState();
        // Only the stored state matters here; the state requested in the update plays no part.
        final EMeasurementState eCurrentMeasurementState = currentMeasurementState.getMeasurementState();

        // This check runs before the privilege lookup, so a blocked state is never reported as a
        // missing privilege.
        if (EMeasurementState.MEASUREMENT_EDITING_NOT_ALLOWED.contains(eCurrentMeasurementState)) {
            throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                            eCurrentMeasurementState,
                                            String.format("Measurement cannot be Updated as its in State: %s", eCurrentMeasurementState),
                                            Message.of(EMessageKey.RULE_MEASUREMENT_STATE_UPDATE_NOT_ALLOWED, ImmutableList.of(eCurrentMeasurementState)));
        }

        // Check for Privilege for State
        final EPrivilege privilegeNeeded = EMeasurementState.MEASUREMENT_STATE__PRIVILEGE.get(eCurrentMeasurementState);
        // A state with no entry in the privilege map yields null and counts as not privileged. The
        // null test short-circuits, so UserService is never asked about null.
        final boolean    hasPrivilege    = null != privilegeNeeded && userService.hasPrivilege(privilegeNeeded);

        if (!hasPrivilege) {

            // When no privilege is mapped, the message shows "n/a", and the English text prints
            // the privilege as null.
            final String privilegeName = null != privilegeNeeded ? messageService.get(privilegeNeeded)
                                                                 : "n/a";
            throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                            eCurrentMeasurementState,
                                            String.format("Measurement cannot be Updated, due to missing Privilege: %s as its in State: %s",
                                                          privilegeNeeded, eCurrentMeasurementState),
                                            Message.of(EMessageKey.RULE_MEASUREMENT_STATE_UPDATE_NOT_ALLOWED_MISSING_PRIVILEGE,
                                                       ImmutableList.of(privilegeName, eCurrentMeasurementState)));
        }

        // Reached only when the state is editable and the user holds the mapped privilege.
        return false; // always false
    }

    /**
     * Spring injects both services through this constructor.
     */
    public MeasurementStateBeforeMergeValidator(final MessageService messageService,
                                                final UserService userService) {
        this.messageService = messageService;
        this.userService    = userService;
    }

}

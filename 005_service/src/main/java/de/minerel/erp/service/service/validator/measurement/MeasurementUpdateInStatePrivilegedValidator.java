/*
 * Rejects an update of a measurement that belongs to a B2B quotation while its stored state is in
 * EMeasurementState.B2B_BLOCKING_STATES. The quotation is reached through the measurement entity,
 * and its B2B flag is combined with the state set. A match throws an UpdateRejectException on the
 * measurement state field; otherwise the method returns true.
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
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.service.MessageService;

import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Rule:
 * Measurements of B2B quotations cannot be updated in B2B blocking states
 * -> State: {@link EMeasurementState#B2B_BLOCKING_STATES}
 * -> Quotation: {B2B}
 *
 * </pre>
 */
@Service
@Order(0)
public class MeasurementUpdateInStatePrivilegedValidator extends MeasurementBeforeUpdateValidator {

    /**
     * Translates the blocking state for the Message parameter.
     */
    private final MessageService messageService;

    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket updateBucket) {

        final Measurement measurement = updateBucket.getEntity();
        final MeasurementState   measurementState = measurement.getMeasurementState();
        final EMeasurementState  eMeasurementState = measurementState.getMeasurementState();
        // The quotation is taken from the measurement itself and must be non-null, because its
        // flag is read right away.
        final Quotation        quotation         = measurement.getQuotation();

        // Objects.equals treats a null flag as false, so only an explicit TRUE marks the quotation
        // as B2B.
        final boolean flagB2B          = Objects.equals(quotation.getFlagB2B(), true);
        // Both conditions must hold. A non-B2B quotation passes in any state, and a B2B quotation
        // passes in a non-blocking state.
        final boolean isB2BBlocking    = flagB2B && EMeasurementState.B2B_BLOCKING_STATES.contains(eMeasurementState);

        if (isB2BBlocking) {
            final String stateTranslated = messageService.getDE(eMeasurementState);
            // This reuses the message key of the state-based update rejection, with the translated
            // state as its only parameter.
            throw new UpdateRejectException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE),
                                            eMeasurementState,
                                            String.format("Measurement cannot be updated, its in state: %s and you are not privileged",
                                                          eMeasurementState),
                                            Message.of(EMessageKey.RULE_MEASUREMENT_STATE_UPDATE_NOT_ALLOWED, ImmutableList.of(stateTranslated)));
        }

        // Reached when the quotation is not B2B or the state is not blocking.
        return true;
    }

    /**
     * Spring injects the MessageService through this constructor.
     */
    public MeasurementUpdateInStatePrivilegedValidator(final MessageService messageService) {
        this.messageService = messageService;
    }

}

/*
 * Guards the state change of a MAIN measurement from TEMPORARY to APPROVED whenever other
 * measurements share its PSS release order. The MeasurementChangeBucket supplies the measurement,
 * the requested new state and the precomputed iterable of measurements on the same release order.
 * Any other transition, type, or an empty iterable is accepted. For the guarded transition the
 * numbers of all those measurements are joined into the error and a
 * BusinessRuleValidationException is thrown. @Order(1) sorts it just after the order-0 privilege
 * check.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementChangeBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.service.service.MessageService;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Checks for following condition:
 *   - each *PARTIAL* Measurement with same *PSS Release Order ID* as the MAIN Measurement - needs to be in state *APPROVED*
 * -> Measurement State: {@link EMeasurementState#APPROVED}
 *
 * </pre>
 */
@Service
@Order(1)
public class MeasurementStateChangeMeasurementTypesOkValidator extends MeasurementBeforeStateChangeValidator {

    /**
     * Public and static, so other code can format measurement numbers the same way. Nulls are
     * filtered before joining, so skipNulls is not needed.
     */
    public final static Joiner MEASUREMENT_NUMBER_JOINER = Joiner.on(", ");

    /**
     * Provides German translations of the old and new state and of the PARTIAL type.
     */
    private final MessageService messageService;

    @Override
    public boolean validate(@NonNull final MeasurementChangeBucket updateBucket) {

        final Measurement             measurement                          = updateBucket.getMeasurement();
        // The bucket fills this iterable; this method applies no further selection by state or
        // type.
        final Iterable<Measurement>   measurementsWithSamePSSReleaseNumber = updateBucket.getMeasurementsWithSamePSSRO();
        final EMeasurementType        measurementType                      = measurement.getMeasurementType();

        if (Iterables.isEmpty(measurementsWithSamePSSReleaseNumber)) {
            // The emptiness check comes before the type check, so a lone measurement passes
            // whatever its type.
            return true; // no other measurements with same RO ID -> always valid
        }

        if (measurementType != EMeasurementType.MAIN) {
            return true; // only main measurements needs to be validated here
        }

        // The new state is the requested enum value, while the old state is read through the
        // stored state entity.
        final EMeasurementState stateNew = updateBucket.getMeasurementStateNew();
        final MeasurementState  stateOld   = measurement.getMeasurementState();
        final EMeasurementState eStateOld  = stateOld.getMeasurementState();

        // This rule only covers { TEMPORARY -> APPROVED }
        if (!Objects.equals(eStateOld, EMeasurementState.TEMPORARY) || // <> TEMPORARY
            !Objects.equals(stateNew, EMeasurementState.APPROVED)      // <>           APPROVED
        ) {
            // Example: TEMPORARY to TEMPORARY or APPROVED to TEMPORARY returns here; only
            // TEMPORARY to APPROVED goes on.
            return true;
        }

        // Translations are made only after the early exits, so accepted changes never call the
        // MessageService.
        final String stateOldTranslated = messageService.getDE(eStateOld);
        final String stateNewTranslated = messageService.getDE(stateNew);

        // The iterable cannot be empty here because of the first check, so this branch is always
        // taken.
        if (!Iterables.isEmpty(measurementsWithSamePSSReleaseNumber)) {

            // Every measurement in the iterable is listed. Null numbers are dropped and duplicates
            // collapse, keeping first-seen order. Example: M-2, M-3, null, M-2 becomes "M-2, M-3".
            final String measurementPartialNumbersNotApproved = MEASUREMENT_NUMBER_JOINER.join(Streams.stream(measurementsWithSamePSSReleaseNumber)
                                                                                                       .map(Measurement::getMeasurementNumber)
                                                                                                       .filter(Objects::nonNull)
                                                                                                       .collect(ImmutableSet.toImmutableSet()));
            // The type in the message is always PARTIAL, whatever the listed measurements actually
            // are.
            final String            measurementTypeTranslated  = messageService.getDE(EMeasurementType.PARTIAL);

            // The English text uses raw enum names, while the Message below carries the translated
            // values in the same slot order.
            final String messageText = String.format("Measurement State cannot be changed from: '%s' to '%s', the measurements '%s' in state '%s'",
                                                     eStateOld,
                                                     stateNew,
                                                     measurementPartialNumbersNotApproved,
                                                     EMeasurementType.PARTIAL);

            final Message message = Message.of(EMessageKey.RULE_MEASUREMENT__STATE_TO_APPROVED_MISSING_PARTIAL_IN_APPROVED,
                                               ImmutableList.of(
                                                       stateOldTranslated,
                                                       stateNewTranslated,
                                                       measurementPartialNumbersNotApproved,
                                                       measurementTypeTranslated
                                               ));

            // The error is attached to the measurement state field, with the translated new state
            // as the rejected value.
            final FieldName fieldName = FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_STATE);

            final List<RequestValidationException.Detail> details = ImmutableList.of(
                    RequestValidationException.Detail.of(fieldName, stateNewTranslated, messageText, message, ImmutableList.of())
            );

            // Throwing blocks the whole state change; the caller gets the single detail.
            throw new BusinessRuleValidationException("Business Rules Validation Error",
                                                      details);
        }

        return true;
    }

    /**
     * Spring injects the MessageService through this constructor.
     */
    public MeasurementStateChangeMeasurementTypesOkValidator(final MessageService messageService) {
        this.messageService = messageService;
    }

}

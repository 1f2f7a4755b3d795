/*
 * Rejects an update of a MAIN measurement when its PSS release order already has another
 * measurement, and also when that release order is flagged disabled. Everything it needs comes
 * from the MeasurementUpdateBucket: the stored entity, the release order bucket, and a precomputed
 * iterable of measurements that share the same PSS release order. A non-MAIN measurement, a
 * missing release order bucket, or a bucket without a release order passes unchecked. Each
 * rejection is a thrown BusinessRuleValidationException holding one detail, so the method either
 * throws or returns true. @Order(100) sorts it after beans with lower order values.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.ReleaseOrderUpdateBucket;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.service.service.MessageService;

import java.util.List;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Checks for Measurements with following condition:
 *   - both are *Main* Measurements
 *   - both have same *PSS Release Order ID*
 *
 * -> This will result in an error that smth like "There is already a Measurement 'M-1-2025' in state: 'TEMPORARY' of type: 'MAIN' for PSS Order: 'DEU12345678.2025.10'.
 *
 * Also rejects the update if the PSS Release Order is disabled.
 *
 * </pre>
 */
@Service
@Order(100)
public class MeasurementPssPreventDuplicateClosingMeasurementBeforeMergeValidator extends MeasurementBeforeUpdateValidator {

    /**
     * Turns the found measurement's type and state into German display text for the translated
     * Message parameters.
     */
    private final MessageService messageService;

    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        // The bucket supplies all inputs; this validator runs no lookup of its own to find sibling
        // measurements.
        final Measurement              measurement                          = measurementUpdateBucket.getEntity();
        final MeasurementUpdateRequest updateRequest                        = measurementUpdateBucket.getRequest();
        final ReleaseOrderUpdateBucket releaseOrderUpdateBucket             = measurementUpdateBucket.getReleaseOrderUpdateBucket();
        final Iterable<Measurement>    measurementsWithPssReleaseOrderNumID = measurementUpdateBucket.getMeasurementsWithSamePSSRO();

        // The type is taken from the stored entity, so the rule follows the measurement's current
        // type.
        final EMeasurementType measurementType = measurement.getMeasurementType();

        // if not main -> done checking
        if (EMeasurementType.MAIN != measurementType) {
            // PARTIAL and other non-MAIN measurements may share a release order, so they are
            // accepted here.
            return true;
        }

        // if no PSS RO Update Bucket -> done checking
        if (null == releaseOrderUpdateBucket) {
            // Without a release order bucket there is no release order to compare against, so the
            // update is accepted.
            return true;
        }

        // if no PSS RO requested -> done checking
        final PssReleaseOrder pssReleaseOrder = releaseOrderUpdateBucket.getPssReleaseOrder();
        if (null == pssReleaseOrder) {
            // A bucket that carries no release order also leaves nothing to check.
            return true;
        }

        // if already closing Measurement for release order -> reject
        final String pssReleaseOrderName = pssReleaseOrder.getReleaseOrderNameSelectCurrent();

        // Any entry in the iterable counts as a conflict, so the duplicate check runs before the
        // disabled check. A disabled order that already has a measurement is therefore reported as
        // a duplicate.
        if (!Iterables.isEmpty(measurementsWithPssReleaseOrderNumID)) {
            // Only the first measurement in iteration order is reported. If M-1 and M-2 both share
            // the order, the message names M-1 alone.
            final Measurement measurementToCheck = Iterables.get(measurementsWithPssReleaseOrderNumID, 0);

            final String           measurementNumberCheck    = measurementToCheck.getMeasurementNumber();
            final EMeasurementType measurementTypeCheck      = measurementToCheck.getMeasurementType();
            final MeasurementState measurementStateCheck     = measurementToCheck.getMeasurementState();
            // The enum value is read from the state entity. It goes raw into the English text and
            // translated into the Message.
            final EMeasurementState eMeasurementStateCheck   = measurementStateCheck.getMeasurementState();
            final String            measurementTypeTranslated  = messageService.getDE(measurementTypeCheck);
            final String            measurementStateTranslated = messageService.getDE(eMeasurementStateCheck);

            // The English text uses raw enum names. Its type slot takes the updated measurement's
            // type, which is always MAIN once this point is reached.
            final String messageText = String.format("Measurement cannot be saved, there is already a Measurement '%s' in state: '%s' with type: '%s' for PSS Release Order: '%s'",
                                                     measurementNumberCheck,
                                                     eMeasurementStateCheck,
                                                     measurementType,
                                                     pssReleaseOrderName);

            // Parameters follow the same order as the English text: number, state, type, release
            // order name. These values are translated.
            final Message message = Message.of(EMessageKey.RULE_MEASUREMENT__PREVENT_DUPLICATE_CLOSING_MEASUREMENT_FOR_PSS_ID,
                                               ImmutableList.of(measurementNumberCheck,
                                                                measurementStateTranslated,
                                                                measurementTypeTranslated,
                                                                pssReleaseOrderName));

            // The error is attached to the measurement type field, with the translated type as the
            // rejected value.
            final FieldName fieldName = FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_TYPE);

            final List<RequestValidationException.Detail> details = ImmutableList.of(
                    RequestValidationException.Detail.of(fieldName, measurementTypeTranslated, messageText, message, ImmutableList.of())
            );

            // Throwing ends validation, so this method never signals failure through its return
            // value.
            throw new BusinessRuleValidationException("Business Rules Validation Error",
                                                      details);
        }

        // if PSS Order is {disabled} -> reject
        if (Boolean.TRUE == pssReleaseOrder.getFlagDisabled()) {

            // Reached only when no other measurement shares the order and the flag is TRUE. A null
            // or FALSE flag falls through to acceptance.
            final String messageText = String.format("Measurement cannot be saved, the PSS Release Order: '%s' is disabled",
                                                     pssReleaseOrderName);

            final Message message = Message.of(EMessageKey.RULE_MEASUREMENT__PSS_RELEASE_ORDER_DISABLED,
                                               ImmutableList.of(pssReleaseOrderName));

            // This error is attached to the release order field, and the order's id is the
            // rejected value.
            final FieldName fieldName = FieldNamesFactory.simpleFieldName(EField.MEASUREMENT__RELEASE_ORDER);

            final List<RequestValidationException.Detail> details = ImmutableList.of(
                    RequestValidationException.Detail.of(fieldName, pssReleaseOrder.getId(), messageText, message, ImmutableList.of())
            );

            throw new BusinessRuleValidationException("Business Rules Validation Error",
                                                      details);
        }

        // Non-MAIN measurement, no release order, no sibling measurement and an enabled order all
        // end here.
        return true;
    }

    /**
     * Spring injects the MessageService through this constructor.
     */
    public MeasurementPssPreventDuplicateClosingMeasurementBeforeMergeValidator(final MessageService messageService) {
        this.messageService = messageService;
    }

}

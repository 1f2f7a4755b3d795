/*
 * Rejects any measurement update once the quotation in the update bucket counts as ended, as
 * decided by QuotationHelper.isStageEnded. The quotation's stage state is translated first so that
 * the rejection can show it. The method throws an UpdateRejectException on the stage state field,
 * or returns true. @Order(-300) sorts it ahead of the other measurement validators that carry
 * higher order values.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.service.MessageService;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Quotation {end}
 * -> Quotation Attribute Order: {quotation not as expected}
 * -> Quick Fix: {update quotation}
 *
 * </pre>
 */
@Service
@Order(-300)
public class MeasurementQuotationEndBeforeMergeValidator extends MeasurementBeforeMergeValidator {

    /**
     * Translates the stage state enum into the display text used in the exception.
     */
    private final MessageService messageService;

    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        final MeasurementUpdateRequest updateRequest = measurementUpdateBucket.getRequest();
        // The quotation is read from the bucket, not from the measurement entity. It is
        // dereferenced unconditionally, so the bucket must carry one.
        final Quotation                stage         = measurementUpdateBucket.getQuotation();

        // Stage State
        final EQStageState stageState         = MoreObjects.firstNonNull(stage.getStageState(), EQStageState.UNKNOWN);
        // A null stage state is replaced by UNKNOWN before translation, so the message always has
        // a value to show.
        final String       stageStateRequest  = messageService.get(stageState);

        // Rule: Quotation OrderState
        if (QuotationHelper.isStageEnded(stage)) {
            // The translated stage state serves as both the rejected value and the only Message
            // parameter. The English text also points to flagOrderEnd.
            throw new UpdateRejectException(FieldNamesFactory.stageState(),
                                            stageStateRequest,
                                            String.format("Measurement cannot be Updated, Quotation: %s is Ended (flagOrderEnd)", stageStateRequest),
                                            Message.of(EMessageKey.RULE_QUOTATION_ORDER_END, ImmutableList.of(stageStateRequest)));
        }

        // Reached only when the stage is not ended.
        return true;
    }

    public MeasurementQuotationEndBeforeMergeValidator(final MessageService messageService) {
        this.messageService = messageService;
    }

}

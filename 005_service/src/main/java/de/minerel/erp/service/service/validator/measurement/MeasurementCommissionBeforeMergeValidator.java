/*
 * Blocks a measurement merge when its positions refer to quotation stages that may not receive a
 * measurement. It acts only when the bucket's request is a MeasurementUpdateRequest. An empty
 * position list counts as a full cancel and is rejected when no stage in the bucket allows
 * writing. It then collects each quotation position whose surrogate number appears in the request
 * and whose quotation is blocked; any hit throws UpdateRejectException. Stage states are rendered
 * through the injected message service.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.measurement.MeasurementPositionUpdateItem;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.helper.QuotationHelper;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.service.MessageService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@SuppressWarnings("JavadocReference")
@Service
@Order (value = 0)
public class MeasurementCommissionBeforeMergeValidator extends MeasurementBeforeMergeValidator {

    // Joins failing surrogate numbers with a bare comma and drops nulls, e.g. "12,15".
    private static final Joiner SPN_JOINER = Joiner.on(',').skipNulls();

    private final MessageService messageService;

    /**
     * @inheritDoc
     */
    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        // The single stage supplies only the number shown in rejection texts. The allowed-state
        // checks run over the stages collection and the quotation positions.
        final Quotation stage = measurementUpdateBucket.getQuotation();
        final Iterable<Quotation> stages = measurementUpdateBucket.getQuotations();

        // For any other request type nothing is checked, and the method falls through to return
        // false.
        if (measurementUpdateBucket.getRequest() instanceof MeasurementUpdateRequest) {

            final String qNumber = stage.getQNumber();
            final MeasurementUpdateRequest measurementUpdateRequest = measurementUpdateBucket.getRequest();
            final List<MeasurementPositionUpdateItem> measurementPositions = measurementUpdateRequest.getMeasurementPositions();

            final Iterable<QuotationPosition> quotationPositions = measurementUpdateBucket.getQuotationPositions();

            if (measurementPositions.isEmpty()) {

                // if the measurement has to be canceled / deleted, then positions will be empty

                // for a full cancel, at least one stage has to be in a state which is allowed to write a measurement

                final long quotationFailingCount = Streams
                        .stream(stages)
                        .filter(QuotationHelper::isNotAllowedToWriteMeasurement)
                        .count();

                // Throws only when every stage fails; one allowed stage lets the cancel through.
                // With an empty stages collection both counts are zero, so the cancel is rejected
                // with an empty state list.
                if (quotationFailingCount == Iterables.size(stages)) {
                    // no stage is allowed to write a measurement

                    final String collect = Streams
                            .stream(stages)
                            .map(Quotation::getStageState)
                            .map(messageService::get)
                            .collect(Collectors.joining(","));

                    throw new UpdateRejectException(FieldNamesFactory.stageState(),
                                                    collect,
                                                    String.format(
                                                            "Rule: Measurement cannot be Created or Updated, Stage '%s' is not allowed (e.g. wrong stage state).",
                                                            qNumber),
                                                    Message.of(EMessageKey.RULE_STAGE_NOT_USABLE_IN_MEASUREMENT, ImmutableList.of(qNumber)));

                }

            }

            // Duplicate request numbers collapse. ImmutableSet rejects null elements, so every
            // request item must carry a surrogate position number. This also runs on the cancel
            // path, where the set is empty and no position can fail.
            final Set<String> surrogatePositionNumbers = ImmutableSet
                    .copyOf(
                            measurementPositions
                                    .stream()
                                    .map(MeasurementPositionUpdateItem::getSurrogatePositionNumber)
                                    .iterator()
                    );

            // Example: request numbers {A, B}; quotation positions A and C on blocked stages and B
            // on an allowed one. Only A matches both filters.
            final Set<QuotationPosition> quotationPositionsFailing = ImmutableSet
                    .copyOf(
                            Streams
                                    .stream(quotationPositions)
                                    .filter(item -> QuotationHelper.isNotAllowedToWriteMeasurement(item.getQuotation()))
                                    .filter(item -> surrogatePositionNumbers.contains(item.getSurrogatePositionNumber()))
                                    .iterator()
                    );

            if (!quotationPositionsFailing.isEmpty()) {

                // Several failing quotation positions may share one surrogate number; the set
                // keeps it once.
                final Set<String> positionNumbersFailing = ImmutableSet
                        .copyOf(
                                quotationPositionsFailing
                                        .stream()
                                        .map(QuotationPosition::getSurrogatePositionNumber)
                                        .iterator()
                        );

                final String rejectedValue = SPN_JOINER.join(positionNumbersFailing);

                throw new UpdateRejectException(FieldNamesFactory.stageState(),
                                                rejectedValue,
                                                String.format(
                                                        "Rule: Measurement cannot be Created or Updated, Position: '%s' of Stage '%s' is not allowed (e.g. wrong stage state).",
                                                        rejectedValue, qNumber),
                                                Message
                                                        .of(EMessageKey.RULE_STAGE_POSITION_NOT_USABLE_IN_MEASUREMENT,
                                                            ImmutableList.of(rejectedValue, qNumber)));

            }

        }

        // Every path that does not throw returns false; rejection is signalled only through
        // exceptions.
        return false;

    }

    // Spring supplies the message service through this constructor.
    public MeasurementCommissionBeforeMergeValidator(final MessageService messageService) {
        this.messageService = messageService;
    }

}

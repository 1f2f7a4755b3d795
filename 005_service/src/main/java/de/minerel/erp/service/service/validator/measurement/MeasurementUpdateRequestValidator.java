/*
 * Checks an incoming MeasurementUpdateRequest on its own, before any entity is involved. The raw
 * measurement type and view type strings are passed to their enums' lookupFailing methods. The
 * request's positions are then scanned for standard sequence numbers used more than once.
 * Duplicates are reported together in one UpdateRejectException on the cascaded
 * positions/sequence-number field; otherwise the method returns true.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.Joiner;

import de.minerel.erp.common.request.measurement.MeasurementPositionModificationItem;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.service.model.exception.request.UpdateRejectException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementViewType;
import de.minerel.erp.service.service.validator.Validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.stereotype.Service;

/**
 * <pre>
 *
 * Rule:
 * 1) Measurement Type and Measurement View Type must be known
 * 2) Check for duplicated Sequential Numbers in the Measurement Positions
 *
 * </pre>
 */
@Service
public class MeasurementUpdateRequestValidator extends Validator<MeasurementUpdateRequest, Measurement> {

    /**
     * skipNulls keeps a null sequence number, which is counted like any other key, out of the
     * joined text.
     */
    private static final Joiner SEQUENTIAL_NUMBER_JOINER = Joiner.on(", ").skipNulls();

    @Override
    public boolean validate(@NonNull final MeasurementUpdateRequest measurementUpdateRequest) {

        final String measurementTypeCandidate = measurementUpdateRequest.getMeasurementType();
        // The returned enum is discarded; the call is kept for the check that the lookup performs
        // on the raw string.
        EMeasurementType.lookupFailing(measurementTypeCandidate);

        final String measurementViewTypeCandidate = measurementUpdateRequest.getMeasurementViewType();
        // The view type is checked the same way, after the type, so a bad type is reported first.
        EMeasurementViewType.lookupFailing(measurementViewTypeCandidate);

        // Each sequence number is mapped to 1 and collisions are summed, giving a count per
        // number. Entries with a count above 1 are kept. Example: 10, 20, 10, 30 gives {10=2,
        // 20=1, 30=1}, so only 10 remains. An empty position list yields no duplicates.
        final List<Map.Entry<Integer, Long>> duplicateSequentialNumbers = measurementUpdateRequest.getMeasurementPositions()
                                                                                                  .stream()
                                                                                                  .map(MeasurementPositionModificationItem::getSequenceNumberMeasurementStandard)
                                                                                                  .collect(Collectors.toMap(e -> e, e -> 1L, Long::sum))
                                                                                                  .entrySet()
                                                                                                  .stream()
                                                                                                  .filter(entry -> entry.getValue() > 1)
                                                                                                  .collect(Collectors.toList());

        if (!duplicateSequentialNumbers.isEmpty()) {

            // The keys come out in map iteration order, so duplicates 10 and 20 may be joined as
            // "10, 20" or "20, 10".
            final String detail = SEQUENTIAL_NUMBER_JOINER.join(duplicateSequentialNumbers.stream()
                                                                                          .map(Map.Entry::getKey)
                                                                                          .iterator());

            // The joined numbers serve as the rejected value, appear in the English text, and are
            // the Message argument. All duplicates are therefore reported in a single rejection.
            throw new UpdateRejectException(FieldNamesFactory.cascadedFieldName(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_POSITIONS),
                                                                                FieldNamesFactory.simpleFieldName(EField.POSITION_SEQUENTIAL_NUMBER_STANDARD)),
                                            detail,
                                            String.format("The Standard Sequential Numbers: %s are duplicated in request",
                                                          detail),
                                            Message.of(EMessageKey.DUPLICATE_MEASUREMENT_POSITION__SEQUENTIAL_NUMBER,
                                                       detail));

        }


        // Reached when both lookups returned and no sequence number repeats.
        return true;
    }

}

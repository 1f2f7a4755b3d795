/*
 * Checks every position of a measurement before an update: amount, the three factors and product
 * must each be null or inside a fixed BigDecimal range. validate walks the positions with a
 * zero-based index and asks checkWithinRange for zero or one detail per field. It gathers all
 * details before deciding, so one exception reports every bad field across all positions. It
 * throws ValueRangeException when any detail exists and otherwise returns true.
 */
package de.minerel.erp.service.service.validator.measurement;

import com.google.common.base.MoreObjects;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.exception.request.ValueRangeException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.measurement.MeasurementUpdateBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
@SuppressWarnings ({"OverlyCoupledClass", "OverlyComplexClass"})
public class MeasurementBeforeUpdateAmountFactorProductValidator extends MeasurementBeforeUpdateValidator {

    /**
     * (-100000 .. 100000), both exclusive, or null
     */
    private static final Range<BigDecimal> AMOUNT_RANGE = Range.range(BigDecimal.valueOf(-100000L), BoundType.OPEN,
                                                                      BigDecimal.valueOf(100000L), BoundType.OPEN);

    /**
     * [0 .. 100000), or null
     */
    private static final Range<BigDecimal> FACTOR_RANGE_UPDATE = Range.range(BigDecimal.valueOf(0L), BoundType.CLOSED,
                                                                             BigDecimal.valueOf(100000L), BoundType.OPEN);

    /**
     * (-100000 .. 100000), both exclusive, or null
     */
    private static final Range<BigDecimal> PRODUCT_RANGE = Range.range(BigDecimal.valueOf(-100000L), BoundType.OPEN,
                                                                       BigDecimal.valueOf(100000L), BoundType.OPEN);

    /**
     * @inheritDoc
     */
    @Override
    public boolean validate(@NonNull final MeasurementUpdateBucket measurementUpdateBucket) {

        // Details from all positions and fields land here, so the caller sees every violation at
        // once rather than only the first.
        final ImmutableList.Builder<RequestValidationException.Detail> detailsBuilder = ImmutableList.builder();

        final Measurement measurement = measurementUpdateBucket.getEntity();

        // All three factors share one range, which permits zero but no negatives: 0 passes and
        // -0.5 fails.
        final Range<BigDecimal> factorRange = FACTOR_RANGE_UPDATE;

        // A measurement without a position list is treated as having none, so validation passes.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(),
                ImmutableList.of());

        // The index counts list entries from zero and becomes part of the field path and message,
        // so the first position is reported as index 0.
        int position = 0;
        for (final MeasurementPosition measurementPosition : measurementPositions) {

            final BigDecimal amount = measurementPosition.getAmount();

            // The amount range is open at both ends. 99999.99 passes, while 100000 or -100000
            // fails; Range compares BigDecimal with compareTo, so 100000.00 fails the same way.
            detailsBuilder
                    .addAll(checkWithinRange(position, EField.POSITION_AMOUNT, amount, AMOUNT_RANGE));

            final BigDecimal factor1 = measurementPosition.getFactor1();

            detailsBuilder
                    .addAll(checkWithinRange(position, EField.POSITION_FACTOR_1, factor1, factorRange));

            final BigDecimal factor2 = measurementPosition.getFactor2();

            detailsBuilder
                    .addAll(checkWithinRange(position, EField.POSITION_FACTOR_2, factor2, factorRange));

            final BigDecimal factor3 = measurementPosition.getFactor3();

            detailsBuilder
                    .addAll(checkWithinRange(position, EField.POSITION_FACTOR_3, factor3, factorRange));

            final BigDecimal product = measurementPosition.getProduct();

            // Product uses the same bounds as amount, both exclusive.
            detailsBuilder
                    .addAll(checkWithinRange(position, EField.POSITION_PRODUCT, product, PRODUCT_RANGE));

            // The index is incremented only after all five checks, so every detail of one position
            // carries the same index.
            position++;

        }

        final List<RequestValidationException.Detail> details = detailsBuilder.build();
        if (!details.isEmpty()) {
            // Thrown at most once, after every position has been checked.
            throw new ValueRangeException("Positions contain Validation Errors", details);
        }

        // Reached only when no field is out of range.
        return true;
    }

    /**
     * Helper method for fluent code
     *
     * @param position       positional index of position in the list
     * @param field          field object (containing path)
     * @param value          actual value
     * @param referenceRange the reference range against which the value must be check
     *                       <p>
     *                       null is always allowed / false condition !
     */

    @Nonnull
    protected List<RequestValidationException.Detail> checkWithinRange(final int position,
                                                                       @NonNull final EField field, @Nullable final BigDecimal value,
                                                                       @NonNull final Range<BigDecimal> referenceRange) {

        // Builds a list of at most one detail, so callers can addAll without branching.
        final ImmutableList.Builder<RequestValidationException.Detail> detailBuilder = ImmutableList.builder();
        // A null value always passes; only set values are compared.
        if (null != value) {

            if (!referenceRange.contains(value)) {

                // The field name combines position index and field, giving the path used in the
                // text, the message and the detail.
                final FieldName fieldName       = FieldNamesFactory.measurementPositionChild(position, field);
                final String    fieldPath       = fieldName.path();
                final String    explain         = String.format("Position Index: %s", position);
                final String    messageText     =
                        String.format("Field: %s has value: %s and is supposed to be in range: %s, Explain: %s", fieldPath,
                                value, referenceRange, explain);
                // Message arguments are, in order, the path, the value, the range and the index
                // explanation; the range is rendered in Guava's Range notation.
                final Message   message         = Message.of(EMessageKey.RANGE,
                        ImmutableList.of(fieldPath, value, referenceRange, explain));
                // The last list carries the range's two endpoints as plain strings, e.g. "-100000"
                // and "100000" for the amount range. Every range passed from validate has both
                // endpoints, so lowerEndpoint and upperEndpoint do not throw for those calls.
                final RequestValidationException.Detail detail = RequestValidationException.Detail.of(fieldName,
                        value,
                        messageText,
                        message,
                        ImmutableList.of(
                                referenceRange.lowerEndpoint().toPlainString(),
                                referenceRange.upperEndpoint().toPlainString()));

                detailBuilder.add(detail);

            }

        }

        return detailBuilder.build();

    }

}

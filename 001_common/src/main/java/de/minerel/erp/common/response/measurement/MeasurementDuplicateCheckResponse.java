/*
 * Extends the duplicate-check result with one public way to build it: the static of factory. It
 * rejects null arguments and stores an immutable copy of the error messages. Both constructors are
 * private, so code outside the class cannot call them directly.
 */
package de.minerel.erp.common.response.measurement;

import com.google.common.collect.ImmutableList;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

@Schema(description = "Measurement Duplication Check Details")
public class MeasurementDuplicateCheckResponse extends MeasurementDuplicateCheckCommon {

    /**
     * Lombok's NonNull makes this constructor throw NullPointerException when errorMessages is
     * null. The other arguments are passed through unchecked.
     */
    private MeasurementDuplicateCheckResponse(
            final Long id,
            final String measurementNumber,
            final Boolean standardPossible,
            final Boolean partialPossible,
            final Boolean anotherMainMeasurementWithSamePssRO,
            final Boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO,
            final @NonNull List<String> errorMessages) {
        super(id,
              measurementNumber,
              standardPossible,
              partialPossible,
              anotherMainMeasurementWithSamePssRO,
              anotherMainMeasurementWithInvalidStateStateWithSamePssRO,
              errorMessages);
    }


    /**
     * Lombok inserts a null check for every argument, so any null throws NullPointerException
     * before construction. ImmutableList.copyOf accepts any Iterable, throws on null elements, and
     * returns a list that throws UnsupportedOperationException on add or remove. For example,
     * of(1L, "M-1", true, false, false, false, List.of()) yields a response with an empty
     * immutable error list.
     */
    @Nonnull
    public static MeasurementDuplicateCheckResponse of(
            final @NonNull Long id,
            final @NonNull String measurementNumber,
            final @NonNull Boolean standardPossible,
            final @NonNull Boolean partialPossible,
            final @NonNull Boolean anotherMainMeasurementWithSamePssRO,
            final @NonNull Boolean anotherMainMeasurementWithInvalidStateStateWithSamePssRO,
            final @NonNull Iterable<String> errorMessages) {
        return
                new MeasurementDuplicateCheckResponse(
                        id,
                        measurementNumber,
                        standardPossible,
                        partialPossible,
                        anotherMainMeasurementWithSamePssRO,
                        anotherMainMeasurementWithInvalidStateStateWithSamePssRO,
                        ImmutableList.copyOf(errorMessages)
                );
    }

    /**
     * Leaves all fields null and can only be called from inside this class.
     */
    private MeasurementDuplicateCheckResponse() {
        super();
    }

}

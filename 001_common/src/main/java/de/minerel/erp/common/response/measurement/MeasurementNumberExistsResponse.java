/*
 * Adds a null-checked static factory to the measurement-number-exists response, plus a public
 * no-argument constructor that leaves every field null.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;

import lombok.NonNull;

@Schema(description = "Measurement Exists Details Response")
public class MeasurementNumberExistsResponse extends MeasurementNumberExistsCommon {

    private MeasurementNumberExistsResponse(final Long id, final String measurementNumber, final String measurementState) {
        super(id, measurementNumber, measurementState);
    }

    @Nonnull
    public static MeasurementNumberExistsResponse of(final @NonNull Long id, final @NonNull String measurementNumber, final @NonNull String measurementState) {
        return
                new MeasurementNumberExistsResponse(id, measurementNumber, measurementState);
    }

    public MeasurementNumberExistsResponse() {
        super();
    }
}

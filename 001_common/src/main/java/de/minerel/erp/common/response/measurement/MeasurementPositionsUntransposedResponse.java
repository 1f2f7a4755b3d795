/*
 * Bundles the untransposed measurement positions and the transposed remarks into one response with
 * getters only. The all-arguments constructor is private, so the static of method is the only way
 * to fill both lists; Lombok's NonNull adds null checks there that throw NullPointerException,
 * while the public no-argument constructor leaves both lists null.
 */
package de.minerel.erp.common.response.measurement;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor( access = AccessLevel.PRIVATE )
public class MeasurementPositionsUntransposedResponse {

    @lombok.NonNull
    private List<MeasurementPositionsUntransposedCommon> positionsUntransposed;

    @lombok.NonNull
    private List<MeasurementTransposedRemarkCommon> transposedRemarks;

    public static MeasurementPositionsUntransposedResponse of(@lombok.NonNull final List<MeasurementPositionsUntransposedCommon> positionsUntransposed,
                                                              @lombok.NonNull final List<MeasurementTransposedRemarkCommon> transposedRemarks) {

        return new MeasurementPositionsUntransposedResponse(positionsUntransposed, transposedRemarks);
    }
}

package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.measurement.MeasurementPositionsStandardToTransposeRequest;
import de.minerel.erp.common.request.measurement.MeasurementPositionsTransposeToStandardRequest;
import de.minerel.erp.common.response.measurement.MeasurementPositionsTransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionsUntransposedResponse;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface converting measurement positions between the standard and the transposed flat
 * layout, in both directions.
 */
public interface TranspositionRoute {

  /**
   * transpose measurement position entity parameters
   */
  @Nonnull MeasurementPositionsTransposedCommon transpose(
      @NonNull final MeasurementPositionsStandardToTransposeRequest request);

  /**
   * ungoups and transposes MeasurementPositions from the flat structure to a regular one
   *
   * @param request List of flattened MeasurementPositions, grouped by a term, to be un-grouped and transposed
   *
   * @return List of {@link de.minerel.erp.common.response.measurement.UntransposedMeasurementPositionCommon} objects TODO:
   * Clean up duplicated stage position response logic
   */
  @Nonnull MeasurementPositionsUntransposedResponse transposeAndUngroup(
      @NonNull MeasurementPositionsTransposeToStandardRequest request);

}

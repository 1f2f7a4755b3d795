/*
 * Contract for reading a tracking point by Long id and for writing one located by a filter string.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.tracking.TrackingPointUpdateRequest;
import de.minerel.erp.common.response.tracking.TrackingPointCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface TrackingPointRoute {

  @Nonnull TrackingPointCommon getById(
      @NonNull final Long id);

  /**
   * The implementation decides whether to create or to update; the result is declared non-null
   * either way.
   */
  @Nonnull TrackingPointCommon createOrUpdate(
      @NonNull final String filter, @NonNull final TrackingPointUpdateRequest update);

}

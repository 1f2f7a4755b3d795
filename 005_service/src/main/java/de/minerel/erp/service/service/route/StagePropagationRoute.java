/*
 * Contract for reading and processing stage propagations by Long id, listing them by ids, and
 * processing a next one.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.quotation.StagePropagationCommon;
import de.minerel.erp.common.response.quotation.StagePropagationListCommon;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface StagePropagationRoute {

  @Nonnull
  StagePropagationCommon byId(
      @NonNull final Long id);

  /**
   * The boolean narrows the list to propagations that carry foreign ids.
   */
  @Nonnull
  StagePropagationListCommon list(
      @NonNull final Iterable<Long> ids, final boolean withForeignIdsOnly);

  @Nonnull StagePropagationCommon process(
      @NonNull final Long id);

  /**
   * Unlike process, this returns an Optional, so callers must handle an empty result.
   */
  @Nonnull Optional<StagePropagationCommon> processNext();

}

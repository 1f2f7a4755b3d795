/*
 * Declares history item access and recording. Reads come by id, as a page, or as a page for one
 * entity. Recording takes a snapshot of a measurement or quotation before a change, then passes it
 * with the changed entity to persistChanges, which returns the stored items.
 */
package de.minerel.erp.service.service.route;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.common.response.history.v1.HistoryItemCommon;
import de.minerel.erp.common.response.history.v1.HistoryItemPageCommon;
import de.minerel.erp.service.model.internal.history.MeasurementHistorySnapShot;
import de.minerel.erp.service.model.internal.history.StageHistorySnapShot;
import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface HistoryItemRoute {

  @Nonnull
  HistoryItemCommon byId(
      final long id);

  @Nonnull
  HistoryItemPageCommon page(
      final int i, //
      final int i1);

  @Nonnull
  HistoryItemPageCommon pageForEntity(
      @NonNull final String type, //
      final long id, //
      final int page, //
      final int pagSize);

  @Nonnull
  Iterable<HistoryItem> persist(
      @NonNull final Iterable<HistoryItem> items);

  /**
   * Take this before modifying the measurement; it becomes the before argument of persistChanges.
   */
  @Nonnull
  MeasurementHistorySnapShot snapShot(
      @NonNull final Measurement measurement);

  @Nonnull
  Iterable<HistoryItem> persistChanges(
      @NonNull final MeasurementHistorySnapShot before, //
      @NonNull final Measurement after);

  @Nonnull
  StageHistorySnapShot snapShot(
      @NonNull final Quotation stage);

  /**
   * Records a quotation with no earlier state by building a snapshot from two empty maps. The
   * comparison therefore starts from an empty before-state, and the result of the main overload is
   * returned.
   */
  @Nonnull
  default Iterable<HistoryItem> persistChanges(
      @NonNull final Quotation stage) {

    StageHistorySnapShot snapShot = StageHistorySnapShot.of(ImmutableMap.of(), ImmutableMap.of());
    return this.persistChanges(snapShot, stage);
  }

  @Nonnull
  Iterable<HistoryItem> persistChanges(
      @NonNull final StageHistorySnapShot before,
      @NonNull final Quotation after);


}

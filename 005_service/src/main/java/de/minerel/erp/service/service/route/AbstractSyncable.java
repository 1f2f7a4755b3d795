/*
 * Runs one batch synchronisation pass over a single entity type. Subclasses say whether anything
 * is dirty, supply up to one batch of dirty entities, refresh that batch and receive the result.
 * refresh() fixes the order of these calls as dirty, start, streamDirty, refresh(items), finish.
 * It runs them inside a transaction and under the instance lock, so two passes on the same
 * instance never overlap.
 */
package de.minerel.erp.service.service.route;

import com.google.common.base.Stopwatch;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.search.EIndexEntryType;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractSyncable<T extends EntityBase> {

  private static final Logger log = LogManager.getLogger(AbstractSyncable.class);

  @Nonnull
  public abstract EIndexEntryType indexEntryType();

  public abstract boolean dirty();

  @Nonnull
  public abstract Iterable<T> streamDirty(final int maxSize);

  @Nonnull
  public abstract Long id(@NonNull final T entity);

  @Nonnull
  public abstract Iterable<Long> ids(@NonNull final Iterable<T> entities);

  @Nonnull
  public abstract Iterable<T> refresh(@NonNull final Iterable<T> items);

  public abstract void start();

  public abstract void finish(@NonNull final Iterable<T> refreshed, @NonNull final Stopwatch stopwatch);

  protected final @NonNull NodeConfig nodeConfig;

  /**
   * Returns the dirty flag read before the batch ran, not whether the batch cleared everything, so
   * true can come back while more dirty entities remain beyond the batch size.
   */
  @Transactional(readOnly = false)
  public synchronized boolean refresh() {

    boolean isDirty = this.dirty();
    if (isDirty) {
      this.start();
      Stopwatch stopwatch = Stopwatch.createStarted();
      // The configured batch size is handed to streamDirty as maxSize, which caps how many
      // entities one pass fetches.
      final int maxSyncSize = this.nodeConfig.getSyncBatchSize();
      final Iterable<T> items = this.streamDirty(maxSyncSize);
      Iterable<T> refreshed = this.refresh(items);
      // The stopwatch starts after start() and is stopped before finish runs, so the elapsed time
      // covers only streamDirty and refresh(items).
      this.finish(refreshed, stopwatch.stop());
    }

    return isDirty;
  }

  protected AbstractSyncable(@NonNull final NodeConfig nodeConfig) {
    this.nodeConfig = nodeConfig;
  }
}

/*
 * Defines how an entity's change history is produced. snapShot captures an entity's state as a
 * value of type V, and difference compares a snapshot taken earlier with the entity's current
 * state. It returns the resulting history items.
 */
package de.minerel.erp.service.service.history;

import de.minerel.erp.service.model.jpa.history.HistoryItem;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * T is the tracked entity type and V is its snapshot type. Subclasses choose which fields a
 * snapshot holds and how changes become items.
 */
public abstract class HistoryPreparer<T, V>
{
    /** *********************************************************************************************************************************
     *
     * SNAP SHOT
     *
     ***********************************************************************************************************************************/

    @Nonnull
    public abstract V snapShot(@NonNull final T entity);

    /** *********************************************************************************************************************************
     *
     * DIFFERENCE
     *
     ***********************************************************************************************************************************/

    @Nonnull
    public abstract List<HistoryItem> difference(@NonNull V snapShotPrevious, @NonNull final T entity);
}

/*
 * Describes a history-tracked field: its visibility flag, its translation prefix, and the prefix
 * and name that identify it.
 */
package de.minerel.erp.service.model.internal.history;

import de.minerel.erp.service.model.internal.message.Translatable;

import javax.annotation.Nonnull;

public interface HistoryField extends Translatable {

    boolean isRequireAllAttributesVisible();
    boolean isTranslatable();
    @Nonnull String translationPrefix();
    @Nonnull String fieldPrefix();
    @Nonnull String fieldName();


}

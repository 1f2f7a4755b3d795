package de.minerel.erp.service.model.internal.message;

import javax.annotation.Nonnull;

/**
 * Anything with a key in the message bundles.
 */
public interface Translatable {

    /**
     * Key looked up in the message bundles; must not be null.
     */
    @Nonnull
    String messageCode();

}

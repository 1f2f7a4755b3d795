/*
 * Maps a measurement or quotation, plus a usage kind, onto one lookup by entity class and id that
 * implementations provide, returning an optional EntityUsage. Measurements offer open and update
 * shortcuts, and quotations offer open, reference and update. Each shortcut goes through the typed
 * entity overload, which passes the matching EEntityClass and the entity's id on.
 */
package de.minerel.erp.service.service.service;

import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.navigation.EEntityUsageType;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface EntityUsageService {

    @Nonnull
    default Optional<EntityUsage> open(@NonNull final Measurement measurement) {
        return this.entity(measurement, EEntityUsageType.OPEN);
    }

    default Optional<EntityUsage> update(@NonNull final Measurement measurement) {
        return this.entity(measurement, EEntityUsageType.UPDATE);
    }

    @Nonnull
    default Optional<EntityUsage> open(@NonNull final Quotation quotation) {
        return this.entity(quotation, EEntityUsageType.OPEN);
    }

    @Nonnull
    default Optional<EntityUsage> reference(@NonNull final Quotation quotation) {
        return this.entity(quotation, EEntityUsageType.REFERENCE);
    }

    default Optional<EntityUsage> update(@NonNull final Quotation quotation) {
        return this.entity(quotation, EEntityUsageType.UPDATE);
    }

    @Nonnull
    default Optional<EntityUsage> entity(@NonNull final Measurement measurement, @NonNull final EEntityUsageType entityUsageType) {
        // Only the class constant and the id reach the lookup; no other state of the measurement
        // is used.
        return this.entity(EEntityClass.MEASUREMENT, measurement.getId(), entityUsageType);
    }

    @Nonnull
    default Optional<EntityUsage> entity(@NonNull final Quotation quotation, @NonNull final EEntityUsageType entityUsageType) {
        return this.entity(EEntityClass.QUOTATION, quotation.getId(), entityUsageType);
    }

    /**
     * The single method implementations must supply, and every default method above ends here.
     */
    @Nonnull
    Optional<EntityUsage> entity(@NonNull final EEntityClass entityClass,
                                 @NonNull final Long id,
                                 @NonNull final EEntityUsageType entityUsageType);
}

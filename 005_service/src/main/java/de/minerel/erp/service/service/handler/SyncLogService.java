/*
 * Declares a sync log contract: log records a message against a measurement origin and a
 * referenced entity given by type and id. The two list methods return paged entries, either all of
 * them or only those for one reference.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementOrigin;
import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.sync.SyncLog;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;

public interface SyncLogService {

    @Nonnull
    SyncLog log(
        @NonNull final EMeasurementOrigin origin,
        @NonNull final EReferenceType referenceType,
        @NonNull final Long referenceId,
        @NonNull final String message
    );

    // query methods

    @Nonnull
    Page<SyncLog> list(final int page, final int size);

    @Nonnull
    Page<SyncLog> list(final int page, final int size, @NonNull final EReferenceType referenceType, @NonNull final Long referenceId);

}

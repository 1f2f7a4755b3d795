package de.minerel.erp.service.service.handler;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.search.NodeOffset;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * handler for <b>Offset</b> of nodes per entity type
 */
public interface NodeOffsetHandler {

    /**
     * Midnight on the first of January 2000, taken from the current time when the interface loads.
     * Only the year, month and day are overwritten, and the time part is cut off.
     */
    public static final LocalDateTime MIN_DATE = DateTimeHelper.now().withYear(2000).withMonth(1).withDayOfMonth(
            1).truncatedTo(ChronoUnit.DAYS);


    /**
     * node offset for the given entity type
     *
     * @param eEntityClass to search for
     *
     * @return {@link NodeOffset}
     */
    @Nonnull
    NodeOffset getByEntityType(final @NonNull EEntityClass eEntityClass);

    /**
     * stores the latest execution stamp as node offset for the given entity type
     *
     * @param eEntityClass       to search for; <b>CAN NOT BE NULL</b>
     * @param lastExecutionStamp latest executing stamp for nodeOffset
     *
     * @return {@link NodeOffset}
     */
    @Nonnull
    NodeOffset putByEntityType(
            final @NonNull EEntityClass eEntityClass,
            final @NonNull LocalDateTime lastExecutionStamp);
}

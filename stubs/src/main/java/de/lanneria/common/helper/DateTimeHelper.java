/*
 * Stands in for the date and time helper of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.helper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Current date and time and ISO texts. Times are wall-clock times in UTC, the service's source zone
 * (see ZoneIdConfig); they are turned into the configured API zone only on output.
 */
public final class DateTimeHelper {

    private static final ZoneId ZONE = ZoneOffset.UTC;

    private static final DateTimeFormatter ISO_DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");

    private DateTimeHelper() {
    }

    @Nonnull
    public static LocalDateTime now() {
        return LocalDateTime.now(ZONE);
    }

    @Nonnull
    public static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    /**
     * First day of the current month.
     */
    @Nonnull
    public static LocalDate thisMonth() {
        return today().withDayOfMonth(1);
    }

    /**
     * Cuts off the fraction of the second.
     */
    @Nonnull
    public static LocalDateTime truncate(@NonNull final LocalDateTime dateTime) {
        return dateTime.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * e.g. 2024-03-05; null gives null.
     */
    @Nullable
    public static String toIsoDate(@Nullable final LocalDate date) {
        return null == date ? null : DateTimeFormatter.ISO_LOCAL_DATE.format(date);
    }

    /**
     * e.g. 2024-03-05T14:07:09; null gives null.
     */
    @Nullable
    public static String toIsoDateTime(@Nullable final LocalDateTime dateTime) {
        return null == dateTime ? null : ISO_DATE_TIME.format(dateTime);
    }

    /**
     * A java.util.Date as wall-clock time of the JVM's zone (the zone it was built in, e.g. by POI).
     */
    @Nonnull
    public static LocalDateTime toLocalDateTime(@NonNull final Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}

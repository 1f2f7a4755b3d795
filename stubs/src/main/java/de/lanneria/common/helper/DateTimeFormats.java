/*
 * Stands in for the German date and time formats of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.helper;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * German date and time formats, e.g. 05.03.2024 and 14:07:09.
 */
public final class DateTimeFormats {

    public static final DateTimeFormatter GERMAN_FULL_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);

    public static final DateTimeFormatter GERMAN_FULL_TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.GERMAN);

    private DateTimeFormats() {
    }
}

/*
 * Converts local date-times between a source zone and a destination zone that Spring injects, and
 * formats or parses dates for file names and German-style display. convertToDestination reads a
 * value as source-zone time and moves it to the destination zone, while convertToUTC does the
 * reverse. File stamps take the current time from DateTimeHelper.now and convert it to the
 * destination zone first. The static formatters use the German locale, and only parseGermanDate
 * parses, with strict resolution.
 */
package de.minerel.erp.service.service.service;

import de.lanneria.common.helper.DateTimeHelper;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DateTimeHelperService {

    /**
     * Four-digit year with two-digit month and day, separated by hyphens.
     */
    private static final DateTimeFormatter FILE_ISO_DATE = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendLiteral('-')
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .toFormatter();

    /**
     * Uses hyphens and one underscore and no colons. A time of 9:05:03 becomes "_09-05-03" after
     * the date, each field zero-padded to two digits.
     */
    private static final DateTimeFormatter FILE_ISO_DATE_TIME = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 4)
            .appendLiteral('-')
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendLiteral('_')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendLiteral('-')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .toFormatter()
    ;

    /**
     * Two-digit year pattern, used by dateYY.
     */
    public static final DateTimeFormatter YY = DateTimeFormatter.ofPattern("yy");
    public final ZoneId sourceZoneId;
    public final ZoneId destinationZoneId;

    @Autowired
    public DateTimeHelperService(@Nonnull @Qualifier(value = "sourceZoneId") final ZoneId sourceZoneId,
                                 @Nonnull @Qualifier(value = "destinationZoneId") final ZoneId destinationZoneId) {
        this.sourceZoneId = sourceZoneId;
        this.destinationZoneId = destinationZoneId;
    }

    @Nonnull
    public LocalDateTime convertToDestination(@NonNull final LocalDateTime localDateTime) {
        // ZonedDateTime.of resolves daylight-saving transitions. A local time inside a gap moves
        // forward by the gap length, and a time inside an overlap takes the earlier offset.
        ZonedDateTime sourceZonedDateTime = ZonedDateTime.of(localDateTime, sourceZoneId);
        ZonedDateTime destinationZonedDateTime = sourceZonedDateTime.withZoneSameInstant(destinationZoneId);
        return destinationZonedDateTime.toLocalDateTime();
    }

    @Nullable
    public LocalDateTime convertToUTCNullSafe(@Nullable final LocalDateTime localDateTime) {
        return null != localDateTime ? convertToUTC(localDateTime) : null;
    }

    @Nonnull
    public LocalDateTime convertToUTC(@NonNull final LocalDateTime localDateTime) {
        // Same steps with the zones swapped. A round trip through convertToDestination and this
        // method gives back the input, except for times that fall in a daylight-saving gap or
        // overlap.
        ZonedDateTime sourceZonedDateTime = ZonedDateTime.of(localDateTime, destinationZoneId);
        ZonedDateTime destinationZonedDateTime = sourceZonedDateTime.withZoneSameInstant(sourceZoneId);
        return destinationZonedDateTime.toLocalDateTime();

    }

    @Nonnull
    public String dateForFile() {
        LocalDateTime localDateTime = convertToDestination(DateTimeHelper.now());
        return FILE_ISO_DATE.format(localDateTime);
    }

    public String timeStampForFile() {
        // Unlike dateForFile, this has no @Nonnull annotation, but it also formats the converted
        // current time.
        LocalDateTime localDateTime = convertToDestination(DateTimeHelper.now());
        return FILE_ISO_DATE_TIME.format(localDateTime);
    }

    private static final java.util.Locale DE = Locale.forLanguageTag("de");
    /**
     * MMMM prints the full German month name, for example "März".
     */
    private static final DateTimeFormatter FULL_DATE = DateTimeFormatter.ofPattern("dd. MMMM yyyy", DE);
    /**
     * "uuuu" is used because STRICT resolution with "yyyy" would require an era. Strict mode
     * rejects day 31 in February instead of clamping it to the last day of the month.
     */
    private static final DateTimeFormatter NORMAL_DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu", DE)
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * These formatters are only used for output, so they keep the default resolver style.
     */
    private static final DateTimeFormatter NORMAL_DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", DE);
    private static final DateTimeFormatter MM_DOT_YYYY = DateTimeFormatter.ofPattern("MM.yyyy", DE);

    @Nonnull
    public static String germanFullDate(@NonNull final LocalDate date) {
        return FULL_DATE.format(date);
    }

    @Nonnull
    public static String germanDate(@NonNull final LocalDate date) {
        return NORMAL_DATE.format(date);
    }

    @Nonnull
    public static Optional<LocalDate> parseGermanDate(@NonNull final String input) {
        try {
            // DateTimeParseException is a DateTimeException. Malformed text and impossible
            // calendar values both end in an empty Optional.
            return Optional.of(LocalDate.from(NORMAL_DATE.parse(input)));
        } catch (DateTimeException e) {
            return Optional.empty();
        }
    }

    @Nonnull
    public static String germanDateTime(@NonNull final LocalDateTime dateTime) {
        return NORMAL_DATE_TIME.format(dateTime);
    }

    @Nonnull
    public static String germanMonthDotYear(@NonNull final LocalDate date) {
        return MM_DOT_YYYY.format(date);
    }

    @Nonnull
    public static String dateYY() {
        // Uses DateTimeHelper.today() directly, without the zone conversion that the file stamps
        // apply.
        return DateTimeHelper.today().format(YY);
    }
}

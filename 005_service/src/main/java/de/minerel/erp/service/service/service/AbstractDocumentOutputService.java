/*
 * Base class for document output services, offering German-style date formatting helpers. A null
 * date or date-time renders as an empty string. A date-time is first passed through a
 * caller-supplied conversion function. An accounting month renders as a zero-padded month, a slash
 * and the year.
 */
package de.minerel.erp.service.service.service;

import de.lanneria.common.helper.DateTimeFormats;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDocumentOutputService {

    protected final static DateTimeFormatter DATE_FORMAT = DateTimeFormats.GERMAN_FULL_DATE;
    protected final static DateTimeFormatter TIME_FORMAT = DateTimeFormats.GERMAN_FULL_TIME;

    @Nonnull
    protected String dateTimeAsString(@Nullable final LocalDateTime referenceDateTime, Function<LocalDateTime, LocalDateTime> convertToDestinationFunction) {
        if (null != referenceDateTime) {
            LocalDateTime dateTimeAtDestination = convertToDestinationFunction.apply(referenceDateTime);
            return dateTimeAtDestination.format(DATE_FORMAT) + " " + dateTimeAtDestination.format(TIME_FORMAT);
        }
        return "";
    }

    @Nonnull
    protected String dateAsString(@Nullable final LocalDate referenceDateTime) {
        if (null != referenceDateTime) {
            return referenceDateTime.format(DATE_FORMAT);
        }
        return "";
    }

    @Nonnull
    protected static String accountingMonthAsString(@NonNull final YearMonth accountingMonth) {
        // Month 3 becomes "03" through left-padding to width 2, so the result is "03/" followed by
        // the four-digit year. Months 10 to 12 are left unchanged.
        final String month = StringUtils.leftPad(Integer.toString(accountingMonth.getMonthValue()), 2, "0");
        final int year = accountingMonth.getYear();
        return String.format("%s/%s", month, year);
    }
}

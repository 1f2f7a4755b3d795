/*
 * Immutable header data for the bad-weather report print: a user's id and full name, the month
 * covered and the employee rows to print. Lombok's Data generates the getters and toString. The
 * hand-written private constructor replaces the constructor Data would otherwise add, so of is the
 * only way to create an instance.
 */
package de.minerel.erp.service.model.internal.print.payroll;

import de.minerel.erp.service.model.internal.print.PrintInfo;

import java.time.YearMonth;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode( callSuper = true )
public class BadWeatherReportPrintInfo extends PrintInfo {

    @NonNull
    private final Long                                                          userId;
    @NonNull
    private final String                                                        userFullName;
    @NonNull
    private final YearMonth                                                     yearMonth;
    @NonNull
    private final Iterable < BadWeatherReportPrintStandardRow > badWeatherReportPrintStandardRows;

    /**
     * Lombok's null checks on each parameter throw NullPointerException before any field is set.
     * The rows iterable is stored as given and is not copied.
     */
    private BadWeatherReportPrintInfo ( final @NonNull Long userId,
                                        final @NonNull String userFullName,
                                        final @NonNull YearMonth yearMonth,
                                        final @NonNull Iterable < BadWeatherReportPrintStandardRow > badWeatherReportPrintStandardRows ) {
        this.userId = userId;
        this.userFullName = userFullName;
        this.yearMonth = yearMonth;
        this.badWeatherReportPrintStandardRows = badWeatherReportPrintStandardRows;
    }

    public static BadWeatherReportPrintInfo of ( final @NonNull Long userId,
                                                 final @NonNull String userFullName,
                                                 final @NonNull YearMonth yearMonth,
                                                 final @NonNull Iterable < BadWeatherReportPrintStandardRow > badWeatherReportPrintStandardRows ) {
        return new BadWeatherReportPrintInfo ( userId, userFullName, yearMonth, badWeatherReportPrintStandardRows );
    }

}

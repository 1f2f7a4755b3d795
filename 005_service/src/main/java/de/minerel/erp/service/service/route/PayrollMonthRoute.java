/*
 * Declares payroll month operations: attendance reads and updates per origin, user, year and
 * month, wage listings, payroll month updates and release, unrelease and reset, prints as single
 * files, ZIP or PDF, and wage exports. Its one piece of logic is the default
 * printPayrollMonthsAsPDF overload. That overload turns a comma-separated id text into a set of
 * Long ids using the shared constants S and C, then calls the Iterable overload. preparePrintSlip
 * returns the same configuration and slip info types that PdfRoute.generatePDF takes for a payroll
 * slip.
 */
package de.minerel.erp.service.service.route;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import de.minerel.erp.common.request.employee.attendance.AttendanceListUpdateRequest;
import de.minerel.erp.common.request.employee.attendance.AttendanceUpdateRequest;
import de.minerel.erp.common.request.employee.payroll.PayrollMonthUpdateRequest;
import de.minerel.erp.common.response.employee.attendance.AttendanceCommon;
import de.minerel.erp.common.response.employee.attendance.AttendancesListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthAutocompleteItemListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthPageCommon;
import de.minerel.erp.common.response.employee.payroll.WagesAssignedToPayrollCommon;
import de.minerel.erp.common.response.employee.wagedistribution.StageWageListCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipInfo;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceOrigin;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public interface PayrollMonthRoute {

    /**
     * Interface fields are implicitly public static final, so S is one shared immutable Splitter.
     * It splits on commas, trims each piece and drops empty ones, so " 4, ,7 " gives "4" and "7".
     */
    Splitter S = Splitter.on(",")
            .trimResults()
            .omitEmptyStrings();

    /**
     * Matches only the ASCII digits 0 to 9. Guava's precomputed may make the matcher faster to
     * query, which suits a constant reused on every call.
     */
    CharMatcher C = CharMatcher.inRange('0', '9')
            .precomputed();

    @Nonnull
    AttendanceCommon attendanceById(final long id);

    @Nonnull
    PayrollMonthPageCommon ensureAttendance(@NonNull final EAttendanceOrigin type, final int year, final int month);

    @Nonnull
    AttendancesListCommon attendancesByTypeAndYearAndMonth(@NonNull final String type, final int year, final int month);

    @Nonnull
    AttendancesListCommon attendancesByUserIdAndYearAndMonth(@NonNull final EAttendanceOrigin type, final long userId, final int year, final int month);

    @Nonnull
    AttendancesListCommon attendancesById(final long id);

    @Nonnull
    AttendancesListCommon update(@Nonnull final AttendanceListUpdateRequest request);

    @Nonnull
    StageWageListCommon listQuotationWages(final long quotationId, @NonNull final String filterText, final boolean inactive);

    @Nonnull
    StageWageListCommon listQuotationWages(
            @NonNull final EAttendanceOrigin type,
            final long userId,
            final int year,
            final int month,
            @NonNull final String filterText,
            final boolean inactive
    );

    @Nonnull
    PayrollItemTypePageCommon availablePayrollItemTypes(final int page, final int limit, final boolean inactive, final long userId);

    @Deprecated
    @Nonnull
    PayrollMonthItemListCommon incentiveWagesAssignedToPayroll(final long id);

    @Nonnull
    WagesAssignedToPayrollCommon wagesAssignedToPayroll(
            final long id
    );

    @Nonnull
    PayrollMonthCommon byUserIdAndYearAndMonth(@NonNull final EAttendanceOrigin origin, final long userId, final int year, final int month);

    @Nonnull
    PayrollMonthCommon update(
            final long id,
            @NonNull final PayrollMonthUpdateRequest request
    );

    @Nonnull
    AttendanceCommon update(
            @NonNull final EAttendanceOrigin type,
            final long id,
            @NonNull final AttendanceUpdateRequest request
    );

    @Nonnull
    Pair<String, byte[]> printPayrollMonth(
            final long payrollId,
            @NonNull final String printConfiguration
    );

    @Nonnull
    Pair<String, byte[]> printPayrollMonthsAsZIP(
            @NonNull final Iterable<Long> ids,
            @NonNull final String printConfiguration
    ) throws IOException;

    /**
     * Parses a comma separated id list (non-digit characters are stripped) and prints the payroll months as PDF
     */
    @Nonnull
    default Pair<String, byte[]> printPayrollMonthsAsPDF(
            @NonNull final String ids,
            @NonNull final String printTemplate
    ) throws IOException {
        // Because this method has a body, Lombok's @NonNull inserts NullPointerException checks
        // for ids and printTemplate. Each comma piece keeps only its digits and is parsed with
        // Longs.tryParse, which returns null for an empty or out-of-range string. Nulls are
        // dropped, and ImmutableSet removes duplicates in first-seen order. Example: "12, a3,x,12"
        // becomes "12", "3", "", "12", then 12, 3, null, 12, then {12, 3}. Minus signs are
        // stripped, so "-5" yields 5, and "1 2" yields 12.
        final ImmutableSet<Long> collect = S.splitToList(ids)
            .stream()
            .map(C::retainFrom)
            .map(Longs::tryParse)
            .filter(Objects::nonNull)
            .collect(ImmutableSet.toImmutableSet());

        // printTemplate is passed on as the printConfiguration of the Iterable overload. An input
        // with no digits reaches that overload as an empty set.
        return printPayrollMonthsAsPDF(collect, printTemplate);
    }

    @Nonnull
    Pair<String, byte[]> printPayrollMonthsAsPDF(
            @NonNull final Iterable<Long> ids,
            @NonNull final String printConfiguration
    ) throws IOException;

    @Nonnull
    Pair<String, byte[]> printByCostCenter(
            @NonNull final String costCenter,
            @NonNull final String printConfiguration,
            final int year,
            final int month
    );

    @Nonnull
    Pair<String, byte[]> exportToSBS(
            final Iterable<Long> monthIds
    );

    /**
     * Unlike most lookups here, date and filterText may be null. The three primitive flags
     * markedAsPayroll, noPayroll and payrollReset must each be passed explicitly.
     */
    @Nonnull
    PayrollMonthPageCommon page(
            @Nullable final LocalDate date,
            @Nullable final String filterText,
            final int page,
            final int limit,
            final boolean markedAsPayroll,
            final boolean noPayroll,
            final boolean payrollReset
    );

    /**
     * release, unrelease and reset each take only the payroll id and return a PayrollMonthCommon.
     */
    @Nonnull
    PayrollMonthCommon release(final long payrollId);

    @Nonnull
    PayrollMonthCommon unrelease(final long payrollId);

    @Nonnull
    PayrollMonthCommon reset(final long payrollId);

    @Nonnull
    AttendanceCommon attendanceByDay(
            @NonNull final EAttendanceOrigin type,
            final long attendanceId,
            final LocalDate date
    );

    @Nonnull
    AttendanceCommon resetAttendance(
            @NonNull final EAttendanceOrigin type,
            final long attendanceId
    );

    /**
     * Takes a JPA PayrollMonth entity rather than an id. It pairs configuration and slip info in
     * the reverse order of PdfRoute.generatePDF's parameters, so the left part is the
     * configuration and the right part is the print.
     */
    @Nonnull
    Pair<PayrollMonthPrintConfiguration, PayrollMonthSlipInfo> preparePrintSlip(
            @NonNull final PayrollMonth payrollMonth
    );

    /**
     * The wage exports take a YearMonth, while the other methods here take separate int year and
     * month values.
     */
    @Nonnull
    Pair<String, byte[]> exportWagesAsXLS(@NonNull final YearMonth month) throws IOException;

    @Nonnull
    Pair<String, byte[]> projectBasedWageExportAsXLS(@NonNull final YearMonth month, @NonNull final String projectNumber) throws IOException;

    /**
     * filterText carries no nullability annotation, unlike the other String parameters in this
     * interface.
     */
    @Nonnull
    PayrollMonthAutocompleteItemListCommon badWeatherCandidateAutocomplete(
            final long userId,
            final int year,
            final int month,
            String filterText
    );

}

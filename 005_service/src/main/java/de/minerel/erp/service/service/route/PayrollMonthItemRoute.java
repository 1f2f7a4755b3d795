/*
 * Declares reads and spreadsheet exports of payroll month items, all filtered by the same four
 * values: a LocalDate, a user type, a cost center and a filter text. list and aggregatedList page
 * with page and limit, returning single items or groups. detailXLS and aggregatedXLS return a
 * String with bytes and take an extra zip String. xlsAsZip takes dateOfDocument and reference
 * Strings instead. Only the three exports declare IOException.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemGroupListCommon;
import de.minerel.erp.common.response.employee.payroll.PayrollMonthItemListCommon;

import java.io.IOException;
import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public interface PayrollMonthItemRoute {

    @Nonnull
    PayrollMonthItemListCommon list(
            @NonNull final LocalDate date,
            @NonNull final String userType,
            @NonNull final String costCenter,
            @NonNull final String filterText,
            final int page,
            final int limit
    );

    @Nonnull
    PayrollMonthItemGroupListCommon aggregatedList(
            @NonNull final LocalDate date,
            @NonNull final String userType,
            @NonNull final String costCenter,
            @NonNull final String filterText,
            final int page,
            final int limit
    );

    @Nonnull
    Pair<String, byte[]> detailXLS(
            @NonNull final LocalDate date,
            @NonNull final String userType,
            @NonNull final String costCenter,
            @NonNull final String filterText,
            @NonNull final String zip
    ) throws IOException;

    @Nonnull
    Pair<String, byte[]> aggregatedXLS(
            @NonNull final LocalDate date,
            @NonNull final String userType,
            @NonNull final String costCenter,
            @NonNull final String filterText,
            @NonNull final String zip
    ) throws IOException;

    /**
     * Here dateOfDocument arrives as a String, while date is a LocalDate.
     */
    @Nonnull
    Pair<String, byte[]> xlsAsZip(
            @NonNull final LocalDate date,
            @NonNull final String userType,
            @NonNull final String costCenter,
            @NonNull final String filterText,
            @NonNull final String dateOfDocument,
            @NonNull final String reference
    ) throws IOException;

}

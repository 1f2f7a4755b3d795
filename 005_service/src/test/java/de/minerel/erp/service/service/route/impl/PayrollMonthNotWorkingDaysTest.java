/*
 * Checks that notWorkingDays, given a payroll month and the contract's first and last day, returns
 * the days of the month that fall outside the contract.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PayrollMonthNotWorkingDaysTest {

    @Test
    void daysOutsideTheEmployeeContractAreNotWorkingDays() {
        final Iterable<LocalDate> days = PayrollMonthRouteImpl.notWorkingDays(YearMonth.of(2026, 2),
                LocalDate.of(2026, 2, 26), LocalDate.of(2049, 12, 31));
        // The contract starts on the 26th of a 28-day February, so days 1 to 25 lie outside it: 25
        // days.
        assertEquals(25, ImmutableSet.copyOf(days).size());
        // The contract ends on the 30th of March, so only the 31st lies outside it.
        assertEquals(ImmutableSet.of(LocalDate.of(2026, 3, 31)), ImmutableSet.copyOf(PayrollMonthRouteImpl.notWorkingDays(YearMonth.of(2026, 3),
                LocalDate.of(2020, 1, 1), LocalDate.of(2026, 3, 30))));
    }
}

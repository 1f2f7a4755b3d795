/*
 * Checks that EmployeeHelper.currentContractConfigFailing picks, for a year-month, the config of
 * the contract whose month matches and whose validity span covers that month's first day, and that
 * it throws NoContractConfigForContractException when no config matches. The contract and its
 * configs are built in memory, so no database or Spring context is involved.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.exception.request.NoContractConfigForContractException;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContractConfig;
import de.minerel.erp.service.model.jpa.generic.EMonth;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EmployeeHelperContractConfigTest {

    /**
     * Sets only the month and the validity bounds; both dates must be ISO strings (yyyy-MM-dd) or
     * LocalDate.parse throws.
     */
    private static LaborUnionContractConfig config(final EMonth month, final String begin, final String end) {
        final LaborUnionContractConfig config = new LaborUnionContractConfig();
        config.setMonth(month);
        config.setValidBegin(LocalDate.parse(begin));
        config.setValidEnd(LocalDate.parse(end));
        return config;
    }

    @Test
    void configOfTheMonthValidOnItsFirstDayWins() {
        // Both June configs share the month, so the date decides: 2025-06-01 lies only in
        // june2025's span and 2024-06-01 only in june2024's.
        final LaborUnionContractConfig june2024 = config(EMonth.JUNE, "2024-01-01", "2024-12-31");
        final LaborUnionContractConfig june2025 = config(EMonth.JUNE, "2025-01-01", "2049-12-31");
        // The July config is valid in every year used here, yet it is never returned, so the month
        // must match as well as the date.
        final LaborUnionContractConfig july = config(EMonth.JULY, "2020-01-01", "2049-12-31");
        final LaborUnionContract contract = new LaborUnionContract();
        contract.setId(1L);
        contract.setName("BAU");
        contract.setConfigs(ImmutableSet.of(june2024, june2025, july));

        assertSame(june2025, EmployeeHelper.currentContractConfigFailing(YearMonth.of(2025, 6), contract));
        assertSame(june2024, EmployeeHelper.currentContractConfigFailing(YearMonth.of(2024, 6), contract));
        // August 2025 has no AUGUST config, so the lookup is expected to fail rather than fall
        // back to another month.
        assertThrows(NoContractConfigForContractException.class,
                     () -> EmployeeHelper.currentContractConfigFailing(YearMonth.of(2025, 8), contract));
    }
}

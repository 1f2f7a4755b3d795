/*
 * Holds an accounting month, a user and a cost center string in final fields. The static of is the
 * only entry point, and the lombok-generated private constructor throws NullPointerException if
 * any of the three is null.
 */
package de.minerel.erp.service.model.internal.export;

import de.minerel.erp.service.model.jpa.user.User;

import java.time.YearMonth;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class SBSPayrollMeta {

    @NonNull
    private final YearMonth accountingMonth;

    @NonNull
    private final User user;

    @NonNull
    private final String costCenter;

    public static SBSPayrollMeta of(
            @NonNull final YearMonth accountingMonth,
            @NonNull final User user,
            @NonNull final String costCenter
    ) {

        return new SBSPayrollMeta(accountingMonth, user, costCenter);
    }

}

/*
 * Enum of translation keys for payroll month messages. It has no parsing map and only builds codes
 * with the prefix "enum.payroll_month.".
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import de.minerel.erp.service.model.internal.message.Translatable;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EPayrollMonthMessageKeys implements Translatable {

    /**
     * ignore these message keys
     */
    IGNORE,

    WAGE_ACCOUNT,

    WAGE_ACCOUNT__DEPOSIT,

    WAGE_ACCOUNT__PAYOUT,
    ;

    @Nonnull
    private static String key(@NonNull final EPayrollMonthMessageKeys item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * WAGE_ACCOUNT__DEPOSIT becomes "enum.payroll_month.wage_account__deposit". The double
     * underscore is kept as is.
     */
    @Override
    @Nonnull
    public String messageCode() {
        return "enum.payroll_month." + key(this);
    }
}

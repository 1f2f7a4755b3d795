/*
 * Enum of payroll item classes with case- and whitespace-insensitive parsing from strings and
 * translation codes for display. The static block maps each constant's lower-cased name to the
 * constant. The lookup methods normalize the input the same way before querying that map.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EPayrollItemClazz implements Translatable {

    UNKNOWN,

    AUXILIARY_WAGE,

    INCENTIVE_PAYMENT,

    WAGE_ACCOUNT,
    ;

    /**
     * Keys are trimmed, lower-cased names, for example WAGE_ACCOUNT becomes "wage_account". The
     * map is immutable once built.
     */
    private static final Map<String, EPayrollItemClazz> LOOKUP;
    static {
        ImmutableMap.Builder<String, EPayrollItemClazz> builder = ImmutableMap.builder();
        for(EPayrollItemClazz value : values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EPayrollItemClazz lookup(@NonNull final String candidate, @NonNull final EPayrollItemClazz defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    /**
     * Input " Wage_Account " normalizes to "wage_account" and resolves to WAGE_ACCOUNT. Any
     * unmatched text gives an empty Optional.
     */
    @NonNull
    public static Optional<EPayrollItemClazz> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EPayrollItemClazz item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Lists every constant except UNKNOWN.
     */
    @Nonnull
    public static final Iterable<EPayrollItemClazz> PAYOUT_CONSIDER_INCENTIVE = ImmutableSet.of(INCENTIVE_PAYMENT, WAGE_ACCOUNT, AUXILIARY_WAGE);

    /**
     * True when a month item's class is one of the three payout classes. An item with class
     * UNKNOWN is rejected.
     */
    public static final Predicate<PayrollMonthItem> INCENTIVE_PREDICATE = item ->
            Iterables.contains(PAYOUT_CONSIDER_INCENTIVE, item.getPayrollItemClazz());


    /**
     * For example, INCENTIVE_PAYMENT yields "enum.payroll_item_clazz.incentive_payment".
     */
    @Override
    @Nonnull
    public String messageCode() {
        return "enum.payroll_item_clazz." + key(this);
    }
}

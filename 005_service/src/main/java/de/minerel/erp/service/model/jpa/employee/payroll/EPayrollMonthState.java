/*
 * Enum of payroll month states with forgiving string parsing and translation codes. A static map
 * from lower-cased, trimmed names serves the lookups. ALL_ACTIVE groups the states counted as
 * active.
 */
package de.minerel.erp.service.model.jpa.employee.payroll;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EPayrollMonthState implements Translatable {

    UNKNOWN,
    TEMPORARY,
    RELEASED,
    UNRELEASED,
    ;

    private static final Map<String, EPayrollMonthState> LOOKUP;
    /**
     * Holds only UNRELEASED and RELEASED, so UNKNOWN and TEMPORARY months are left out.
     */
    public static final Iterable<EPayrollMonthState> ALL_ACTIVE = ImmutableSet.of(UNRELEASED, RELEASED);

    static {
        ImmutableMap.Builder<String, EPayrollMonthState> builder = ImmutableMap.builder();
        for(EPayrollMonthState value : values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * " Released " resolves to RELEASED. Text that is empty or unmatched returns defaultValue.
     */
    @NonNull
    public static EPayrollMonthState lookup(@NonNull final String candidate, @NonNull final EPayrollMonthState defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPayrollMonthState> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EPayrollMonthState item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * TEMPORARY yields "enum.payroll_month_state.temporary".
     */
    @Override
    @Nonnull
    public String messageCode() {
        return "enum.payroll_month_state." + key(this);
    }
}

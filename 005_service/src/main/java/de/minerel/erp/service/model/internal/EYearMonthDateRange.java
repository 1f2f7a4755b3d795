/*
 * Turns a date filter mode into a closed range of dates around a reference month, and gives each
 * mode a message code. Keys are parsed the same way as in the search filter type: the static block
 * indexes each constant by its trimmed, lower-cased value, and lookup normalises input the same
 * way. The from methods pick the bounds for each constant and return a Guava closed range, so both
 * ends are inclusive.
 */
package de.minerel.erp.service.model.internal;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EYearMonthDateRange implements Translatable {

    ALL("all"),
    EQ("eq"),
    LE("le");

    private static final Map<String, EYearMonthDateRange> LOOKUP;

    static {
        ImmutableMap.Builder<String, EYearMonthDateRange> builder = ImmutableMap.builder();
        for (EYearMonthDateRange value : EYearMonthDateRange.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    /**
     * Fixed outer bounds, used wherever a mode leaves one side open.
     */
    private static final LocalDate MIN = LocalDate.of(1900, 1, 1);
    private static final LocalDate MAX = LocalDate.of(2100, 1, 1);

    private final String value;

    EYearMonthDateRange(@NonNull final String value) {
        this.value = value;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EYearMonthDateRange lookup(@NonNull final String candidate, @NonNull final EYearMonthDateRange defaultValue) {
        EYearMonthDateRange result = lookup(candidate)
                .orElse(defaultValue);
        return result;
    }

    @NonNull
    public static Optional<EYearMonthDateRange> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EYearMonthDateRange item) {
        return key(item.getValue());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        return "enum.year_month_date_range." + this.value;
    }

    @Nonnull
    public Range<LocalDate> from(@NonNull final LocalDate localDate) {
        final YearMonth yearMonth = YearMonth.from(localDate);
        return this.from(yearMonth);
    }

    @Nonnull
    public Range<LocalDate> from(@NonNull final YearMonth yearMonth) {
        LocalDate referenceDateFrom, referenceDateTo;
        // ALL falls to the default branch and ignores the month, giving MIN to MAX. For a March,
        // EQ gives the 1st through the 31st of that month, and LE gives MIN through the 31st.
        switch (this) {
            case EQ -> {
                referenceDateFrom = yearMonth.atDay(1);
                referenceDateTo = yearMonth.atEndOfMonth();
            }
            case LE -> {
                referenceDateFrom = MIN;
                referenceDateTo = yearMonth.atEndOfMonth();
            }
            default -> {
                referenceDateFrom = MIN;
                referenceDateTo = MAX;
            }
        }
        // Range.closed rejects a lower bound above the upper one, so LE with a month before MIN's
        // year throws here; months after MAX are not clamped.
        return Range.closed(referenceDateFrom, referenceDateTo);
    }

    public String getValue() {
        return this.value;
    }
}

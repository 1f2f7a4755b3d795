/*
 * Sort options for quotation positions, where each constant carries the comparator that does the
 * ordering. The static block maps each trimmed, lower-cased constant name to its constant. The
 * lookup methods resolve client text the same way, with either an Optional or a default result.
 * Callers then use getComparator to sort with the chosen option.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionComparator;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionDefaultComparator;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionGroupingLevelComparator;
import de.minerel.erp.service.helper.comparator.quotation.QuotationPositionSequentialNumberComparator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EQuotationPositionSortOption {
    /**
     * Each comparator is created once, while the enum class is initialized, and is shared by every
     * caller that picks this option.
     */
    DEFAULT(QuotationPositionDefaultComparator.of()),
    GROUPING_LEVELS_ASC(QuotationPositionGroupingLevelComparator.of(true)),
    SEQUENTIAL_NUMBER_ASC(QuotationPositionSequentialNumberComparator.of());

    private final QuotationPositionComparator comparator;

    private static final Map<String, EQuotationPositionSortOption> LOOKUP;

    static {
        // The static block runs after the three constants and their comparators are built, so the
        // map covers all of them, for example "grouping_levels_asc".
        final ImmutableMap.Builder<String, EQuotationPositionSortOption> builder = ImmutableMap.builder();

        for (final EQuotationPositionSortOption value : EQuotationPositionSortOption.values()) {
            final String key = key(value);

            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    EQuotationPositionSortOption(@NonNull final QuotationPositionComparator comparator) {
        this.comparator = comparator;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQuotationPositionSortOption lookup(@NonNull final String candidate,
            @NonNull final EQuotationPositionSortOption defaultValue) {
        // For example, "unknown" with default DEFAULT returns DEFAULT.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQuotationPositionSortOption> lookup(@NonNull final String candidate) {
        // Normalizing makes matching case- and whitespace-insensitive, so " Sequential_Number_Asc"
        // finds SEQUENTIAL_NUMBER_ASC.
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EQuotationPositionSortOption item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Returns the shared instance, not a copy.
     */
    public QuotationPositionComparator getComparator() {
        return comparator;
    }
}

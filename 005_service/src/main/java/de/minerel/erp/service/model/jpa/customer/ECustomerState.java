/*
 * Converts text to customer state constants and supplies each state's message code. Lookups run
 * through one immutable table built at class load from the lowercased constant names. Case and
 * surrounding whitespace therefore do not affect matching. Callers choose what happens on a miss:
 * an empty Optional, a fallback value, or an exception. A separate fixed set names the states
 * counted as valid.
 */
package de.minerel.erp.service.model.jpa.customer;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ECustomerState implements Translatable {
    UNKNOWN,
    TEMPORARY,
    ACTIVE,
    ARCHIVED;

    /**
     * Holds one entry per constant, keyed by its lowercased name, for example "archived" for
     * ARCHIVED.
     */
    private static final Map<String, ECustomerState> LOOKUP;

    static {
        // Guava's builder throws at build if two constants normalise to the same key, so names
        // must stay distinct ignoring case.
        final ImmutableMap.Builder<String, ECustomerState> builder = ImmutableMap.builder();
        for (final ECustomerState value : ECustomerState.values()) {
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
    public static ECustomerState lookup(@NonNull final String candidate, @NonNull final ECustomerState defaultValue) {
        // Lombok's @NonNull adds null checks on both parameters; a non-null but unmatched
        // candidate such as "closed" returns defaultValue.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<ECustomerState> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        // Trimming and lowercasing first means "  ACTIVE" matches ACTIVE; an unmatched key gives
        // an empty Optional rather than null.
        return Optional.ofNullable(LOOKUP.get(key));
    }


    @NonNull
    public static ECustomerState lookupFailing(@NonNull final String candidate) {
        final Optional<ECustomerState> candidateOptional = lookup(candidate);
        if (candidateOptional.isEmpty()) {
            // A miss throws the exception that Validator.throwEnumException builds from the
            // candidate, this enum class and the allowedKeys supplier.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_TYPE), candidate, ECustomerState.class, ECustomerState::allowedKeys);
        }
        return candidateOptional.get();
    }

    @Nonnull
    private static String key(@NonNull final ECustomerState item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Shared by both key overloads, so table keys and probe keys always agree.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }


    @Override
    @Nonnull
    public String messageCode() {
        // Yields for example "enum.customer_state.temporary".
        return "enum.customer_state." + key(this);
    }

    /**
     * Excludes UNKNOWN and ARCHIVED, so only TEMPORARY and ACTIVE are counted; the set is
     * immutable.
     */
    @Nonnull
    public static final Iterable<ECustomerState> ALL_VALID = ImmutableSet.of(TEMPORARY, ACTIVE);
}

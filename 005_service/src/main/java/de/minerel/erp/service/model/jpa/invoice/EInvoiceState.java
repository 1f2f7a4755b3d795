/*
 * Maps stored or submitted invoice-state strings to constants, and groups states into fixed sets
 * for filtering. Each constant carries its own string value. The lookup map and the message codes
 * come from that value, not from the constant's name. The lookup overloads normalize input with
 * the shared helper, and lookupFailing raises a validation error on the invoice-state field.
 */
package de.minerel.erp.service.model.jpa.invoice;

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

public enum EInvoiceState implements Translatable {

    UNKNOWN("unknown"),
    IN_ACCOUNTING("in_accounting"),
    ACCOUNTED("accounted"),
    CANCELLED("cancelled"),
    DELETED("deleted"),
    ;

    /**
     * The external spelling of the state, given in each constant's declaration and never changed
     * after construction.
     */
    private final String value;
    private static final Map<String, EInvoiceState> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoiceState> builder = ImmutableMap.builder();
        // Safe to call getValue() here: enum constants are constructed before the static block
        // runs, so each value is already set.
        for (EInvoiceState value : EInvoiceState.values()) {
            String key = key(value);
            // Two constants with values that differ only in case or surrounding spaces would make
            // build() throw and class initialization fail.
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static final Iterable<EInvoiceState> INVOICE_STATES_FOR_SECONDARY_INVOICES = ImmutableSet.of(ACCOUNTED);

    @Nonnull
    public static final Iterable<EInvoiceState> INVOICE_STATES_FOR_MANUAL_FILTER = ImmutableSet.of(IN_ACCOUNTING, ACCOUNTED, CANCELLED);

    /**
     * Holds only ACCOUNTED and IN_ACCOUNTING.
     */
    public static final Iterable<EInvoiceState> ALL_VALID = ImmutableSet.of(ACCOUNTED, IN_ACCOUNTING);

    EInvoiceState(@NonNull final String value) {
        this.value = value;
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    public static @NonNull EInvoiceState lookup(@NonNull final String candidate, @NonNull final EInvoiceState defaultValue) {
        final Optional<EInvoiceState> candidate1 = lookup(candidate);
        return candidate1.orElse(defaultValue);
    }

    public static @NonNull Optional<EInvoiceState> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        // Example: "Cancelled" lowers to "cancelled", which matches CANCELLED's value. "CANCELED"
        // finds nothing and returns empty.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    public static @NonNull EInvoiceState lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoiceState> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_STATE),
                            candidate,
                            EInvoiceState.class,
                            EInvoiceState::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceState item) {
        // Keys come from value, not name(), so a constant can be renamed without changing the
        // accepted key, as long as its value stays the same.
        return key(item.getValue());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Uses value as written, without normalizing it; e.g. IN_ACCOUNTING yields
        // "enum.invoice_state.in_accounting".
        return "enum.invoice_state." + value;
    }

    public String getValue() {
        return value;
    }

}

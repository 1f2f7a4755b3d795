/*
 * Defines the quotation print features, each with a parameter string and a default flag, and
 * resolves free-form text to a feature. A static map built once at class initialization keys every
 * constant by its normalized parameter. Lookups normalize the candidate the same way, so matching
 * ignores surrounding whitespace and letter case. Unknown keys give an empty Optional, or the
 * caller's fallback.
 */
package de.minerel.erp.service.model.internal.print.qentity;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of print features relevant for a {@link de.minerel.erp.service.model.jpa.quotation.Quotation}
 */
@RequiredArgsConstructor
public enum EStagePrintFeature {

    /**
     * Each constant pairs its parameter string with a default flag, and every constant listed here
     * defaults to false.
     */
    OPTION_QUOTATION_INDENT_LEVEL_AS_HEADLINE("option_quotation_indent_level_as_headline", false),
    OPTION_QUOTATION_PRICE_PER_UNIT_BREAK_DOWN("option_quotation_price_per_unit_break_down", false),
    OPTION_QUOTATION_SHOW_DISCOUNT_DATA("option_quotation_show_discount_data", false),
    OPTION_QUOTATION_NO_SIGNATURE("option_quotation_no_signature", false),
    OPTION_QUOTATION_ATTACHMENT_SUBTOTALS("option_quotation_attachment_subtotals", false),
    OPTION_QUOTATION_SHOW_LONG_TEXT("option_quotation_show_long_text", false),
    OPTION_QUOTATION_PRINT_PROJECT_EXECUTION("option_quotation_print_project_execution", false),
    OPTION_QUOTATION_PRINT_BINDING_PERIOD("option_quotation_print_binding_period", false),
    OPTION_QUOTATION_PRINT_AUTOGRAPH_PARAGRAPH("option_quotation_print_autograph_paragraph", false),
    OPTION_QUOTATION_PRINT_VOB_PARAGRAPH("option_quotation_print_vob_paragraph", false),
    OPTION_QUOTATION_PRINT_PAYMENT_CONDITIONS("option_quotation_print_payment_conditions", false),
    OPTION_QUOTATION_PRINT_CHILD("option_quotation_print_child", false),

    /**
     * The lone semicolon ends the constant list, so a new constant can be added above it with a
     * trailing comma.
     */
    ;

    private static final Map<String, EStagePrintFeature> LOOKUP;

    static {
        // Guava's builder rejects duplicate keys when build is called, so two parameters that
        // normalize to the same text would make class initialization fail.
        final ImmutableMap.Builder<String, EStagePrintFeature> builder = ImmutableMap.builder( );
        for (final EStagePrintFeature value : values( ))
        {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build( );
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        // Returns the normalized keys, which are the lower-cased, trimmed parameters, not the
        // constant names.
        return LOOKUP.keySet( );
    }

    @NonNull
    public static EStagePrintFeature lookup(@NonNull final String candidate,
            @NonNull final EStagePrintFeature defaultValue)
    {
        // Falls back to the given constant whenever the candidate matches no parameter.
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EStagePrintFeature> lookup(@NonNull final String candidate)
    {
        // For example, " OPTION_QUOTATION_NO_SIGNATURE " becomes "option_quotation_no_signature"
        // and finds that constant.
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(@NonNull final EStagePrintFeature printOption)
    {
        return key(printOption.getParameter( ));
    }

    /**
     * normalizes a key: trimmed and lower case
     */
    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Getter
    @NonNull
    private final String parameter;
    @Getter
    private final boolean defaultValue;

}

/*
 * Lists how a quotation can be submitted and resolves strings to these constants
 * case-insensitively, ignoring surrounding whitespace, with UNKNOWN available as a default. Unlike
 * the stage enums, it has no message code.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public enum EQuotationSubmissionType
{
    UNKNOWN,
    SNAIL_MAIL,
    E_MAIL,
    COURIER,
    PORTAL;

    private static final Map<String, EQuotationSubmissionType> LOOKUP;

    static
    {
        final ImmutableMap.Builder<String, EQuotationSubmissionType> builder = ImmutableMap.builder();
        for (final EQuotationSubmissionType item : values())
        {
            // E_MAIL is keyed as e_mail, so "e-mail" with a hyphen does not match any constant.
            final String key = key(item);
            builder.put(key, item);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EQuotationSubmissionType lookup(
            @NonNull final String candidate,
            @NonNull final EQuotationSubmissionType defaultValue
    )
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EQuotationSubmissionType> lookup(
            @NonNull final String candidate
    )
    {
        final String key = key(candidate);
        // A miss, e.g. "fax", yields an empty Optional; the two-argument overload turns that into
        // the caller's default.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull final EQuotationSubmissionType item
    )
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull final String candidate
    )
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}

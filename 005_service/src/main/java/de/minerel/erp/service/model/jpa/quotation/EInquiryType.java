/*
 * Lists the kinds of inquiry and converts text to a constant. Keys in the immutable LOOKUP map are
 * the trimmed, lower-cased constant names, built once in the static block. lookup applies the same
 * normalisation to its input, so "Public_Tender" resolves to PUBLIC_TENDER, and anything unmatched
 * gives an empty result or the caller's default.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EInquiryType
{
    UNKNOWN,
    DIRECT_CUSTOMER_INQUIRY,
    FREE_ASSIGNMENT,
    INTERNAL,
    PUBLIC_TENDER,
    LIMITED_TENDER,
    PUBLIC_PARTICIPANT_COMPETITION,
    OTHER

    ;

    private static final Map<String, EInquiryType> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EInquiryType> builder = ImmutableMap.builder();
        for (EInquiryType value : EInquiryType.values())
        {
            // Stored keys and looked-up candidates both pass through key(String), so one rule
            // normalises them; changing only one side would break matching.
            final String key = EInquiryType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EInquiryType lookup(
            @NonNull
            final String candidate,
            @NonNull
            final EInquiryType defaultValue)
    {
        // E.g. "other" returns OTHER, "unknown" returns UNKNOWN, and "tender" returns
        // defaultValue.
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EInquiryType> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final EInquiryType item)
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull
            final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}

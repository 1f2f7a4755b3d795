/*
 * Lists the ways an inquiry can arrive and resolves text to a constant. The static block maps each
 * constant's trimmed, lower-cased name to it once, and lookup normalises its candidate the same
 * way. So "E_Mail" and " e_mail" both yield E_MAIL, while "email" finds nothing.
 */
package de.minerel.erp.service.model.jpa.quotation;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EInquiryReceiveType
{
    UNKNOWN,
    SNAIL_MAIL,
    E_MAIL,
    PHONE,
    PORTAL,
    TENDER,
    OTHER

    ;

    private static final Map<String, EInquiryReceiveType> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EInquiryReceiveType> builder = ImmutableMap.builder();
        for (EInquiryReceiveType value : EInquiryReceiveType.values())
        {
            final String key = EInquiryReceiveType.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        // The keys are the lower-cased names, e.g. "snail_mail", not the constant names as
        // declared.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EInquiryReceiveType lookup(
            @NonNull
            final String candidate,
            @NonNull
            final EInquiryReceiveType defaultValue)
    {
        return lookup(candidate)
                .orElse(defaultValue);
    }

    @NonNull
    public static Optional<EInquiryReceiveType> lookup(
            @NonNull
            final String candidate)
    {
        final String key = key(candidate);
        // A miss gives an empty Optional, which the two-argument overload replaces with its
        // default.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull
            final EInquiryReceiveType item)
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(
            @NonNull
            final String candidate)
    {
        // trimToEmpty turns whitespace-only input into an empty string, which matches no key.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

}

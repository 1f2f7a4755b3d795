/*
 * Finds the logged-in Spring Security user in the thread's security context and, when a config
 * flag is on, turns a Base64 password into plain text. currentUserName builds on currentUser. Both
 * throw IllegalStateException unless a non-anonymous User principal is present. decodePassword
 * checks the flag. When the flag is on, canBeDecoded rejects text that does not match the Base64
 * pattern, and decodeBase64 then decodes it. When the flag is off, the password passes through
 * unchanged.
 */
package de.minerel.erp.service.service.security.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.model.exception.request.IllegalValueException;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public final class AuthenticationHelperImpl implements AuthenticationHelper {

    /**
     * Requires the whole text to be groups of four alphabet characters, optionally ending in three
     * characters plus "=" or two plus "==". For example, "abcd" matches and "abc" does not. The
     * empty string also matches.
     */
    @SuppressWarnings("RegExpSimplifiable")
    private final static Pattern BASE64 = Pattern.compile(
            "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$");

    private final ApplicationConfig applicationConfig;

    /**
     * Provides the currently logged-in user
     *
     * @return The currently user returned by {@link SecurityContextHolder#getContext()}
     * @throws IllegalStateException if not logged in
     */
    @Override
    @Nonnull
    public User currentUser()
    {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token counts as not logged in, even though the authentication object is
        // non-null.
        if (null != authentication && !((authentication instanceof AnonymousAuthenticationToken)))
        {
            //noinspection ChainOfInstanceofChecks
            Object principal = authentication.getPrincipal();

            // A principal of any other type also ends in the exception below.
            if (principal instanceof User)
            {
                return (User) principal;
            }
        }
        throw new IllegalStateException("Not logged in");
    }

    /**
     * Provides the name of the currently logged-in user
     *
     * @return The name of the user returned by {@link #currentUser()}
     * @throws IllegalStateException if not logged in
     */
    @Override
    @Nonnull
    public String currentUserName()
    {
        return currentUser().getUsername();
    }

    public boolean canBeDecoded(@NonNull final String password)
    {
        // Never returns false: invalid input throws instead. With the flag off, any string is
        // accepted without a check.
        if (applicationConfig.isSecurityAuthPasswordEncodingEnabled() && !BASE64.asPredicate()
                .test(password))
        {
            throw new IllegalValueException("Password is not of BASE64",
                    ImmutableList.of());
        }
        return true;
    }

    /**
     * For testing the de-/encoding mechanism
     *
     * @param password The Password to decode
     * @return The normalized password
     */
    @Override
    @Nonnull
    @VisibleForTesting
    public String decodePassword(@NonNull final String password)
    {
        // canBeDecoded throws IllegalValueException on malformed input, so while the flag is on,
        // only pattern-matching text reaches the decoder.
        if (applicationConfig.isSecurityAuthPasswordEncodingEnabled() && canBeDecoded(password))
        {
            return decodeBase64(password);
        }
        return password;
    }

    @Nonnull
    @VisibleForTesting
    static String decodeBase64(@NonNull final String password)
    {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] decoded = decoder.decode(password);
        // ISO-8859-1 maps each decoded byte to exactly one char, so any byte sequence converts
        // without a character decoding error.
        return new String(decoded, StandardCharsets.ISO_8859_1);
    }

}

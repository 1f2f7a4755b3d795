/*
 * Builds a login name from a person's first and last name that no other stored user already holds.
 * All stored user names are loaded, lowercased and trimmed, leaving out the user whose id is
 * passed in. Both input names are cleaned to lowercase a–z, with every other character turned into
 * an underscore. Prefixes of the cleaned first name, of growing length, are joined with the
 * cleaned last name until one is free. If every prefix is taken, the current time in milliseconds
 * is appended.
 */
package de.minerel.erp.service.service.calculator.user;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.ASCIIFoldingHelper;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.UserHandler;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@Log4j2
@RequiredArgsConstructor
public class UserNameGenerator
{

    /**
     * Skipping nulls means a null part is dropped instead of being written as the text "null", so
     * a missing prefix leaves only the other parts joined by underscores.
     */
    private static final Joiner USER_NAME_JOINER = com.google.common.base.Joiner.on("_")
                                                                                .skipNulls();
    private final UserHandler userHandler;

    @Nonnull
    public String generate( @Nullable final Long id, @NonNull final String firstName, @NonNull final String lastName )
    {
        // Passing the id of an existing user leaves that user's own name out of the set, so
        // regenerating for the same person may give back the name they already have. Names that
        // are blank after trimming become null and are filtered out.
        final ImmutableSet<String> existingUserNames = userHandler.page( Pageable.unpaged() )
                                                                  .stream()
                                                                  .filter( item -> null == id || !Objects.equals( item.getId(),
                                                                                                                  id ) )
                                                                  .map( User::getUsername )
                                                                  .map( StringUtils::lowerCase )
                                                                  .map( StringUtils::trimToNull )
                                                                  .filter( Objects::nonNull )
                                                                  .collect( ImmutableSet.toImmutableSet() );

        final String firstNameCleaned = clean( firstName );
        final String lastNameCleaned = clean( lastName );

        // StringUtils.length gives 0 for null, so an empty first name skips the loop. In that case
        // current stays null, and the fallback below yields just the millisecond timestamp.
        final int firstNameLength = StringUtils.length( firstNameCleaned );
        AtomicReference<String> current = new AtomicReference<>();
        int i = 1;
        for ( ; i <= firstNameLength; i++ )
        {
            // For example, "Anna" and "Smith" give the candidates "a_smith", "an_smith",
            // "ann_smith" and "anna_smith", in that order. The shortest free candidate wins.
            final String left = StringUtils.left( firstNameCleaned, i );
            final String userNameCandidate = USER_NAME_JOINER.join( left, lastNameCleaned );

            current.set( userNameCandidate );

            if ( !existingUserNames.contains( userNameCandidate ) )
            {
                return userNameCandidate;
            }
        }

        // every prefix of the first name is taken, so make the last candidate unique with a timestamp
        return USER_NAME_JOINER.join( current.get(), System.currentTimeMillis() );
    }

    /**
     * Anything outside lowercase a–z matches, including digits, spaces, hyphens and uppercase
     * letters, which is why clean lowercases first.
     */
    private static final CharMatcher DISALLOWED_CHARS_MATCHER = CharMatcher.inRange( 'a', 'z' )
                                                                            .negate();

    @Nonnull
    private static String clean( @NonNull final String input )
    {
        // Folding runs before the a–z filter so that characters the helper maps to plain letters
        // survive as letters rather than becoming underscores.
        final String folded = ASCIIFoldingHelper.foldString( input );
        final String lowerCased = StringUtils.lowerCase( folded );

        // Each disallowed character becomes its own underscore, with no collapsing; for example
        // "Mary Ann" becomes "mary_ann" and "O'Neil" becomes "o_neil".
        return DISALLOWED_CHARS_MATCHER.replaceFrom( lowerCased, '_' );
    }
}

package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.user.AutoCompleteUser;
import de.minerel.erp.service.model.internal.user.ScoredUser;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Scores a user against the folded search terms: per term 0 if a name part or the personal number
 * equals it, 1 if one starts with it, 2 otherwise; the sum is the score, lower ranks first.
 */
public class UserAutocompleteScorer<T extends AutoCompleteUser> {

    private final Iterable<String> foldedTerms;

    @Nonnull
    public ScoredUser<T> score(@NonNull final T user) {

        final List<String> parts = ImmutableList.of(
                ASCIIFoldingHelper.foldString(StringUtils.trimToEmpty(user.getFirstName())),
                ASCIIFoldingHelper.foldString(StringUtils.trimToEmpty(user.getLastName())),
                Objects.toString(user.getPersonalNumber(), ""));

        int score = 0;
        for (final String term : foldedTerms) {
            // An exact match on any part costs 0 and skips the prefix test.
            if (parts.stream().anyMatch(part -> StringUtils.equalsIgnoreCase(part, term))) {
                continue;
            }
            // Two terms, one equal to the first name and one a prefix of the last name, give 0 + 1
            // = 1; three unmatched terms give 6.
            score += parts.stream().anyMatch(part -> StringUtils.startsWithIgnoreCase(part, term)) ? 1 : 2;
        }
        return ScoredUser.of(user, score);
    }

    /**
     * The terms must already be folded; only the user's names are folded in score, not the
     * personal number.
     */
    private UserAutocompleteScorer(@NonNull final Iterable<String> foldedTerms) {
        this.foldedTerms = foldedTerms;
    }

    public static <T extends AutoCompleteUser> UserAutocompleteScorer<T> of(@NonNull final Iterable<String> foldedTerms) {
        return new UserAutocompleteScorer<>(foldedTerms);
    }
}

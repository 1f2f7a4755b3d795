/*
 * Orders ScoredUser entries by ascending score, breaking ties by the users' full names compared
 * after trimming. Instances are created only through of().
 */
package de.minerel.erp.service.helper;

import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.internal.user.ScoredUser;

import java.util.Comparator;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class UserAutocompleteComparator implements Comparator<ScoredUser> {

    @Override
    public int compare(@NonNull final ScoredUser left,
                       @NonNull final ScoredUser right) {

        final int scoreLeft = left.getScore();
        final int scoreRight = right.getScore();
        // Lower scores come first, so a score of 3 sorts before 5; only equal scores reach the
        // name comparison.
        final int scoreComparison = Integer.compare(scoreLeft,
                                                    scoreRight);
        if (0 != scoreComparison) {
            return scoreComparison;
        }

        final String nameLeft = left.getUser()
                                         .getFullName();
        final String nameRight = right.getUser()
                                          .getFullName();
        return UserAutocompleteComparator.strCmp(nameLeft,
                                                 nameRight);
    }

    @VisibleForTesting
    static int strCmp(@Nullable final String leftCandidate,
                      @Nullable final String rightCandidate) {
        // Trimming to null makes blank and whitespace-only names equal to a missing one. With
        // nullIsLess false such names sort after any real name, so null against "Anna" gives a
        // positive result. The comparison is case-sensitive.
        final String left = StringUtils.trimToNull(leftCandidate);
        final String right = StringUtils.trimToNull(rightCandidate);
        return StringUtils.compare(left,
                                   right,
                                   false);
    }

    private UserAutocompleteComparator() {
    }

    public static UserAutocompleteComparator of() {
        return new UserAutocompleteComparator();
    }

}

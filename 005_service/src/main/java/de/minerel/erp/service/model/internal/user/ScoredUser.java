package de.minerel.erp.service.model.internal.user;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * A user with its autocomplete score; a lower score is a better match.
 */
@Getter
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class ScoredUser<T extends AutoCompleteUser> {

    @NonNull
    private final T user;

    /**
     * Lower is better, so an ascending sort puts the best match first.
     */
    private final int score;
}

package de.minerel.erp.service.model.internal.user;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * An autocomplete hit with the flag whether it is offered disabled.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class AutoCompleteBucket<T extends AutoCompleteUser> {

    /**
     * Required; of() throws NullPointerException on a null user.
     */
    @NonNull
    private final T user;

    private final boolean disabled;
}

/*
 * Carries a changed User as a Spring application event, created only through of, which rejects a
 * null source or user.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class UserChangeMessage extends ChangeMessage<User> {

    private UserChangeMessage(@NonNull final Object source, @NonNull final User entity) {
        super(source, entity);
    }

    @Nonnull
    public static UserChangeMessage of(@NonNull final Object source, @NonNull final User entity) {

        return new UserChangeMessage(source, entity);
    }

}

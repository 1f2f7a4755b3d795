/*
 * Abstracts who is acting: the current Spring Security user, that user's name and a
 * password-decoding step. INTERNAL_AUTH is a fixed implementation that reports a user named
 * "system" with no authorities and returns passwords unchanged.
 */
package de.minerel.erp.service.service.security;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.security.core.userdetails.User;

public interface AuthenticationHelper {

    public static final AuthenticationHelper INTERNAL_AUTH = new AuthenticationHelper() {

        private static final String SYSTEM = "system";

        @Nonnull
        @Override
        public User currentUser() {

            // A new User is built on each call, with "system" as both name and password and an
            // empty authority list.
            return new User( SYSTEM, SYSTEM, ImmutableList.of() );
        }

        @Nonnull
        @Override
        public String currentUserName() {

            // The name is read back from currentUser, so it is always "system".
            return this.currentUser().getUsername();
        }

        @Nonnull
        @Override
        public String decodePassword( @NonNull final String password ) {

            return password;
        }
    };

    @Nonnull
    User currentUser();

    @Nonnull
    String currentUserName();

    @Nonnull
    String decodePassword( @NonNull final String password );

}

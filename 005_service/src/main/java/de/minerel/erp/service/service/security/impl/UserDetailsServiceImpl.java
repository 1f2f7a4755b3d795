/*
 * Adapts stored users to Spring Security. It looks a user up by name, ignoring case, inside a
 * read-only transaction. It then builds a UserDetails from the stored username, the password and
 * the authorities from UserHelper. The account is disabled unless allowedToLogin is true, while
 * the expiry and lock flags are always false. An unknown name raises UsernameNotFoundException.
 */
package de.minerel.erp.service.service.security.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.UserRepository;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class UserDetailsServiceImpl implements UserDetailsService {

    private final UserRepository userRepository;

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(@NonNull final String usernameCandidate) throws UsernameNotFoundException {
        // The lookup ignores case, so "ALICE" finds a stored "alice". The details then carry the
        // stored spelling, taken from the entity on the next lines.
        Optional<User> userCandidate = userRepository.findOneByUsernameIgnoreCase(usernameCandidate);
        if (userCandidate.isPresent()) {

            User user = userCandidate.get();

            String username = user.getUsername();
            String password = user.getPassword();
            // Authorities are collected into an immutable list while the read-only transaction is
            // still open.
            List<GrantedAuthority> grantedAuthorities = ImmutableList.copyOf(UserHelper.grantedAuthorities(user));
            // A null allowedToLogin counts as false, so the account is then built as disabled.
            boolean disabled = !MoreObjects.firstNonNull(user.getAllowedToLogin(), false);

            return org.springframework.security.core.userdetails.User
                    .withUsername(username)
                    .password(password)
                    .authorities(grantedAuthorities)
                    .accountExpired(false)
                    .accountLocked(false)
                    .credentialsExpired(false)
                    .disabled(disabled)
                    .build();
        }

        // Reached only when the repository returns an empty Optional.
        throw new UsernameNotFoundException("User '" + usernameCandidate + "' not found");
    }
}

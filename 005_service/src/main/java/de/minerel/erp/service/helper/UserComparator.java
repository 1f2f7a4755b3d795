/*
 * A stateless comparator for users, shared as the one instance that of() returns.
 */
package de.minerel.erp.service.helper;

import de.minerel.erp.service.model.jpa.user.User;

import java.util.Comparator;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Orders users by full name (case-insensitive, blank names last), then by id.
 */
public final class UserComparator implements Comparator<User> {

    private static final UserComparator INSTANCE = new UserComparator();

    @Override
    public int compare(@NonNull final User left, @NonNull final User right) {
        // trimToNull turns blank names into null, and the false flag sorts null after any name, so
        // " Ann", "bob" and "  " order as Ann, bob, blank.
        final int byName = StringUtils.compareIgnoreCase(StringUtils.trimToNull(left.getFullName()),
                                                         StringUtils.trimToNull(right.getFullName()),
                                                         false);
        if (0 != byName) {
            return byName;
        }
        // Equal names fall back to id order, with null ids last.
        return Comparator.nullsLast(Long::compare).compare(left.getId(), right.getId());
    }

    public static UserComparator of() {
        return INSTANCE;
    }

    private UserComparator() {
    }
}

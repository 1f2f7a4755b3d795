/*
 * Bundles a role update request with the role entity to write, the previously stored role if any,
 * and the privileges to grant. The factory copies the privileges into an ImmutableSet, which
 * collapses duplicates and keeps later changes to the caller's collection out of the bucket.
 * Request, entity and existing role go unchanged to UpdateBucket.
 */
package de.minerel.erp.service.model.internal.role;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class RoleUpdateBucket extends UpdateBucket<RoleUpdateRequest, Role> {

    private final @NonNull
    Iterable<EPrivilege> privileges;

    /**
     * Private so that every instance is created through of and therefore holds the immutable copy;
     * existing may be null, while Lombok rejects null for the other arguments.
     */
    private RoleUpdateBucket(@NonNull RoleUpdateRequest request, @NonNull Role entity, final @Nullable Role existing, final @NonNull Iterable<EPrivilege> privileges) {
        super(request, entity, existing);
        this.privileges = privileges;
    }

    public static @Nonnull RoleUpdateBucket of(final @NonNull RoleUpdateRequest request, @NonNull Role entity, final @Nullable Role existing, @NonNull Iterable<EPrivilege> privileges) {
        return new RoleUpdateBucket(
                request,
                entity,
                existing,
                ImmutableSet.copyOf(privileges)
        );
    }

    /**
     * Returns the ImmutableSet built in of, so callers cannot add or remove privileges through it.
     */
    public @NonNull Iterable<EPrivilege> getPrivileges() {
        return privileges;
    }

}

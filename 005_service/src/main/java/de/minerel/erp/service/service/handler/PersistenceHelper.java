package de.minerel.erp.service.service.handler;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.service.security.AuthenticationHelper;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.security.core.userdetails.User;

/**
 * <p>
 * Abstract PersistenceHelper
 */
public abstract class PersistenceHelper {

    private final AuthenticationHelper authenticationHelper;

    /**
     * <p>deleted</p>
     *
     * @param entityBase a V object
     * @return a V object
     */
    @Nonnull
    public <V extends EntityBase> V deleted(@NonNull final V entityBase) {
        // Defaults to refreshing the deletion stamp.
        return this.deleted(entityBase,
            true);
    }

    /**
     * <p>deleted</p>
     *
     * @param entityBase      a V object
     * @param refreshDeleted a boolean
     * @return a V object
     */
    @Nonnull
    public <V extends EntityBase> V deleted(@NonNull final V entityBase, final boolean refreshDeleted) {

        // With false, the entity is returned untouched and the current user is never looked up.
        if (refreshDeleted) {
            // Needs an authenticated current user; the deletion stamp records that user's name and
            // the current time.
            final User currentUser = this.authenticationHelper.currentUser();
            final String username = currentUser.getUsername();

            entityBase.setDeletedOn(DateTimeHelper.now());
            entityBase.setDeletedBy(username);
        }

        return entityBase;
    }

    /**
     * <p>updated</p>
     *
     * @param entityBase a V object
     * @return a V object
     */
    @Nonnull
    public <V extends EntityBase> V updated(@NonNull final V entityBase) {
        // Defaults to refreshing the update stamp.
        return this.updated(entityBase,
            true);
    }

    /**
     * <p>updated</p>
     *
     * @param entityBase      a V object
     * @param refreshUpdated a boolean
     * @return a V object
     */
    @Nonnull
    public <V extends EntityBase> V updated(@NonNull final V entityBase, final boolean refreshUpdated) {

        // With false, the update audit fields keep their earlier values and no user lookup
        // happens.
        if (refreshUpdated) {
            final User currentUser = this.authenticationHelper.currentUser();
            final String username = currentUser.getUsername();

            entityBase.setUpdatedOn(DateTimeHelper.now());
            entityBase.setUpdatedBy(username);
        }

        return entityBase;
    }

    /**
     * <p>created</p>
     *
     * @param entityBase a V object
     * @return a V object
     */
    @Nonnull
    public <V extends EntityBase> V created(@NonNull final V entityBase) {

        // Unlike deleted and updated, creation always stamps the current user and time, so an
        // authenticated user is always required here.
        final User currentUser = this.authenticationHelper.currentUser();
        final String username = currentUser.getUsername();

        entityBase.setCreatedBy(username);
        entityBase.setCreatedOn(DateTimeHelper.now());

        return entityBase;
    }

    /**
     * <p>Constructor for PersistenceHelper.</p>
     *
     * @param authenticationHelper a {@link AuthenticationHelper} object
     */
    protected PersistenceHelper(final AuthenticationHelper authenticationHelper) {
        this.authenticationHelper = authenticationHelper;
    }
}

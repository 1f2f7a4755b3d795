package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.quotation.ENotificationState;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * RepositoryClass: StageNotifyUserRepository
 */
public interface StageNotifyUserRepository extends JpaRepository<StageNotifyUser, Long>, JpaSpecificationExecutor<StageNotifyUser> {

    /**
     * Derived query returning every notification row whose state is one of the given states. The
     * executor is typed to StageNotifyUser, so specification queries here return notification rows.
     */
    @Nonnull
    List<StageNotifyUser> findAllByNotificationStateIn(@NonNull final Iterable<ENotificationState> notificationStates);
}

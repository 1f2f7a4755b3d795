/*
 * Spring service for StageNotifyUser entities on top of BaseHandler. The update and delete hooks
 * are pass-throughs. It adds one query that finds the entries still waiting for a notification.
 * The repository is shared with the base class and kept here for that query.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.ENotificationState;
import de.minerel.erp.service.model.jpa.quotation.StageNotifyUser;
import de.minerel.erp.service.repository.StageNotifyUserRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StageNotifyUserHandler extends BaseHandler<StageNotifyUser> {

    private static final Logger log = LogManager.getLogger(StageNotifyUserHandler.class);
    private final StageNotifyUserRepository repository;

    @Autowired
    public StageNotifyUserHandler(final StandardPersistenceHelper persistenceHelper, StageNotifyUserRepository repository) {
        super(persistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<StageNotifyUser> clazz() {
        return StageNotifyUser.class;
    }

    /**
     * Each hook returns the item as received, in any order the base class calls them.
     */
    @Override
    protected @Nonnull StageNotifyUser beforeUpdate(final @NonNull StageNotifyUser item) {
        return item;
    }

    @Override
    protected @Nonnull StageNotifyUser afterUpdate(final @NonNull StageNotifyUser item) {
        return item;
    }

    @Override
    protected @Nonnull StageNotifyUser beforeDelete(final @NonNull StageNotifyUser item) {
        return item;
    }

    @Override
    protected @Nonnull StageNotifyUser afterDelete(final @NonNull StageNotifyUser item) {
        return item;
    }

    /**
     * The repository method takes a collection of states, so the single state NOT_NOTIFIED is
     * wrapped in a set. Adding states to that set widens the result. Every match comes back at
     * once, without paging.
     */
    public @Nonnull Iterable<StageNotifyUser> findAllNotNotified() {
        return this.repository.findAllByNotificationStateIn(ImmutableSet.of(ENotificationState.NOT_NOTIFIED));
    }
}

/*
 * Manages Project entities through BaseHandler and keeps a per-project notify state that an
 * outside consumer processes. Before an update or delete, the hooks set the state back to
 * NOT_NOTIFIED. nextNotNotified fetches one project at a time from the repository's
 * nextNotNotified query. markPsxNotified then switches that project's state to NOTIFIED by id. The
 * page method is a separate path: a case-insensitive substring search on the project name that
 * leaves out deleted entities.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.repository.ProjectRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class ProjectHandler
    extends BaseHandler<Project> {

    private final ProjectRepository repository;

    @Autowired
    public ProjectHandler(final StandardPersistenceHelper standardPersistenceHelper, final ProjectRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<Project> clazz() {
        return Project.class;
    }

    @Nonnull
    @Override
    protected Project beforeUpdate(@NonNull final Project item) {
        // Any change marks the project as not yet notified, so it is treated as pending again
        // until markPsxNotified runs for it.
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    @Nonnull
    @Override
    protected Project afterUpdate(@NonNull final Project item) {
        return item;
    }

    @Nonnull
    @Override
    protected Project afterDelete(@NonNull final Project item) {
        return item;
    }

    @Nonnull
    @Override
    protected Project beforeDelete(@NonNull final Project item) {
        // Deletions are reset to NOT_NOTIFIED the same way as updates, so a delete also becomes
        // pending for notification.
        item.setPsxNotifyState(EPsxNotifyState.NOT_NOTIFIED);
        return item;
    }

    @Nonnull
    public Page<Project> page(@NonNull final Pageable pageable,
                              @NonNull final String filterText) {
        // The filter is wrapped in % for a substring LIKE, so "ab" matches "Slab". An empty filter
        // becomes "%%" and matches every name. % or _ inside the filter act as wildcards. Only
        // states in ENTITY_STATES__NOT_DELETED are included.
        return this.repository.findAllByNameLikeIgnoreCaseAndEntityStateIn(pageable,
            "%" + filterText + "%",
            EntityState.ENTITY_STATES__NOT_DELETED);
    }

    @Nonnull
    public Iterable<Project> nextNotNotified() {
        // Page 0 with size 1 limits the result to at most one project per call.
        return this.repository.nextNotNotified(PageRequest.of(0,
            1));
    }

    public int markPsxNotified(final long projectId) {

        // update
        final int updatedRecords = this.repository.updatePsxNotifyState(EPsxNotifyState.NOTIFIED,
            ImmutableSet.of(projectId));

        // The int from updatePsxNotifyState is handed back unchanged; the set holds only the one
        // given id.
        return updatedRecords;
    }
}

/*
 * Exposes project reads and administration as transactional operations, delegating loading and
 * saving to ProjectHandler and conversion to ProjectMapper. Reads run in read-only transactions
 * and return mapped views. Create, update and delete first call UserService.checkPrivilege with
 * VIS_MENU__ADMIN_PROJECTS. They then load or build the entity, apply the change through the
 * handler and map whatever the handler returns.
 */
package de.minerel.erp.service.service.route.impl;

import static de.minerel.erp.service.model.jpa.user.EPrivilege.VIS_MENU__ADMIN_PROJECTS;
import static org.springframework.data.domain.PageRequest.of;
import static org.springframework.data.domain.Sort.Direction.ASC;

import de.minerel.erp.common.request.project.ProjectUpdateRequest;
import de.minerel.erp.common.response.project.ProjectAutoCompleteResponse;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.ProjectPageCommon;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.ProjectHandler;
import de.minerel.erp.service.service.mapper.ProjectMapper;
import de.minerel.erp.service.service.route.ProjectRoute;
import de.minerel.erp.service.service.security.UserService;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Service
@RequiredArgsConstructor
public class ProjectRouteImpl implements ProjectRoute {

    private final EntityFactory    entityFactory;
    private final ProjectHandler   handler;
    private final ProjectMapper    mapper;
    private final UserService      userService;


    @Override
    @Transactional(readOnly = true)
    public @Nonnull ProjectPageCommon page(final int page, final int size, @NonNull final String filterText) {
        // Paging is zero-based as in Spring's PageRequest, and results are sorted by the name
        // property in ascending order; for example, page 2 with size 20 asks for rows 40 to 59 of
        // the filtered list.
        return mapper.map(handler.page(of(page, size, Sort.by(ASC, "name")), filterText));
    }

    @Override
    @Transactional(readOnly = true)
    public @Nonnull ProjectCommon byId(final long id) {
        return mapper.map(handler.byIdFailing(id));
    }

    @Override
    @Transactional(readOnly = true)
    public @Nonnull ProjectAutoCompleteResponse standardAutoComplete(@NonNull final String filterText, final int size) {
        // Always requests the first page, so size caps how many suggestions come back for the
        // filter text.
        return mapper.mapAutoComplete(handler.page(of(0, size, Sort.by(ASC, "name")), filterText));
    }

    @Override
    @Transactional
    public @Nonnull ProjectCommon create(@NonNull final ProjectUpdateRequest updateRequest) {
        // The privilege check runs before any entity is built or saved.
        userService.checkPrivilege(VIS_MENU__ADMIN_PROJECTS);

        // A blank entity from the factory takes the same merge-and-save path that update uses for
        // an existing project.
        final Project project = entityFactory.project();

        final Project projectUpdated = mergeAndPersist(project, updateRequest);

        return mapper.map(projectUpdated);
    }

    @Override
    @Transactional
    public @Nonnull ProjectCommon update(final long id, @NonNull final ProjectUpdateRequest updateRequest) {
        userService.checkPrivilege(VIS_MENU__ADMIN_PROJECTS);

        final Project project = handler.byIdFailing(id);

        final Project projectMerged = mapper.merge(project, updateRequest);
        // The response is mapped from what handler.update returns, not from the merged object
        // passed in.
        final Project projectUpdated = handler.update(projectMerged);

        return mapper.map(projectUpdated);
    }

    @Override
    @Transactional
    public @Nonnull ProjectCommon delete(final long id) {
        userService.checkPrivilege(VIS_MENU__ADMIN_PROJECTS);

        final Project project = handler.byIdFailing(id);

        // The response is built from the entity that handler.delete returns.
        final Project deleted = handler.delete(project);

        return mapper.map(deleted);
    }

    /**
     * Copies request values onto the given project and saves it, returning the handler's result;
     * create uses it, while update repeats the same two steps inline.
     */
    private @Nonnull Project mergeAndPersist(@NonNull final Project project, @NonNull final ProjectUpdateRequest updateRequest) {
        final Project projectMerged = mapper.merge(project, updateRequest);
        return handler.update(projectMerged);
    }
}

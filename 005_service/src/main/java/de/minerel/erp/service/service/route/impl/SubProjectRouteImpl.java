/*
 * Serves sub project reads and writes by turning handler entities into common response objects and
 * requests into entities. Page and byId fetch through SubProjectHandler and map the result with
 * SubProjectMapper. Create and update both run a duplicate-name check against the sibling sub
 * projects of the owning QEntity first. Only then do they merge the request into the entity, save
 * it through the handler and map the saved entity back for the response.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.common.request.project.SubProjectUpdateRequest;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.project.SubProjectPageCommon;
import de.minerel.erp.service.model.exception.request.BusinessRuleValidationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.quotation.QEntity;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.EntityHandler;
import de.minerel.erp.service.service.handler.SubProjectHandler;
import de.minerel.erp.service.service.mapper.SubProjectMapper;
import de.minerel.erp.service.service.route.SubProjectRoute;
import de.minerel.erp.service.service.service.MessageService;

import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SubProjectRouteImpl implements SubProjectRoute
{

    private static final Logger log = LogManager.getLogger(SubProjectRouteImpl.class);

    private final MessageService   messageService;
    private final EntityFactory    entityFactory;
    private final EntityHandler    entityHandler;
    private final SubProjectHandler handler;
    private final SubProjectMapper  mapper;

    @Nonnull
    @Override
    public SubProjectPageCommon page(final int page,
                                     final int size,
                                     @NonNull final Iterable<Long> qEntityIds,
                                     @NonNull final String filterText)
    {
        // The handler applies the paging, the QEntity id filter and the filter text; the mapper
        // only converts the resulting page.
        return this.mapper.map(this.handler.page(page, size, qEntityIds, filterText));
    }

    @Nonnull
    @Override
    public SubProjectCommon byId(final long id)
    {
        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Override
    public SubProjectCommon create(@NonNull final Long qEntityId,
                                   @NonNull final SubProjectUpdateRequest request)
    {
        // The owning QEntity is loaded first because its existing sub projects are needed for the
        // name check and it is handed to the merge.
        final QEntity qEntity = this.entityHandler.byIdFailing(qEntityId);
        // EntityFactory supplies the fresh sub project that the request will be merged into.
        final SubProject subProject = this.entityFactory.subProject();
        // The check runs before merge and update, so a rejected name never reaches the mapper or
        // the stored data.
        this.checkForDuplicateName(request, qEntity, subProject);

        final SubProject subProjectMerged = this.mapper.merge(subProject, qEntity, request);
        final SubProject subProjectUpdated = this.handler.update(subProjectMerged);

        return this.mapper.map(subProjectUpdated);
    }

    /**
     * Names are compared after trimming and lower-casing, so an existing " Alpha " blocks a
     * request for "alpha". A null name counts as an empty string, so two blank names also collide.
     * A null sub project list on the QEntity counts as empty and never conflicts.
     */
    private void checkForDuplicateName(@NonNull final SubProjectUpdateRequest request,
                                       @NonNull final QEntity entity,
                                       @NonNull final SubProject subProject)
    {
        final Iterable<SubProject> existingSubProjects = MoreObjects.firstNonNull(entity.getSubProjects(), ImmutableSet.of());

        // Sub projects with the same id as the one being saved are left out, so an update may keep
        // its own name; Objects.equals also matches two null ids.
        final ImmutableSet<String> existingNames = Streams.stream(existingSubProjects)
                                                          .filter(sp -> !Objects.equals(sp.getId(), subProject.getId()))
                                                          .map(SubProject::getName)
                                                          .map(StringUtils::trimToEmpty)
                                                          .map(StringUtils::lowerCase)
                                                          .collect(ImmutableSet.toImmutableSet());

        // The request name goes through the same trim and lower-case steps as the existing names,
        // and this normalized form is also what the error reports.
        final String expectedName = StringUtils.lowerCase(StringUtils.trimToEmpty(request.getName()));

        if (existingNames.contains(expectedName))
        {
            final String mainMessage = this.messageService.get(EMessageKey.RULE_ENTITY__SUBPROJECT__DUPLICATE_NAME);
            final RequestValidationException.Detail detail = RequestValidationException.Detail.of(
                FieldNamesFactory.simpleFieldName(EField.SUBPROJECT__NAME),
                expectedName,
                mainMessage,
                Message.of(EMessageKey.RULE_ENTITY__SUBPROJECT__DUPLICATE_NAME, expectedName),
                ImmutableList.of());
            // The exception carries one detail naming the sub project name field, the normalized
            // name and the message for the duplicate-name rule.
            throw new BusinessRuleValidationException(mainMessage, ImmutableList.of(detail));
        }
    }

    @Override
    public SubProjectCommon update(@NonNull final Long id,
                                   @NonNull final SubProjectUpdateRequest request)
    {
        final SubProject subProject = this.handler.byIdFailing(id);
        // On update the parent comes from the stored sub project, so the request cannot move the
        // name check to another QEntity.
        this.checkForDuplicateName(request, subProject.getQEntity(), subProject);

        final SubProject subProjectMerged = this.mapper.merge(subProject, subProject.getQEntity(), request);
        // The merged entity is saved first and the saved entity is mapped, so the response
        // reflects the stored state.
        final SubProject subProjectUpdated = this.handler.update(subProjectMerged);
        return this.mapper.map(subProjectUpdated);
    }
}

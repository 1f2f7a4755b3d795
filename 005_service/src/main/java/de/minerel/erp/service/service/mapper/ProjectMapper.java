/*
 * Converts Project entities into response objects (a single project, a page of projects, or
 * autocomplete entries) and copies update requests onto an existing entity. Name, reference id and
 * cost bearer are trimmed, and null becomes an empty string, both when mapping out and when
 * merging in. Page mapping hands the per-item conversion and the page constructor to BaseMapper.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.project.ProjectUpdateRequest;
import de.minerel.erp.common.response.project.ProjectAutoCompleteItemCommon;
import de.minerel.erp.common.response.project.ProjectAutoCompleteResponse;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.ProjectPageCommon;
import de.minerel.erp.service.model.jpa.project.Project;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;

@Service
public class ProjectMapper {

    @Nonnull
    public ProjectCommon map(@NonNull final Project entity) {
        final ProjectCommon common = new ProjectCommon();
        // BaseMapper fills the shared base fields first; the project-specific fields are set
        // afterwards.
        BaseMapper.map(entity, common);
        common.setId(entity.getId());
        common.setName(trimToEmpty(entity.getName()));
        common.setReferenceId(trimToEmpty(entity.getReferenceId()));
        common.setCostBearer(trimToEmpty(entity.getCostBearer()));
        return common;
    }

    /**
     * The constructor lambda reorders its inputs: totalPages is passed to ProjectPageCommon before
     * totalElements, the reverse of the order in which BaseMapper supplies them.
     */
    @Nonnull
    public ProjectPageCommon map(@NonNull final Page<Project> page) {
        return BaseMapper.map(
                page,
                this::map,
                (pageNumber, pageSize, totalElements, totalPages, items) ->
                        new ProjectPageCommon(pageNumber, pageSize, totalPages, totalElements, items));
    }

    /**
     * The limit is the requested page size, not the number of hits. For example, a page of size 20
     * holding 3 projects gives limit 20 with three items.
     */
    @Nonnull
    public ProjectAutoCompleteResponse mapAutoComplete(@Nonnull final Page<Project> page) {
        final int limit = page.getSize();
        final List<ProjectAutoCompleteItemCommon> itemCommons =
                mapAutoComplete(page.getContent());
        return new ProjectAutoCompleteResponse(limit, itemCommons);
    }

    @Nonnull
    private List<ProjectAutoCompleteItemCommon> mapAutoComplete(@NonNull final List<Project> projects) {
        return projects
                .stream()
                .map(this::mapAutoComplete)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Unlike map, the autocomplete text is the raw project name without trimming.
     */
    @Nonnull
    private ProjectAutoCompleteItemCommon mapAutoComplete(@NonNull final Project project) {
        final ProjectAutoCompleteItemCommon projectAutoCompleteItemCommon = new ProjectAutoCompleteItemCommon();
        projectAutoCompleteItemCommon.setId(project.getId());
        projectAutoCompleteItemCommon.setText(project.getName());
        return projectAutoCompleteItemCommon;
    }

    /**
     * Changes the given entity in place and returns that same instance. A null request field
     * overwrites the stored value with an empty string, and saving the entity is left to the
     * caller.
     */
    @Nonnull
    public Project merge(@NonNull final Project project,
                         @NonNull final ProjectUpdateRequest updateRequest) {

        project.setName(trimToEmpty(updateRequest.getName()));
        project.setReferenceId(trimToEmpty(updateRequest.getReferenceId()));
        project.setCostBearer(trimToEmpty(updateRequest.getCostBearer()));
        return project;
    }
}

/*
 * Declares project operations: a filtered page, a lookup by id, an autocomplete by search text and
 * limit, and create, update and delete. create and update share ProjectUpdateRequest, which has no
 * null annotation, unlike the filter and search Strings.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.project.ProjectUpdateRequest;
import de.minerel.erp.common.response.project.ProjectAutoCompleteResponse;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.ProjectPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface ProjectRoute {

    @Nonnull
    ProjectPageCommon page(final int page, final int limit, @NonNull final String filterText);

    @Nonnull
    ProjectCommon byId(final long id);

    @Nonnull
    ProjectAutoCompleteResponse standardAutoComplete(@NonNull final String searchText, final int limit);

    @Nonnull
    ProjectCommon create(ProjectUpdateRequest request);

    @Nonnull
    ProjectCommon update(long id, ProjectUpdateRequest request);

    @Nonnull
    ProjectCommon delete(long id);

}

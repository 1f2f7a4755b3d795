package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.project.SubProjectUpdateRequest;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.project.SubProjectPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for subprojects. The deleted parameter is a string action, not a boolean, so
 * that "recover" can switch to deleted items only.
 */
public interface SubProjectRoute {

  /**
   * subproject page
   *
   * @param pageNumber to retrieve
   * @param pageSize   of the requested page
   * @param ids        filter subprojects by project id
   * @param deleted    if action is "recover", it means to show only deleted items
   *
   * @return paged response object
   */
  @Nonnull SubProjectPageCommon page(
      final int pageNumber, final int pageSize, @NonNull final Iterable<Long> ids, @NonNull final String deleted);

  /**
   * subproject object retrieved by id
   */
  @Nonnull SubProjectCommon byId(
      final long id);

  /**
   * create subproject
   *
   * @param projectId id of the project
   * @param request   request containing subproject data
   */
  SubProjectCommon create(final Long projectId, final SubProjectUpdateRequest request);

  /**
   * update subproject
   *
   * @param id      id of the subproject
   * @param request request containing subproject data
   */
  SubProjectCommon update(final Long id, final SubProjectUpdateRequest request);

}

package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.common.response.role.RoleCommon;
import de.minerel.erp.common.response.role.RolePageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for role lookups, paging and writes; every lookup returns a non-null role, so
 * implementations must signal "not found" some other way than returning null.
 */
public interface RoleRoute {

  /**
   * retrieve a role by id
   *
   * @param id of the role to return
   *
   * @return role if it was found
   */
  @Nonnull RoleCommon byId(
      final long id);

  /**
   * a role retrieved by a (distinct) name
   *
   * @param name of the role to lookup
   *
   * @return role if it was found
   */
  @Nonnull RoleCommon byName(
      final String name);

  /**
   * roles as a paged response object
   *
   * @param pageNumber to retrieve
   * @param pageSize   of the requested page
   */
  @Nonnull RolePageCommon page(
      final int pageNumber, final int pageSize);

  /**
   * create a role
   *
   * @param request object holding the role data
   *
   * @return created role
   */
  @Nonnull RoleCommon create(
      @NonNull final RoleUpdateRequest request);

  /**
   * update a role
   *
   * @param id      of the role instance to update
   * @param request object holding the role data
   *
   * @return updated role
   */
  @Nonnull RoleCommon update(
      final long id, @NonNull final RoleUpdateRequest request);

}

package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.synclog.SyncLogPageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Route interface for paged synchronisation log entries.
 */
public interface SyncLogRoute {

  /**
   * paginated list of synchronisation log entries
   *
   * @param pageNumber of resources to return
   * @param pageSize   of the requested page
   *
   * @return paged job object list as a paged response object
   */
  @Nonnull SyncLogPageCommon list(
      final int pageNumber, final int pageSize);

  /**
   * paginated list of synchronisation log entries
   *
   * @param pageNumber of resources to return
   * @param pageSize   of the requested page
   *
   * @return paged job object list as a paged response object
   */
  @Nonnull SyncLogPageCommon list(
      final int pageNumber, final int pageSize, @NonNull final String entityClassName, @NonNull final Long entityId);

}

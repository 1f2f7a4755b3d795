/*
 * Declares read access to entity usages: lookup by id, a page over all usages, and a page limited
 * to one type string.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.entityusage.EntityUsageCommon;
import de.minerel.erp.common.response.entityusage.EntityUsagePageCommon;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface EntityUsageRoute {

  @Nonnull
  EntityUsageCommon byId(
      final long id);

  @Nonnull
  EntityUsagePageCommon page(
      final int virtualPage,
      final int pageSize);

  @Nonnull
  EntityUsagePageCommon page(
      @NonNull final String type, //
      final int virtualPage, //
      final int pageSize);

}

/*
 * Read contract for business units: a flat list that can include deleted units, and a tree below
 * an id limited to maxLevels, which may be null.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.businessunit.BusinessUnitsResponse;
import de.minerel.erp.common.response.businessunit.BusinessUnitsTreeResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface BusinessUnitRoute {

  @Nonnull
  BusinessUnitsResponse list(final boolean includeDeleted);

  @Nullable
  BusinessUnitsTreeResponse tree(final long id, final int maxLevels);

}

/*
 * Handler contract for BusinessUnit items: list all, optionally with the root unit, or fetch the
 * root alone.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;

import javax.annotation.Nonnull;

public interface BusinessUnitHandler extends Handler<BusinessUnit> {
  @Nonnull Iterable<BusinessUnit> findAll(final boolean includeRoot);

  @Nonnull BusinessUnit root();

}

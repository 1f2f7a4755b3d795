/*
 * Exposes a business unit's id together with its parent unit's id.
 */
package de.minerel.erp.service.model.internal.businessunit;

public interface IBusinessUnitAndParent {
  Long getBusinessUnitId();

  Long getParentId();
}

/*
 * Read-only view exposing an entity id together with a maximum id.
 */
package de.minerel.erp.service.model.internal.measurement;

public interface IEntityUsage {

    Long getEntityId();

    Long getMaxId();
}

/*
 * A security exception for denied access to one entity. It keeps the entity class, the numeric id
 * and a separate id string used in messages, and Lombok generates getters and toString for these
 * fields.
 */
package de.minerel.erp.service.model.exception.request;

import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class EntityAccessRestrictionException extends SecurityException {

  private final EEntityClass clazz;

  private final Long entityId;

  private final String entityIdForMessage;

  public EntityAccessRestrictionException(final String message, final EEntityClass clazz, final Long entityId, final String entityIdForMessage) {
    super(message);
    this.clazz = clazz;
    this.entityId = entityId;
    this.entityIdForMessage = entityIdForMessage;
  }
}

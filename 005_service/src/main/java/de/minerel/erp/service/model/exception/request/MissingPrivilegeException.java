/*
 * A security exception for a user who lacks a needed privilege. It keeps the internal Message and
 * the required EPrivilege beside the plain message, and Lombok adds getters and toString.
 */
package de.minerel.erp.service.model.exception.request;

import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.EPrivilege;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MissingPrivilegeException extends SecurityException {

  private final Message internalMessage;

  private final EPrivilege privilegeNeeded;

  public MissingPrivilegeException(final String message, final Message internalMessage, final EPrivilege privilegeNeeded) {
    super(message);
    this.internalMessage = internalMessage;
    this.privilegeNeeded = privilegeNeeded;
  }
}

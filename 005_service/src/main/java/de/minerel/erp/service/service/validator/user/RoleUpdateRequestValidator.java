/*
 * Checks a role update request's name with RoleHandler.anotherRoleWithSameName, passing the role
 * being updated along with the name. If the name is in use, it throws DuplicationException with
 * one detail for the role name field. That detail carries the name, the message text and a
 * DUPLICATE_ROLE_NAME message; otherwise validate returns true.
 */
package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.service.model.exception.request.DuplicationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.service.handler.RoleHandler;

import java.util.List;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class RoleUpdateRequestValidator extends RoleRequestValidator<RoleUpdateRequest> {

  private final RoleHandler roleHandler;

  @Override
  public boolean validate(
    @NonNull final Role role,
    @NonNull final RoleUpdateRequest request
                         ) {

    final String name = request.getName();
    final boolean duplicateName = roleHandler.anotherRoleWithSameName(role, name);
    // The name is checked and reported exactly as received; no trimming or case change happens
    // here.
    if (duplicateName) {
      final String msg = String.format("Role Name: %s already used", name);
      throw new DuplicationException(
        msg,
        List.of(
          RequestValidationException.Detail.of(
            FieldNamesFactory.simpleFieldName(EField.ROLE__NAME),
            name,
            msg,
            Message.of(
              EMessageKey.DUPLICATE_ROLE_NAME,
              name
            ),
            List.of()
          )
        )
      );
    }

    // Every path that returns gives true; a rejection is signalled only by the exception.
    return true;
  }

  public RoleUpdateRequestValidator(
    final RoleHandler roleHandler
                                   ) {
    this.roleHandler = roleHandler;
  }
}

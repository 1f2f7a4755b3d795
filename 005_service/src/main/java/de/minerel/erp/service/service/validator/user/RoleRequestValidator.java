/*
 * Abstract contract for checks on role modification requests: validate receives the existing role
 * and a request of the subclass's type, and returns a boolean.
 */
package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.role.RoleModificationRequest;
import de.minerel.erp.service.model.jpa.user.Role;

import lombok.NonNull;

public abstract class RoleRequestValidator<T extends RoleModificationRequest> {

  public abstract boolean validate(
    @NonNull final Role role,
    @NonNull final T request
                                  );

}

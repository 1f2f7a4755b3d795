package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.user.UserModificationRequest;
import de.minerel.erp.service.model.jpa.user.User;

import lombok.NonNull;

/**
 * Checks a user request against the user it changes; a failed check throws.
 */
public abstract class UserRequestValidator<T extends UserModificationRequest> {

  /**
   * Subclasses check the request against the user it modifies; both arguments are declared
   * non-null.
   */
  public abstract boolean validate(
    @NonNull final User user,
    @NonNull final T request
                                  );

}

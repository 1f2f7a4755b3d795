/*
 * Binds the user request validator base to UserUpdateRequest for update checks.
 */
package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.user.UserUpdateRequest;

public abstract class UserUpdateRequestValidator extends UserRequestValidator<UserUpdateRequest> {

}

/*
 * Rejects a user update whose personal number or username UserHandler reports as used by another
 * user. The personal number is checked first, so a request that fails both reports only the
 * number. Each failure throws DuplicationException with one detail naming the field, the offending
 * value and a message key; otherwise validate returns true.
 */
package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.user.UserUpdateRequest;
import de.minerel.erp.service.model.exception.request.DuplicationException;
import de.minerel.erp.service.model.exception.request.RequestValidationException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.handler.UserHandler;

import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserUpdateRequestUniquenessValidator extends UserUpdateRequestValidator {

  private final UserHandler userHandler;

  @Override
  public boolean validate(
    @NonNull final User user,
    @NonNull final UserUpdateRequest userUpdateRequest
                         ) {

    final Integer personalNumber = userUpdateRequest.getPersonalNumber();

    final boolean duplicatePersonalNumber;
    // The existing user is passed to the handler along with the number.
    duplicatePersonalNumber = userHandler.anotherUserWithSamePersonalNumber(user, personalNumber);
    if (duplicatePersonalNumber) {
      // The detail below gets the Integer itself as its value, while the text and the message
      // parameter use this string form.
      final String personalNumberAsString = Integer.toString(personalNumber);
      final String msg = String.format("User Personal Number: %s already used", personalNumberAsString);
      throw new DuplicationException(
          msg,
          List.of(
              RequestValidationException.Detail.of(
                  FieldNamesFactory.simpleFieldName(EField.USER__PERSONAL_NUMBER),
                  personalNumber,
                  msg,
                  Message.of(EMessageKey.DUPLICATE_USER_PERSONAL_NUMBER,
                             personalNumberAsString
                            ),
                  List.of()
              )
          )
      );
    }

    // Surrounding whitespace is removed and null becomes empty before the lookup, so " abc " is
    // checked and reported as "abc".
    final String safeUserName = StringUtils.trimToEmpty(userUpdateRequest.getUsername());

    final boolean duplicateUsername;
    duplicateUsername = userHandler.anotherUserWithSameUsername(user, safeUserName);
    if (duplicateUsername) {
      final String msg = String.format("User User Name: %s already used", safeUserName);
      throw new DuplicationException(
          msg,
          List.of(
              RequestValidationException.Detail.of(
                  FieldNamesFactory.simpleFieldName(EField.USER_USER_NAME),
                  safeUserName,
                  msg,
                  Message.of(EMessageKey.DUPLICATE_USER_USER_NAME,
                             safeUserName
                            ),
                  List.of()
              )
          )
      );
    }

    // Reached only after both the personal number and username checks pass.
    return true;
  }

  public UserUpdateRequestUniquenessValidator(
    final UserHandler userHandler
                                             ) {
    this.userHandler = userHandler;
  }

}

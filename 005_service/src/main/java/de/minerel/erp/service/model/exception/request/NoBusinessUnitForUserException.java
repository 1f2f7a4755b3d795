/*
 * A NoDataException for a user who has no business unit in a given month. Instances are built
 * through of, and message builds the matching detail Message from the user and the month.
 */
package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class NoBusinessUnitForUserException extends NoDataException {

  /**
   * The constructor is package-private; callers outside the package use of.
   */
  NoBusinessUnitForUserException(@NonNull final String messageText, @NonNull final Message detail) {
    super(messageText, detail);
  }

  @Nonnull
  public static NoBusinessUnitForUserException of(@NonNull final String messageText, @NonNull final Message detail) {
    return new NoBusinessUnitForUserException(messageText, detail);
  }

  @Nonnull
  public static Message message(@NonNull final User user, @NonNull final YearMonth month) {
    // YearMonth.toString gives the ISO year-month form, which is passed with the user's full name
    // as the two message parameters, name first.
    String yearMonthString = month.toString();
    return Message.of(EMessageKey.MISSING_BUSINESS_UNIT_FOR_USER_AND_MONTH, ImmutableList.of(user.getFullName(), yearMonthString));
  }
}

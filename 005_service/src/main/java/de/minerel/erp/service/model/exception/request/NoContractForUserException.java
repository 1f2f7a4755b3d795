/*
 * A NoDataException for a user with no labor union contract in a given month. Instances are built
 * through of, and message turns the user and the month into the detail Message.
 */
package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class NoContractForUserException extends NoDataException {

  /**
   * The constructor is package-private; callers outside the package use of.
   */
  NoContractForUserException(@NonNull final String messageText, @NonNull final Message detail) {
    super(messageText, detail);
  }

  @Nonnull
  public static NoContractForUserException of(@NonNull final String messageText, @NonNull final Message detail) {
    return new NoContractForUserException(messageText, detail);
  }

  @Nonnull
  public static Message message(@NonNull final User user, @NonNull final YearMonth month) {
    // The month is turned into its ISO year-month text and passed after the user's full name as
    // the second message parameter.
    String yearMonthString = month.toString();
    return Message.of(EMessageKey.MISSING_LABOR_UNION_CONTRACT_FOR_USER_AND_MONTH, ImmutableList.of(user.getFullName(), yearMonthString));
  }
}

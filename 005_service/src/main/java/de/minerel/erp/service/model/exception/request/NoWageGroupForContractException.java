package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;

import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class NoWageGroupForContractException extends NoDataException
  {

  /**
   * Package-private so callers outside this package go through of(); building the Message is left
   * to message().
   */
  NoWageGroupForContractException(@NonNull final String messageText, @NonNull final Message detail)
    {
    super(messageText, detail);
    }

  /**
   * <p>of.</p>
   *
   * @param messageText a {@link java.lang.String} object.
   * @param detail      a {@link de.minerel.erp.service.model.internal.message.Message} object.
   * @return a {@link de.minerel.erp.service.model.exception.request.NoWageGroupForContractException} object.
   */
  @Nonnull
  public static NoWageGroupForContractException of(@NonNull final String messageText, @NonNull final Message detail)
    {
    return new NoWageGroupForContractException(messageText, detail);
    }

  /**
   * <p>message.</p>
   *
   * @param laborUnionContract a {@link de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract} object.
   * @param month              a {@link java.time.YearMonth} object.
   * @return a {@link de.minerel.erp.service.model.internal.message.Message} object.
   */
  @Nonnull
  public static Message message(@NonNull final LaborUnionContract laborUnionContract, @NonNull final YearMonth month)
    {
    // YearMonth.toString gives ISO form, e.g. March 2024 becomes "2024-03", so the month argument
    // reads the same in every locale.
    final String yearMonthString = month.toString();
    // Argument order is contract name, then month; the message template for this key presumably
    // fills its placeholders in that order, so keep it.
    return Message.of(EMessageKey.MISSING_WAGE_GROUP_RATE_FOR_CONTRACT_AND_MONTH, ImmutableList.of(laborUnionContract.getName(), yearMonthString));
    }
  }

/*
 * A NoDataException for a labor union contract that has no configuration in a given month.
 * Instances are built through of, and message turns the contract and the month into the detail
 * Message.
 */
package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;

import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class NoContractConfigForContractException extends NoDataException {

  /**
   * The constructor is package-private, so instances come from of.
   */
  NoContractConfigForContractException(@NonNull final String messageText, @NonNull final Message detail) {
    super(messageText, detail);
  }

  @Nonnull
  public static NoContractConfigForContractException of(@NonNull final String messageText, @NonNull final Message detail) {
    return new NoContractConfigForContractException(messageText, detail);
  }

  @Nonnull
  public static Message message(@NonNull final LaborUnionContract laborUnionContract, @NonNull final YearMonth month) {
    String yearMonthString = month.toString();
    // The parameters are the contract's name followed by the month in ISO year-month form from
    // YearMonth.toString.
    return Message.of(EMessageKey.MISSING_LABOR_UNION_CONTRACT_CONFIG_FOR_CONTRACT_AND_MONTH, ImmutableList.of(laborUnionContract.getName(), yearMonthString));
  }
}

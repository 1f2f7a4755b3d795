/*
 * A NoDataException for when no measurement number could be taken from a sequence within the
 * allowed tries. Instances are built through of, and message builds the matching detail Message.
 */
package de.minerel.erp.service.model.exception.request;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class MeasurementNumberNotFetchedException extends NoDataException {

  /**
   * Null entries in tries are left out of the joined string rather than printed.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(',').skipNulls();

  /**
   * The constructor is package-private, so other code builds instances through of.
   */
  MeasurementNumberNotFetchedException(@NonNull final String messageText, @NonNull final Message detail) {
    super(messageText, detail);
  }

  @Nonnull
  public static MeasurementNumberNotFetchedException of(@NonNull final String messageText, @NonNull final Message detail) {
    return new MeasurementNumberNotFetchedException(messageText, detail);
  }

  @Nonnull
  public static Message message(@NonNull final Iterable<Integer> tries, @NonNull final Integer maxTries) {
    // For example, tries 3, 4, 5 with maxTries 3 give the message parameters "3,4,5" and 3, in
    // that order.
    String triedNumbers = COMMA_JOINER.join(tries);
    return Message.of(EMessageKey.MISSING_MEASUREMENT_NUMBER_FROM_SEQUENCE_MAX_TRIES, ImmutableList.of(triedNumbers, maxTries));
  }
}

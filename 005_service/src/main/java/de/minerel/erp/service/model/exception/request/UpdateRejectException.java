package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.message.Message;

import lombok.NonNull;

/**
 * Rejects an update to one field; unlike the base, rejectedValue must be non-null here.
 */
public class UpdateRejectException extends RequestValidationException
  {
  /**
   * <p>Constructor for UpdateRejectException.</p>
   *
   * @param fieldName a {@link de.minerel.erp.service.model.internal.fieldname.FieldName} object.
   * @param rejectedValue a {@link java.lang.Object} object.
   * @param messageText a {@link java.lang.String} object.
   * @param message a {@link de.minerel.erp.service.model.internal.message.Message} object.
   */
  public UpdateRejectException(
    @NonNull final FieldName fieldName,
    @NonNull final Object rejectedValue,
    @NonNull final String messageText,
    @NonNull final Message message)
    {
    // No allowed alternatives are offered, so the list is empty rather than null.
    super(fieldName, rejectedValue, messageText, message, ImmutableList.of());
    }
  }

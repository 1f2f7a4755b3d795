/*
 * A request validation failure raised when a delete is rejected for a given field and value, with
 * both a message text and a Message.
 */
package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.message.Message;

import lombok.NonNull;

public class DeleteRejectException extends RequestValidationException {

  public DeleteRejectException(@NonNull final FieldName fieldName, @NonNull final Object rejectedValue, @NonNull final String messageText, @NonNull final Message message) {
    // The fifth argument is an empty immutable list, the same slot that EnumNotFoundException
    // fills with its allowed values.
    super(fieldName, rejectedValue, messageText, message, ImmutableList.of());
  }
}

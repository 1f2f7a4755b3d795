/*
 * A request validation failure for a value that matches no allowed enumeration constant.
 */
package de.minerel.erp.service.model.exception.request;

import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import java.util.List;

import javax.annotation.Nullable;

import lombok.NonNull;

public class EnumNotFoundException extends RequestValidationException {

  public EnumNotFoundException(@NonNull final FieldName fieldName, @Nullable final Object rejectedValue, @NonNull final String message, @NonNull final List<String> allowedValues) {
    // Always uses the ENUMERATION message key and forwards the allowed values; only rejectedValue
    // may be null.
    super(fieldName, rejectedValue, message, Message.of(EMessageKey.ENUMERATION), allowedValues);
  }
}

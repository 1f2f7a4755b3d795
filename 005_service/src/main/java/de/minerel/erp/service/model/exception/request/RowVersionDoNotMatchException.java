package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import lombok.NonNull;

/**
 * Raised when the row version sent with an update differs from the stored one, i.e. the entity
 * changed since the client read it.
 */
public class RowVersionDoNotMatchException extends RequestValidationException
  {
  /**
   * <p>Constructor for RowVersionDoNotMatchException.</p>
   *
   * @param requestValue a int.
   * @param existingValue a int.
   * @param entityType a {@link java.lang.String} object.
   * @param message a {@link java.lang.String} object.
   */
  public RowVersionDoNotMatchException(
    final int requestValue,
    final int existingValue,
    @NonNull final String entityType,
    @NonNull final String message)
    {
    // rejectedValue is the client's version; the only allowed argument is the stored version as a
    // string, e.g. sent 3 against stored 5 gives allowed ["5"].
    super(
      FieldNamesFactory.simpleFieldName(EField.ROW_VERSION),
      requestValue,
      message,
      Message.of(EMessageKey.ROW_VERSION, ImmutableList.of(entityType, existingValue, requestValue)),
      ImmutableList.of(Integer.toString(existingValue))
    );
    }
  }

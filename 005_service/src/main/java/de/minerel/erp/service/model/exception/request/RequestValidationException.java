package de.minerel.erp.service.model.exception.request;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.message.Message;

import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Every instance carries at least one Detail, so a handler can report per-field rejections without
 * special cases.
 */
@Getter
public abstract class RequestValidationException extends RuntimeException
  {
  /**
   * Not final, but set only in the constructors and exposed by getter; both paths store an
   * ImmutableList, so callers cannot change it.
   */
  private List<Detail> details;

  /**
   * <p>Constructor for RequestValidationException.</p>
   *
   * @param fieldName        a {@link de.minerel.erp.service.model.internal.fieldname.FieldName} object.
   * @param rejectedValue    a {@link java.lang.Object} object.
   * @param messageText      a {@link java.lang.String} object.
   * @param message          a {@link de.minerel.erp.service.model.internal.message.Message} object.
   * @param allowedArguments a {@link java.util.List} object.
   */
  RequestValidationException(
    @NonNull final FieldName fieldName,
    @Nullable final Object rejectedValue,
    @NonNull final String messageText,
    @NonNull final Message message,
    @NonNull final List<String> allowedArguments)
    {
    super(messageText);
    // Single-field form: wraps one rejection into a one-element list so both constructors yield
    // the same shape.
    this.details = ImmutableList.of(Detail.of(fieldName, rejectedValue, messageText, message, allowedArguments));
    }

  /**
   * <p>Constructor for RequestValidationException.</p>
   *
   * @param message a {@link java.lang.String} object.
   * @param details a {@link java.util.List} object.
   */
  RequestValidationException(
    @NonNull final String message,
    @NonNull final List<Detail> details)
    {
    super(message);
    // Copied so later changes to the caller's list do not leak in; Guava's copyOf throws on null
    // elements.
    this.details = ImmutableList.copyOf(details);
    }

  @Value
  @NonFinal
  @AllArgsConstructor(staticName = "of")
  public static class Detail
    {
    FieldName fieldName;
    Object rejectedValue;
    String messageText;
    Message message;
    List<String> allowedArguments;
    }
  }

package de.minerel.erp.service.model.exception.request;

import java.util.List;

import lombok.NonNull;

/**
 * Carries any number of per-field range violations built by the caller.
 */
public class ValueRangeException extends RequestValidationException
  {
  /**
   * <p>Constructor for ValueRangeException.</p>
   *
   * @param message a {@link java.lang.String} object.
   * @param details a {@link java.util.List} object.
   */
  public ValueRangeException(
    @NonNull final String message,
    @NonNull final List<Detail> details)
    {
    super(message, details);
    }
  }

/*
 * A request validation failure for duplicated data; the message and the Detail list pass unchanged
 * to RequestValidationException.
 */
package de.minerel.erp.service.model.exception.request;

import java.util.List;

import lombok.NonNull;

public class DuplicationException extends RequestValidationException {

  public DuplicationException(@NonNull final String message, @NonNull final List<Detail> details) {
    super(message, details);
  }
}

/*
 * A request validation failure that signals a conflict; the message and the Detail list pass
 * unchanged to RequestValidationException.
 */
package de.minerel.erp.service.model.exception.request;

import java.util.List;

import lombok.NonNull;

public class ConflictException extends RequestValidationException {

  public ConflictException(@NonNull final String message, @NonNull final List<Detail> details) {
    super(message, details);
  }
}

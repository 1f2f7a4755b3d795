/*
 * A request validation failure for a broken business rule; the message and the Detail list go
 * unchanged to RequestValidationException.
 */
package de.minerel.erp.service.model.exception.request;

import java.util.List;

import lombok.NonNull;

public class BusinessRuleValidationException extends RequestValidationException {

  public BusinessRuleValidationException(@NonNull final String message, @NonNull final List<Detail> details) {
    super(message, details);
  }
}

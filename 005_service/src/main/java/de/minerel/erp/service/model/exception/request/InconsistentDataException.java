/*
 * An unchecked exception for data found in a contradictory state; it carries only a message.
 */
package de.minerel.erp.service.model.exception.request;

import lombok.NonNull;

public class InconsistentDataException extends RuntimeException {

  public InconsistentDataException(@NonNull final String message) {
    super(message);
  }
}

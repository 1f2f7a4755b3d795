/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.minerel.erp.service.model.exception.search;

public class IndexNotAccessibleException extends RuntimeException
  {
  public IndexNotAccessibleException(final String message) {
    super(message);
    }
  }

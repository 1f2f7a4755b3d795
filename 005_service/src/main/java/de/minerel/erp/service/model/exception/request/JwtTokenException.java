/*
 * An unchecked exception for a JWT token problem that carries only a message.
 */
package de.minerel.erp.service.model.exception.request;

public class JwtTokenException extends RuntimeException {

  public JwtTokenException(String message) {
    super(message);
  }
}

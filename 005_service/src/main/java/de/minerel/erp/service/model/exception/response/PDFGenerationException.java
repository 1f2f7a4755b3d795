package de.minerel.erp.service.model.exception.response;

/**
 * Raised when producing a PDF response fails; carries only a text message.
 */
public class PDFGenerationException extends RuntimeException
  {
  /**
   * <p>Constructor for PDFGenerationException.</p>
   *
   * @param message a {@link java.lang.String} object.
   */
  public PDFGenerationException(String message)
    {
    super(message);
    }
  }

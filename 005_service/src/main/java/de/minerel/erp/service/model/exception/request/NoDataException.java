package de.minerel.erp.service.model.exception.request;

import de.minerel.erp.service.model.internal.message.Message;

import lombok.NonNull;

/**
 * Unchecked base for lookups that found no data; the Message detail travels with the exception so
 * a handler can render a keyed, localized text beside the plain message.
 */
public abstract class NoDataException extends RuntimeException
  {

  @NonNull
  private final Message detail;

  /**
   * <p>Constructor for NoDataException.</p>
   *
   * @param messageText a {@link java.lang.String} object.
   * @param detail      a {@link de.minerel.erp.service.model.internal.message.Message} object.
   */
  NoDataException(@NonNull final String messageText, @NonNull final Message detail)
    {
    // Lombok @NonNull on the parameters throws NullPointerException before this runs if either
    // argument is null.
    super(messageText);
    this.detail = detail;
    }

  /**
   * <p>Getter for the field <code>detail</code>.</p>
   *
   * @return a {@link de.minerel.erp.service.model.internal.message.Message} object.
   */
  @NonNull
  public Message getDetail()
    {
    return this.detail;
    }
  }

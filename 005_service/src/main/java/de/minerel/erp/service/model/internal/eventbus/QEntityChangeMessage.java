/*
 * Pairs a changed QEntity with the object that raised the change, as a ChangeMessage. The
 * constructor is private, so other classes can only create one through of(), and Lombok's @NonNull
 * throws a NullPointerException when either argument is null.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.quotation.QEntity;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class QEntityChangeMessage extends ChangeMessage<QEntity> {

  private QEntityChangeMessage(@NonNull
  final Object source, @NonNull
  final QEntity entity) {
    super(source, entity);
  }

  @Nonnull
  public static QEntityChangeMessage of(@NonNull
  final Object source, @NonNull
  final QEntity entity) {
    return new QEntityChangeMessage(source, entity);
  }

}

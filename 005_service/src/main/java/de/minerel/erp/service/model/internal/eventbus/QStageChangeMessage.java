/*
 * Pairs a Quotation with the object that raised the change, as a ChangeMessage. The constructor is
 * private, so other classes can only create one through of(), and Lombok's @NonNull throws a
 * NullPointerException when either argument is null.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class QStageChangeMessage extends ChangeMessage<Quotation> {

  private QStageChangeMessage(@NonNull
  final Object source, @NonNull
  final Quotation entity) {
    super(source, entity);
  }

  @Nonnull
  public static QStageChangeMessage of(@NonNull
  final Object source, @NonNull
  final Quotation entity) {
    return new QStageChangeMessage(source, entity);
  }

}

package de.minerel.erp.service.model.internal.bankingholiday;

import de.minerel.erp.service.model.internal.eventbus.ChangeMessage;
import de.minerel.erp.service.model.jpa.generic.BankingHoliday;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * ChangeMessage carrying a changed {@link BankingHoliday} entity.
 */

public class BankingHolidayChangeMessage
  extends ChangeMessage<BankingHoliday> {

  /**
   * @param source the source of the event (Never <code>null</code>)
   * @param entity the changed entity (Never <code>null</code>)
   */

  private BankingHolidayChangeMessage(@NonNull Object source, @NonNull BankingHoliday entity) {
    super(source, entity);
  }

  /**
   * Factory for the only way to build this message, since the constructor is private; Lombok
   * throws NullPointerException on a null source or entity before the super call.
   */
  @Nonnull
  public static BankingHolidayChangeMessage of(@NonNull Object source, @NonNull BankingHoliday entity) {
    return new BankingHolidayChangeMessage(source, entity);
  }


}

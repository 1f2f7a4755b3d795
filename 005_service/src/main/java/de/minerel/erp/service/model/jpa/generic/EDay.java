package de.minerel.erp.service.model.jpa.generic;

import java.time.DayOfWeek;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Day of week as stored with an attendance.
 */
public enum EDay {

  MONDAY,
  TUESDAY,
  WEDNESDAY,
  THURSDAY,
  FRIDAY,
  SATURDAY,
  SUNDAY;

  @Nonnull
  public static EDay from(@NonNull final DayOfWeek dayOfWeek) {
    // Maps by constant name, so the constants must keep the DayOfWeek names.
    return valueOf(dayOfWeek.name());
  }
}

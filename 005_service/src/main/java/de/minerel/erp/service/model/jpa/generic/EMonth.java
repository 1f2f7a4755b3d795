package de.minerel.erp.service.model.jpa.generic;

import java.time.Month;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Calendar month as stored with a labor union contract config.
 */
public enum EMonth {

  JANUARY,
  FEBRUARY,
  MARCH,
  APRIL,
  MAY,
  JUNE,
  JULY,
  AUGUST,
  SEPTEMBER,
  OCTOBER,
  NOVEMBER,
  DECEMBER;

  @Nonnull
  public static EMonth from(@NonNull final Month month) {
    // Maps by constant name; a renamed constant would make valueOf throw here.
    return valueOf(month.name());
  }
}

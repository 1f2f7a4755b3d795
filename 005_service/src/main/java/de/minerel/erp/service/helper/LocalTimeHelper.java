/*
 * Maps a null time or the LocalTime.MIN constant to null and returns every other time unchanged.
 */
package de.minerel.erp.service.helper;

import jakarta.persistence.Converter;

import java.time.LocalTime;

import javax.annotation.Nullable;

@Converter
public class LocalTimeHelper {

  @Nullable
  public static LocalTime zeroToNull(@Nullable final LocalTime localTime) {
    if (null != localTime && LocalTime.MIN != localTime) {
      return localTime;
    }

    return null;
  }

}

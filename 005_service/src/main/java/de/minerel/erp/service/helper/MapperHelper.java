/*
 * Replaces null numbers with zero, so safeInteger(null) gives 0 and safeBigDecimal(null) gives
 * BigDecimal.ZERO, while other values pass through unchanged.
 */
package de.minerel.erp.service.helper;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

public final class MapperHelper {

  @Nonnull
  public static BigDecimal safeBigDecimal(@Nullable final BigDecimal candidate) {
    return ObjectUtils.firstNonNull(candidate, BigDecimal.ZERO);
  }

  @Nonnull
  public static Integer safeInteger(@Nullable final Integer candidate) {
    return ObjectUtils.firstNonNull(candidate, 0);
  }

}

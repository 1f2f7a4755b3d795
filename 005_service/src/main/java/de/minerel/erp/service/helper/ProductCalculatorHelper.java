/*
 * Multiplies an amount by up to three optional factors and returns the result rounded half-up to
 * three decimals. A null amount counts as zero, and a null factor is skipped, so it acts like 1.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.log4j.Log4j2;

@Log4j2
public final class ProductCalculatorHelper {

  @Nonnull
  public static BigDecimal product(@Nullable final BigDecimal amount,
                                   @Nullable final BigDecimal factor1,
                                   @Nullable final BigDecimal factor2,
                                   @Nullable final BigDecimal factor3) {
    BigDecimal product = MoreObjects.firstNonNull(amount, BigDecimal.ZERO);
    if (null != factor1) {
      product = product.multiply(factor1);
    }
    if (null != factor2) {
      product = product.multiply(factor2);
    }
    if (null != factor3) {
      product = product.multiply(factor3);
    }
    // force Output Scale to 3 decimals
    return product.setScale(3, RoundingMode.HALF_UP);
  }

}

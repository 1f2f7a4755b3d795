/*
 * Rounds a position's amount to 3 places and its three factors to 2, HALF_UP, writes the rounded
 * values back, and stores their product as computed by ProductCalculatorHelper. It carries
 * STANDARD and SYNC with ordering 2, ahead of the calculators that multiply by the product.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.ProductCalculatorHelper;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(MeasurementPositionProductCalculator.ORDERING)
public class MeasurementPositionProductCalculator extends MeasurementPositionCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
  static final int                           ORDERING   = 2;


  public MeasurementPositionProductCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {

    final BigDecimal amount = normalize(measurementPosition.getAmount(), 3);
    final BigDecimal factor1 = normalize(measurementPosition.getFactor1(), 2);
    final BigDecimal factor2 = normalize(measurementPosition.getFactor2(), 2);
    final BigDecimal factor3 = normalize(measurementPosition.getFactor3(), 2);

    // The product uses the rounded inputs, so it matches the stored amount and factors; an amount
    // of 1.2345 enters as 1.235.
    final BigDecimal product = ProductCalculatorHelper.product(amount, factor1, factor2, factor3);

    measurementPosition.setAmount(amount);
    measurementPosition.setFactor1(factor1);
    measurementPosition.setFactor2(factor2);
    measurementPosition.setFactor3(factor3);

    measurementPosition.setProduct(product);
  }


  /**
   * A null value stays null rather than becoming zero, and it is passed to the helper and stored
   * as null.
   */
  @Nullable
  private static BigDecimal normalize(@Nullable final BigDecimal value, final int scale) {
    if (null != value) {
      return value.setScale(scale, RoundingMode.HALF_UP);
    }

    return null;
  }
}

/*
 * Recomputes a position's aggregated material selling and purchase prices from the per-unit prices
 * and the position's product, and only in SYNC selections. With ordering 4 it comes after the
 * product calculator (2), which sets the product read here.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.MapperHelper;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Method computes the aggregated material selling and purchase price
 */
@Component
@Order(MeasurementPositionMaterialPriceSyncCalculator.ORDERING)
public class MeasurementPositionMaterialPriceSyncCalculator extends MeasurementPositionCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.SYNC);
  static final int                           ORDERING   = 4;


  public MeasurementPositionMaterialPriceSyncCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
    // The product is read without a null guard, and BigDecimal.multiply throws on a null argument,
    // so the product must already be set.
    final BigDecimal product = measurementPosition.getProduct();

    final BigDecimal materialSellingPricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getMaterialSellingPricePerUnit());
    final BigDecimal materialPurchasePricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getMaterialPurchasePriceIncludingDiscountPerUnit());

    // Each total is rounded once to 2 places HALF_UP after a full-precision multiplication: 12.345
    // per unit times 3.5 gives 43.2075, stored as 43.21.
    final BigDecimal materialSellingPriceAggregated = materialSellingPricePerUnit.multiply(product).setScale(2, RoundingMode.HALF_UP);
    measurementPosition.setMaterialSellingPriceAggregated(materialSellingPriceAggregated);

    // The purchase price including discount uses the same formula as the selling price.
    final BigDecimal materialPurchasePriceAggregated = materialPurchasePricePerUnit.multiply(product).setScale(2, RoundingMode.HALF_UP);
    measurementPosition.setMaterialPurchasePriceIncludingDiscountAggregated(materialPurchasePriceAggregated);
  }

}

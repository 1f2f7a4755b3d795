/*
 * Computes a position's aggregated price, material purchase and selling prices, and external
 * service purchase and selling prices by multiplying each per-unit value by the position's
 * product. It carries only STANDARD and has ordering 5, after the product calculator (2) that sets
 * the product. Each result is rounded to 2 places HALF_UP only when stored, and the per-unit price
 * itself is written back rounded.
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

@Component
@Order(MeasurementPositionPriceCalculator.ORDERING)
public class MeasurementPositionPriceCalculator extends MeasurementPositionCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
  static final int                           ORDERING   = 5;


  public MeasurementPositionPriceCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
    // The product is read as stored, so a null product makes the first multiply throw.
    final BigDecimal product = measurementPosition.getProduct();

    final BigDecimal materialSellingPricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getMaterialSellingPricePerUnit());
    final BigDecimal materialPurchasePricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getMaterialPurchasePriceIncludingDiscountPerUnit());
    final BigDecimal externalServicePurchasePricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getExternalServicePurchasePricePerUnit());
    final BigDecimal externalServiceSellingPricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getExternalServiceSellingPricePerUnit());

    final BigDecimal pricePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getPricePerUnit());
    // The aggregate uses the unrounded per-unit price: 1.005 times 3 gives 3.015, stored as 3.02,
    // while the per-unit price is stored as 1.01.
    final BigDecimal priceAggregated = pricePerUnit.multiply(product);

    // Overwriting the input with its rounded form means a later run computes from 1.01 and stores
    // 3.03, so repeated runs can shift the aggregate.
    measurementPosition.setPricePerUnit(pricePerUnit.setScale(2, RoundingMode.HALF_UP));
    measurementPosition.setPriceAggregated(priceAggregated.setScale(2, RoundingMode.HALF_UP));

    // The material totals use the same formula as the sync material calculator, so both selections
    // give the same values.
    final BigDecimal materialPurchasePriceIncludingDiscountAggregated = materialPurchasePricePerUnit.multiply(product);
    measurementPosition.setMaterialPurchasePriceIncludingDiscountAggregated(
        materialPurchasePriceIncludingDiscountAggregated.setScale(2, RoundingMode.HALF_UP)
    );

    final BigDecimal materialSellingPriceAggregated = materialSellingPricePerUnit.multiply(product);
    measurementPosition.setMaterialSellingPriceAggregated(
        materialSellingPriceAggregated.setScale(2, RoundingMode.HALF_UP)
    );

    final BigDecimal externalServicePurchasePriceAggregated = externalServicePurchasePricePerUnit.multiply(product);
    measurementPosition.setExternalServicePurchasePriceAggregated(
        externalServicePurchasePriceAggregated.setScale(2, RoundingMode.HALF_UP)
    );

    final BigDecimal externalServiceSellingPriceAggregated = externalServiceSellingPricePerUnit.multiply(product);
    measurementPosition.setExternalServiceSellingPriceAggregated(
        externalServiceSellingPriceAggregated.setScale(2, RoundingMode.HALF_UP)
    );
  }

}

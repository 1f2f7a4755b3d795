/*
 * Multiplies a position's product by its internal squad wage, company wage and internal wage per
 * unit, and stores the three totals, each rounded to 2 places HALF_UP. It carries only STANDARD
 * and has ordering 3, after the product calculator (2) and before the discount calculator (6),
 * which reads the company wage total.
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
@Order(MeasurementPositionWageCalculator.ORDERING)
public class MeasurementPositionWageCalculator extends MeasurementPositionCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
  static final int                           ORDERING   = 3;


  public MeasurementPositionWageCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
    final BigDecimal product = measurementPosition.getProduct();

    // The per-unit rates pass through MapperHelper.safeBigDecimal before use, while the product
    // does not.
    final BigDecimal internalSquadWagePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getInternalSquadWagePerUnit());
    // The product is the receiver of each multiply, so a null product throws here.
    final BigDecimal internalSquadWageAggregated = product.multiply(internalSquadWagePerUnit);

    final BigDecimal companyWagePerItem = MapperHelper.safeBigDecimal(measurementPosition.getCompanyWagePerUnit());
    final BigDecimal companyWageAggregated = product.multiply(companyWagePerItem);

    final BigDecimal internalWagePerUnit = MapperHelper.safeBigDecimal(measurementPosition.getInternalWagePerUnit());
    final BigDecimal internalWageAggregated = product.multiply(internalWagePerUnit);

    // Rounding happens once, when the value is stored: product 2.50 times 12.345 gives 30.8625,
    // stored as 30.86.
    measurementPosition.setInternalWageAggregated(internalWageAggregated.setScale(2, RoundingMode.HALF_UP));
    measurementPosition.setInternalSquadWageAggregated(internalSquadWageAggregated.setScale(2, RoundingMode.HALF_UP));
    measurementPosition.setCompanyWageAggregated(companyWageAggregated.setScale(2, RoundingMode.HALF_UP));
  }
}

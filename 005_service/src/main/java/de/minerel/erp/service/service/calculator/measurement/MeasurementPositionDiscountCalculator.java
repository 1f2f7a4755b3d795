/*
 * Applies a combined discount to a position's aggregated material selling price, price and company
 * wage, storing each result in its matching discount field. It carries only STANDARD and has
 * ordering 6, after the wage (3) and price (5) calculators that write those aggregated values, so
 * it must run after them in the same pass. The two discount rates are first merged into one
 * factor, and then each amount is reduced by it.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.MapperHelper;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(MeasurementPositionDiscountCalculator.ORDERING)
public class MeasurementPositionDiscountCalculator extends MeasurementPositionCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
  static final int                           ORDERING   = 6;


  public MeasurementPositionDiscountCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
    //
    // base computed by sync/standard
    //
    final BigDecimal companyWageAggregated = MapperHelper.safeBigDecimal(measurementPosition.getCompanyWageAggregated());
    final BigDecimal materialSellingPriceAggregated = MapperHelper.safeBigDecimal(measurementPosition.getMaterialSellingPriceAggregated());
    final BigDecimal externalServiceSellingPriceAggregated = MapperHelper.safeBigDecimal(measurementPosition.getExternalServiceSellingPriceAggregated());
    final BigDecimal priceAggregated = MapperHelper.safeBigDecimal(measurementPosition.getPriceAggregated());

    //
    // discount factor
    //
    final BigDecimal discountFactor = discountFactor(measurementPosition);

    // Discounted values are written back one at a time, and only these three amounts get a
    // discounted field here.
    final BigDecimal materialSellingPriceAggregatedDiscount = discount(materialSellingPriceAggregated, discountFactor);

    measurementPosition.setMaterialSellingPriceAggregatedDiscount(materialSellingPriceAggregatedDiscount);

    final BigDecimal priceAggregatedDiscount = discount(priceAggregated, discountFactor);

    measurementPosition.setPriceAggregatedDiscount(priceAggregatedDiscount);

    final BigDecimal companyWageAggregatedDiscount = discount(companyWageAggregated, discountFactor);

    measurementPosition.setCompanyWageAggregatedDiscount(companyWageAggregatedDiscount);

  }


  /**
   * Combines the two rates as a + b - a*b, with null read as zero; for fractions this equals 1 -
   * (1 - a)(1 - b). Example: 0.10 and 0.05 give 0.15 - 0.005 = 0.145.
   */
  @Nonnull
  static BigDecimal discountFactor(@NonNull final MeasurementPosition measurementPosition) {
    final BigDecimal generalDiscount = MoreObjects.firstNonNull(measurementPosition.getDiscount(), BigDecimal.ZERO);
    final BigDecimal otherDiscount = MoreObjects.firstNonNull(measurementPosition.getOtherDiscount(), BigDecimal.ZERO);

    final BigDecimal d1 = generalDiscount.add(otherDiscount);
    final BigDecimal d2 = generalDiscount.multiply(otherDiscount);

    return d1.subtract(d2);
  }


  /**
   * Rounds the discount amount to 4 places and then the reduced value to 2, both HALF_UP. Example:
   * 99.99 at 0.145 gives 14.49855, rounded to 14.4986, so 99.99 - 14.4986 = 85.4914, stored as
   * 85.49.
   */
  @Nonnull
  static BigDecimal discount(@NonNull final BigDecimal value,
                             @NonNull final BigDecimal discountFactor) {
    final BigDecimal valueDiscountRatio = value.multiply(discountFactor)
                                               .setScale(4, RoundingMode.HALF_UP);

    return value.subtract(valueDiscountRatio)
                .setScale(2, RoundingMode.HALF_UP);
  }
}

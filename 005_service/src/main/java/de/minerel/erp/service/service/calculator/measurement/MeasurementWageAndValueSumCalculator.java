/*
 * Totals the per-position aggregated wage, price, material and external-service amounts of a
 * measurement into its overall fields. Only positions whose type is in
 * EPositionType.WAGE_AND_VALUE_TYPES are summed. Each of the eight running totals is accumulated
 * unrounded and rounded to two decimals, HALF_UP, only when written back. The Spring component has
 * ordering 0 and both the STANDARD and SYNC properties, and both are passed to the
 * MeasurementCalculator base.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.helper.MapperHelper;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(MeasurementWageAndValueSumCalculator.ORDERING)
public class MeasurementWageAndValueSumCalculator extends MeasurementCalculator
{

  /**
   * the calculator properties
   */
  final static Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet
      .of(
          ECalculatorProperty.STANDARD,
          ECalculatorProperty.SYNC
      );

  /**
   * the ordering value
   */
  final static int ORDERING = 0;

  public MeasurementWageAndValueSumCalculator()
  {
    super(PROPERTIES, ORDERING);
  }

  /**
   * Mutates the passed measurement in place and returns nothing; with no matching positions every
   * overall field becomes zero at scale two, that is 0.00.
   */
  @Override public void calculateAndApply( @NonNull final Measurement measurement )
  {

    // All eight totals start at zero and stay unscaled during the loop.
    BigDecimal internalWageOverall = BigDecimal.ZERO;
    BigDecimal squadWageOverall = BigDecimal.ZERO;
    BigDecimal valueOverall = BigDecimal.ZERO;
    BigDecimal companyWageOverall = BigDecimal.ZERO;
    BigDecimal materialPurchasePriceOverall = BigDecimal.ZERO;
    BigDecimal materialSellingPriceOverall = BigDecimal.ZERO;
    BigDecimal externalServicePurchasePriceOverall = BigDecimal.ZERO;
    BigDecimal externalServiceSellingPriceOverall = BigDecimal.ZERO;

    // The list is used without a check, so a null position list would throw NullPointerException
    // at stream().
    final List<MeasurementPosition> measurementPositions = measurement.getMeasurementPositions();

    // Positions whose type is not in WAGE_AND_VALUE_TYPES add nothing to any total;
    // Iterables.contains accepts that constant as any Iterable.
    final Iterator<MeasurementPosition> positionIterator = measurementPositions
        .stream()
        .filter( item -> Iterables.contains( EPositionType.WAGE_AND_VALUE_TYPES, item.getPositionType() ) )
        .iterator();

    while ( positionIterator.hasNext() )
    {
      final MeasurementPosition measurementPosition = positionIterator.next();

      // Each aggregated getter is passed through MapperHelper.safeBigDecimal before adding, so the
      // sum uses its result rather than the raw getter value.
      final BigDecimal internalWageAggregated = MapperHelper.safeBigDecimal( measurementPosition.getInternalWageAggregated() );
      internalWageOverall = internalWageOverall.add( internalWageAggregated );

      final BigDecimal internalSquadWageAggregated = MapperHelper.safeBigDecimal( measurementPosition.getInternalSquadWageAggregated() );
      squadWageOverall = squadWageOverall.add( internalSquadWageAggregated );

      final BigDecimal priceAggregated = MapperHelper.safeBigDecimal( measurementPosition.getPriceAggregated() );
      valueOverall = valueOverall.add( priceAggregated );

      final BigDecimal materialPurchasePriceAgg = MapperHelper.safeBigDecimal( measurementPosition.getMaterialPurchasePriceIncludingDiscountAggregated() );
      materialPurchasePriceOverall = materialPurchasePriceOverall.add( materialPurchasePriceAgg );

      final BigDecimal materialSellingPriceAgg = MapperHelper.safeBigDecimal( measurementPosition.getMaterialSellingPriceAggregated() );
      materialSellingPriceOverall = materialSellingPriceOverall.add( materialSellingPriceAgg );

      final BigDecimal companyWageAggregated = MapperHelper.safeBigDecimal( measurementPosition.getCompanyWageAggregated() );
      companyWageOverall = companyWageOverall.add( companyWageAggregated );

      final BigDecimal externalServicePurchasePriceAggregated = MapperHelper
          .safeBigDecimal( measurementPosition.getExternalServicePurchasePriceAggregated() );
      externalServicePurchasePriceOverall = externalServicePurchasePriceOverall.add( externalServicePurchasePriceAggregated );

      final BigDecimal externalServiceSellingPriceAggregated = MapperHelper
          .safeBigDecimal( measurementPosition.getExternalServiceSellingPriceAggregated() );
      externalServiceSellingPriceOverall = externalServiceSellingPriceOverall.add( externalServiceSellingPriceAggregated );
    }

    // Rounding happens once, on the sums: two positions of 0.004 add to 0.008, which is written as
    // 0.01, whereas rounding each position first would give 0.00. Wage overall and internal wage
    // overall both receive the internal wage sum.
    measurement.setWageOverall( internalWageOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setInternalWageOverall( internalWageOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setSquadWageOverall( squadWageOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setCompanyWageOverall( companyWageOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setValueOverall( valueOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setMaterialPurchasePriceOverall( materialPurchasePriceOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setMaterialSellingPriceOverall( materialSellingPriceOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setExternalServicePurchasePriceOverall( externalServicePurchasePriceOverall.setScale( 2, RoundingMode.HALF_UP ) );
    measurement.setExternalServiceSellingPriceOverall( externalServiceSellingPriceOverall.setScale( 2, RoundingMode.HALF_UP ) );
  }
}

/*
 * Fills in a quotation position's aggregated amounts: each per-unit value and the ordered amount
 * are rounded to two decimals, multiplied, and rounded again. A missing amount or per-unit value
 * yields zero rather than null. The material purchase, squad wage and external purchase aggregates
 * are then summed, and the aggregated price divided by that sum is stored as the aggregated
 * percentage. It carries only the STANDARD property.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class StagePositionAmountCalculator extends StagePositionCalculator {

    // Ordering of this calculator. We want to process it as first.
    static final int ORDERING = -1;

    static final Iterable< ECalculatorProperty > PROPERTIES = ImmutableSet.of( ECalculatorProperty.STANDARD );

    public StagePositionAmountCalculator() {

        super( PROPERTIES, ORDERING );
    }

    /**
     * Calculates the aggregated amounts of a position; all values are rounded to two decimals (HALF_UP).
     */
    @Override
    void calculateAndApply( @NonNull final QuotationPosition position ) {

        // Inputs are rounded before multiplying, which can change the result: ordered amount 2.005
        // becomes 2.01 and a unit price of 1.115 becomes 1.12, giving 2.2512 and then 2.25,
        // whereas the unrounded product 2.235575 would round to 2.24.
        final BigDecimal orderedAmount = normalize( position.getOrderedAmount() );
        final BigDecimal pricePerUnit = normalize( position.getPricePerUnit() );
        final BigDecimal squadWagePerUnit = normalize( position.getSquadWagePerUnit() );
        final BigDecimal materialPurchasePricePerUnit = normalize( position.getMaterialWholesalePriceIncludingDiscountPerItem() );
        final BigDecimal externalServicePurchasePricePerUnit = normalize( position.getExternalServicePurchasePricePerUnit() );
        final BigDecimal materialSellingPricePerUnit = normalize( position.getMaterialSellingPricePerUnit() );
        final BigDecimal companyWagePerUnit = normalize( position.getCompanyWagePerItem() );
        final BigDecimal externalServiceSellingPricePerUnit = normalize( position.getExternalServiceSellingPricePerUnit() );

        // A null on either side gives zero, so every aggregated setter below receives a non-null
        // value with two decimals.
        final BigDecimal materialPurchasePriceAggregated =
                ( null != orderedAmount && null != materialPurchasePricePerUnit )
                        ? orderedAmount.multiply( materialPurchasePricePerUnit ).setScale( 2, RoundingMode.HALF_UP )
                        : BigDecimal.ZERO;

        final BigDecimal materialSellingPriceAggregated = ( null != orderedAmount && null != materialSellingPricePerUnit )
                ? orderedAmount.multiply( materialSellingPricePerUnit ).setScale( 2, RoundingMode.HALF_UP )
                : BigDecimal.ZERO;

        final BigDecimal squadWageAggregated = ( null != orderedAmount && null != squadWagePerUnit )
                ? squadWagePerUnit.multiply( orderedAmount ).setScale( 2, RoundingMode.HALF_UP )
                : BigDecimal.ZERO;

        final BigDecimal companyWageAggregated = ( null != orderedAmount && null != companyWagePerUnit )
                ? orderedAmount.multiply( companyWagePerUnit ).setScale( 2, RoundingMode.HALF_UP )
                : BigDecimal.ZERO;

        final BigDecimal externalServicePurchasePriceAggregated =
                ( null != orderedAmount && null != externalServicePurchasePricePerUnit )
                        ? orderedAmount.multiply( externalServicePurchasePricePerUnit )
                        .setScale( 2, RoundingMode.HALF_UP )
                        : BigDecimal.ZERO;

        final BigDecimal externalServiceSellingPriceAggregated =
                ( null != orderedAmount && null != externalServiceSellingPricePerUnit )
                        ? orderedAmount.multiply( externalServiceSellingPricePerUnit )
                        .setScale( 2, RoundingMode.HALF_UP )
                        : BigDecimal.ZERO;

        position.setMaterialWholesalePriceIncludingDiscountAggregated( materialPurchasePriceAggregated );
        position.setMaterialSellingPriceAggregated( materialSellingPriceAggregated );
        position.setSquadWageAggregated( squadWageAggregated );
        position.setCompanyWageAggregated( companyWageAggregated );
        position.setExternalServicePurchasePriceAggregated( externalServicePurchasePriceAggregated );
        position.setExternalServiceSellingPriceAggregated( externalServiceSellingPriceAggregated );

        // The aggregated price comes only from the position's price per unit, not from the
        // material, wage or external-service selling parts.
        final BigDecimal priceAggregated = ( null != orderedAmount && null != pricePerUnit )
                ? pricePerUnit.multiply( orderedAmount ).setScale( 2, RoundingMode.HALF_UP )
                : BigDecimal.ZERO;

        position.setPriceAggregated( priceAggregated );


        // The purchase total covers material purchase, squad wage and external-service purchase;
        // company wage and all selling aggregates are not part of it.
        final BigDecimal purchasePriceAggregated =
                MoreObjects.firstNonNull( materialPurchasePriceAggregated, BigDecimal.ZERO )
                        .add( MoreObjects.firstNonNull( squadWageAggregated, BigDecimal.ZERO ) )
                        .add( MoreObjects.firstNonNull( externalServicePurchasePriceAggregated, BigDecimal.ZERO ) )
                        .setScale( 2, RoundingMode.HALF_UP );

        // A zero purchase total would make divide throw ArithmeticException, so that case stores
        // zero instead.
        if ( 0 != purchasePriceAggregated.compareTo( BigDecimal.ZERO ) ) {

            // The result is a plain ratio with two decimals, not multiplied by 100: an aggregated
            // price of 150.00 over a purchase total of 120.00 stores 1.25, and 100.00 over 30.00
            // stores 3.33.
            final BigDecimal aggregatedPercentage = priceAggregated
                    .divide( purchasePriceAggregated, 2, RoundingMode.HALF_UP )
                    .setScale( 2, RoundingMode.HALF_UP );

            position.setAggregatedPercentage( aggregatedPercentage );

        }
        else {

            position.setAggregatedPercentage( BigDecimal.ZERO );
        }


    }

    /**
     * Null passes through unchanged, so the caller's null checks still decide when an aggregate
     * falls back to zero.
     */
    @Nullable
    private static BigDecimal normalize( @Nullable final BigDecimal value ) {

        if ( null != value ) {

            return value.setScale( 2, RoundingMode.HALF_UP );
        }

        return null;
    }

}

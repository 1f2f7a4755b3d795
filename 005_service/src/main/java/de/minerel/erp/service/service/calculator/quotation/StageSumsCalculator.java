/*
 * Totals the prices, wages, material costs and external service costs of one quotation stage and
 * writes them back onto the stage. Positions are first narrowed to wage and value types, dropping
 * jumbo children whose parent sits in the same stage. Only those whose alternative position type
 * says to calculate are then summed. From the sums it derives the weighted percentages, VAT and
 * gross amounts on both the discounted and the undiscounted price, and a discounted order value.
 * The stage's general discount percentage drives both the per-position discount and the order
 * value discount.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.collections4.IterableUtils;
import org.springframework.stereotype.Service;

@Service
public class StageSumsCalculator extends StageCalculator {

    static final int ORDERING = -1;

    static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(
        ECalculatorProperty.STANDARD
    );

    public StageSumsCalculator() {
        super(PROPERTIES, ORDERING);
    }

    @Override
    void calculateAndApply(@NonNull final Quotation stage) {

        // A missing flag counts as false, so fee positions then keep their undiscounted price.
        final boolean flagDiscountFeePositions = MoreObjects.firstNonNull(stage.getFlagDiscountFeePositions(), Boolean.FALSE);

        // A null position set is treated as empty, which leaves every sum at zero.
        final Set<QuotationPosition> quotationPositionsOriginal = MoreObjects.firstNonNull(stage.getQuotationPositions(), ImmutableSet.of());

        final Set<QuotationPosition> quotationPositions = quotationPositionsOriginal.stream()
            .filter(item -> IterableUtils.contains(EPositionType.WAGE_AND_VALUE_TYPES, item.getPositionType()))
            .filter(item -> {
                // The parent check runs against the unfiltered set, so a child is dropped even
                // when its parent is itself excluded by the type filter above.
                final boolean isJumboChild = IterableUtils.contains(EPositionType.JUMBO_CHILD, item.getPositionType());
                if (isJumboChild) {
                    final QuotationPosition supposedParent = item.getParent();
                    final boolean stageContainsParent = (supposedParent != null) && quotationPositionsOriginal.contains(supposedParent);
                    //
                    // Skip the position, if the parent is contained in this stage
                    //
                    return !stageContainsParent;
                }
                return true;
            })
            .collect(ImmutableSet.toImmutableSet());

        // Each running total is a plain sum of the matching aggregated value of the kept
        // positions, with nulls counted as zero.
        BigDecimal priceWithoutDiscountSum = BigDecimal.ZERO;
        BigDecimal squadWageSum = BigDecimal.ZERO;
        BigDecimal companyWageSum = BigDecimal.ZERO;
        BigDecimal materialPurchasePriceSum = BigDecimal.ZERO;
        BigDecimal materialSellingPriceSum = BigDecimal.ZERO;
        BigDecimal externalServicePurchasePriceSum = BigDecimal.ZERO;
        BigDecimal externalServiceSellingPriceSum = BigDecimal.ZERO;
        BigDecimal priceWithDiscountSum = BigDecimal.ZERO;

        final BigDecimal generalDiscount = MoreObjects.firstNonNull(stage.getGeneralDiscount(), BigDecimal.ZERO);
        // Turns the percentage into a multiplier rounded to four places. A discount of 10 gives 1
        // - 0.1000 = 0.9000, and a negative value such as -5 gives 1.0500, a surcharge.
        final BigDecimal calculationDiscountOrSurcharge = BigDecimal.ONE.subtract(generalDiscount.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));

        for (final QuotationPosition quotationPosition : quotationPositions) {

            final EAlternativePositionType alternativePositionType = quotationPosition.getAlternativePositionType();
            // A null alternative position type excludes the position from every sum, not only from
            // the discounted price.
            final boolean calculate = (null != alternativePositionType) && alternativePositionType.calculate();

            if (!calculate) {
                continue;
            }

            final Boolean isFeePosition = MoreObjects.firstNonNull(quotationPosition.getFlagFeePosition(), Boolean.FALSE);

            final boolean applyDiscount;
            // Ordinary positions are always discounted; fee positions only when the stage flag is
            // set.
            applyDiscount = !isFeePosition || flagDiscountFeePositions;

            final BigDecimal priceAggregated = MoreObjects.firstNonNull(quotationPosition.getPriceAggregated(), BigDecimal.ZERO);
            priceWithoutDiscountSum = priceWithoutDiscountSum.add(priceAggregated);

            // Each discounted price is rounded to cents before it is added, so the total is a sum
            // of rounded values. For example, 123.45 at factor 0.9000 gives 111.105, which is
            // stored as 111.11.
            final BigDecimal priceWithDiscount = applyDiscount
                ? priceAggregated.multiply(calculationDiscountOrSurcharge).setScale(2, RoundingMode.HALF_UP)
                : priceAggregated;
            priceWithDiscountSum = priceWithDiscountSum.add(priceWithDiscount);

            final BigDecimal squadWageAggregated = MoreObjects.firstNonNull(quotationPosition.getSquadWageAggregated(), BigDecimal.ZERO);
            squadWageSum = squadWageSum.add(squadWageAggregated);

            final BigDecimal companyWageAggregated = MoreObjects.firstNonNull(quotationPosition.getCompanyWageAggregated(), BigDecimal.ZERO);
            companyWageSum = companyWageSum.add(companyWageAggregated);

            // The material purchase total is fed from the wholesale price including discount.
            final BigDecimal materialWholesalePriceIncludingDiscountAggregated = MoreObjects
                .firstNonNull(quotationPosition.getMaterialWholesalePriceIncludingDiscountAggregated(), BigDecimal.ZERO);
            materialPurchasePriceSum = materialPurchasePriceSum.add(materialWholesalePriceIncludingDiscountAggregated);

            final BigDecimal materialSellingPriceAggregated = MoreObjects
                .firstNonNull(quotationPosition.getMaterialSellingPriceAggregated(), BigDecimal.ZERO);
            materialSellingPriceSum = materialSellingPriceSum.add(materialSellingPriceAggregated);

            final BigDecimal externalServicePurchasePriceAggregated = MoreObjects
                .firstNonNull(quotationPosition.getExternalServicePurchasePriceAggregated(), BigDecimal.ZERO);
            externalServicePurchasePriceSum = externalServicePurchasePriceSum.add(externalServicePurchasePriceAggregated);

            final BigDecimal externalServiceSellingPriceAggregated = MoreObjects
                .firstNonNull(quotationPosition.getExternalServiceSellingPriceAggregated(), BigDecimal.ZERO);
            externalServiceSellingPriceSum = externalServiceSellingPriceSum.add(externalServiceSellingPriceAggregated);
        }

        // A missing VAT rate is taken as zero, making both VAT amounts zero and each gross total
        // equal to its net total.
        final BigDecimal vat = MoreObjects.firstNonNull(stage.getVatPercent(), BigDecimal.ZERO);

        stage.setPriceWithoutDiscountSum(priceWithoutDiscountSum);
        stage.setPriceWithDiscountSum(priceWithDiscountSum);
        stage.setSquadWageSum(squadWageSum);
        stage.setCompanyWageSum(companyWageSum);
        stage.setMaterialPurchasePriceSum(materialPurchasePriceSum);
        stage.setMaterialSellingPriceSum(materialSellingPriceSum);
        stage.setExternalServicePurchasePriceSum(externalServicePurchasePriceSum);
        stage.setExternalServiceSellingPriceSum(externalServiceSellingPriceSum);

        // Each weighted average divides the second sum by the first; see percentage for the zero
        // case and the rounding.
        final BigDecimal wagePercentageWeightedAverage = percentage(squadWageSum, companyWageSum);
        final BigDecimal materialPercentageWeightedAverage = percentage(materialPurchasePriceSum, materialSellingPriceSum);
        final BigDecimal externalCostsPercentageWeightedAverage = percentage(externalServicePurchasePriceSum, externalServiceSellingPriceSum);

        stage.setWagePercentageWeightedAverage(wagePercentageWeightedAverage);
        stage.setMaterialPercentageWeightedAverage(materialPercentageWeightedAverage);
        stage.setExternalServicePercentageWeightedAverage(externalCostsPercentageWeightedAverage);

        // VAT is the rate applied to each net total, rounded to cents. A rate of 19 on 111.11
        // gives 21.1109, stored as 21.11, so the gross total becomes 132.22.
        final BigDecimal vatValueWithDiscountSum = vat
            .multiply(priceWithDiscountSum)
            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        final BigDecimal vatValueWithoutDiscountSum = vat
            .multiply(priceWithoutDiscountSum)
            .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);

        stage.setVatValueWithDiscountSum(vatValueWithDiscountSum);
        stage.setVatValueWithoutDiscountSum(vatValueWithoutDiscountSum);

        final BigDecimal priceGrossWithDiscountSum = priceWithDiscountSum.add(vatValueWithDiscountSum);
        final BigDecimal priceGrossWithoutDiscountSum = priceWithoutDiscountSum.add(vatValueWithoutDiscountSum);

        stage.setPriceGrossWithDiscountSum(priceGrossWithDiscountSum);
        stage.setPriceGrossWithoutDiscountSum(priceGrossWithoutDiscountSum);

        // Without an order value the discounted order value is set to null, so an earlier result
        // does not remain on the stage.
        final BigDecimal orderValue = stage.getOrderValue();
        if (null == orderValue) {
            stage.setOrderValueWithDiscount(null);
        } else {
            // Dividing by -100 and adding one yields the same four-place multiplier as
            // calculationDiscountOrSurcharge. An order value of 1000 with a discount of 10 becomes
            // 900.00.
            final BigDecimal orderValueWithDiscount = orderValue
                .multiply(BigDecimal.ONE.add(generalDiscount.divide(BigDecimal.valueOf(-100), 4, RoundingMode.HALF_UP)))
                .setScale(2, RoundingMode.HALF_UP);
            stage.setOrderValueWithDiscount(orderValueWithDiscount);
        }
    }

    /**
     * Returns right divided by left as a percentage, or zero when left is zero so no division by
     * zero occurs. The quotient is rounded to two places before scaling, so the result is a whole
     * percent: 250 over 200 gives 125.00, and 1 over 3 gives 33.00.
     */
    @Nonnull
    private static BigDecimal percentage(
        @NonNull
        final BigDecimal left,
        @NonNull
        final BigDecimal right
    ) {
        return (left.compareTo(BigDecimal.ZERO) != 0)
            ? right.divide(left, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)
            : BigDecimal.ZERO;
    }

    /**
     * Rounds to two places with HALF_UP and passes null through unchanged.
     */
    @Nullable
    private static BigDecimal normalize(
        @Nullable
        final BigDecimal value
    ) {
        if (null != value) {
            return value.setScale(2, RoundingMode.HALF_UP);
        }
        return null;
    }

}

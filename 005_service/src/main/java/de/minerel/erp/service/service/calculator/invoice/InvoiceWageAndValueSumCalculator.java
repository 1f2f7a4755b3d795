/*
 * Computes an invoice's net subtotals, addendum discounts, supplements, VAT, security retentions
 * and amount due, and writes them back together with overall wage, material and external-service
 * sums. calculateAndApply first walks the positions once, summing prices and grouping the
 * discountable measurement-position prices by addendum number. It then applies discounts,
 * supplements, VAT and retentions in a fixed order, each step building on the total before it. It
 * changes the given invoice and its discount and supplement entities in place. The cumulative
 * invoices are read only when the invoice is a final invoice.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static java.math.BigDecimal.ZERO;
import static java.math.RoundingMode.HALF_UP;

/**
 * This one gets ordering 0 and any other following, as it always should process before all others. This is a special type, which always should be standard though!!!
 */
@Component
@Order(InvoiceWageAndValueSumCalculator.ORDERING) // InvoiceWageAndValueSumCalculator HAS TO BE ORDERING ZERO
@Log4j2
public class InvoiceWageAndValueSumCalculator extends InvoiceCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
  static final int ORDERING = 0;

  public InvoiceWageAndValueSumCalculator() {
    super(PROPERTIES, ORDERING);
  }

  @Override
  public void calculateAndApply(@NonNull final Invoice invoice, @NonNull final Iterable<Invoice> cumulativeInvoices, final boolean optionIgnoreAddendum) {

    //
    // START Iterate over Addendums and Invoice-Positions and build and order Structure
    // ---
    BigDecimal subTotalWithoutDiscountValueNet = ZERO;
    // The zero here is overwritten later; the real value is set only after the discounts are
    // computed.
    BigDecimal subTotalWithDiscountValueNet = ZERO;
    BigDecimal totalValueNet = ZERO;

    // Holds the aggregated price of each non-fee measurement position, keyed by addendum number.
    // ArrayListMultimap keeps duplicate values, so two positions with the same price both count.
    final Multimap<Long, BigDecimal> discountableValuesNet = ArrayListMultimap.create();

    BigDecimal materialWholeSalePriceOverall = ZERO;
    BigDecimal materialSellingPriceOverall = ZERO;
    BigDecimal internalWageOverall = ZERO;
    BigDecimal squadWageOverall = ZERO;
    BigDecimal companyWageOverall = ZERO;
    BigDecimal externalServicePPOverall = ZERO;
    BigDecimal externalServiceSPOverall = ZERO;

    //
    // SUM all Prices before Discount
    // ---
    final Iterable<InvoicePosition> invoicePositions = MoreObjects.firstNonNull(invoice.getInvoicePositions(), ImmutableSet.of());
    // A null position list is treated as empty. Position types other than CUSTOM and
    // MEASUREMENT_POSITION add nothing to any sum.
    for (final InvoicePosition invoicePosition : invoicePositions) {
      final EInvoicePositionType invoicePositionType = invoicePosition.getInvoicePositionType();
      switch (invoicePositionType) {

        case CUSTOM: {
          // CUSTOM positions add to the subtotal and material sums only. They never enter
          // discountableValuesNet or the wage sums, so addendum discounts never reduce them.
          final BigDecimal priceAggregatedCP = invoicePosition.getPriceAggregated();
          subTotalWithoutDiscountValueNet = subTotalWithoutDiscountValueNet.add(priceAggregatedCP);

          final BigDecimal materialPurchasePriceAggCP = MoreObjects.firstNonNull(invoicePosition.getMaterialPurchasePriceAgg(), ZERO);
          materialWholeSalePriceOverall = materialWholeSalePriceOverall.add(materialPurchasePriceAggCP);

          final BigDecimal materialSellingPriceAggCP = MoreObjects.firstNonNull(invoicePosition.getMaterialSellingPriceAggregated(), ZERO);
          materialSellingPriceOverall = materialSellingPriceOverall.add(materialSellingPriceAggCP);

        }
        break;

        case MEASUREMENT_POSITION: {
          final MeasurementPosition measurementPosition = invoicePosition.getMeasurementPosition();
          // A measurement-type position without a linked measurement position is skipped entirely,
          // including for the subtotal.
          if (null != measurementPosition) {
            final BigDecimal priceAggregatedMP = measurementPosition.getPriceAggregated();
            subTotalWithoutDiscountValueNet = subTotalWithoutDiscountValueNet.add(priceAggregatedMP);

            final BigDecimal materialPurchasePriceAggMP =
                MoreObjects.firstNonNull(measurementPosition.getMaterialPurchasePriceIncludingDiscountAggregated(), ZERO);
            materialWholeSalePriceOverall = materialWholeSalePriceOverall.add(materialPurchasePriceAggMP);

            final BigDecimal materialSellingPriceAggMP = MoreObjects.firstNonNull(measurementPosition.getMaterialSellingPriceAggregated(), ZERO);
            materialSellingPriceOverall = materialSellingPriceOverall.add(materialSellingPriceAggMP);

            // When optionIgnoreAddendum is set, every position falls under key 0, so only the
            // discount for addendum 0 applies. A null addendum number also maps to 0.
            final Long addendumNumberMP = optionIgnoreAddendum ? 0L : MoreObjects.firstNonNull(measurementPosition.getAddendumNumber(), 0L);
            final Boolean flagFeePosition = MoreObjects.firstNonNull(measurementPosition.getFlagFeePosition(), false);

            // Fee positions still count toward the subtotal but are kept out of the discount base.
            if (!flagFeePosition) {
              discountableValuesNet.put(addendumNumberMP, priceAggregatedMP);
            }

            final BigDecimal internalWageAggregated = MoreObjects.firstNonNull(measurementPosition.getInternalWageAggregated(), ZERO);
            internalWageOverall = internalWageOverall.add(internalWageAggregated);

            final BigDecimal squadWageAggregated = MoreObjects.firstNonNull(measurementPosition.getInternalSquadWageAggregated(), ZERO);
            squadWageOverall = squadWageOverall.add(squadWageAggregated);

            final BigDecimal companyWageAggregated = MoreObjects.firstNonNull(measurementPosition.getCompanyWageAggregated(), ZERO);
            companyWageOverall = companyWageOverall.add(companyWageAggregated);

            final BigDecimal externalServicePurchasePriceAggregated =
                MoreObjects.firstNonNull(measurementPosition.getExternalServicePurchasePriceAggregated(), ZERO);
            externalServicePPOverall = externalServicePPOverall.add(externalServicePurchasePriceAggregated);

            final BigDecimal externalServiceSellingPriceAggregated =
                MoreObjects.firstNonNull(measurementPosition.getExternalServiceSellingPriceAggregated(), ZERO);
            externalServiceSPOverall = externalServiceSPOverall.add(externalServiceSellingPriceAggregated);

          }
        }
        break;

        default:
          break;
      }
    }

    //
    // Iterate Addendums and apply Discounts for each contained Position
    // ---
    final Set<InvoiceAddendumDiscount> invoiceAddendumDiscounts = MoreObjects.firstNonNull(invoice.getInvoiceAddendumDiscounts(), Sets.newHashSet());
    // Guava's uniqueIndex throws IllegalArgumentException if two discount entries share an
    // addendum number.
    final Map<Long, InvoiceAddendumDiscount> invoiceAddendumDiscountMap = Maps.uniqueIndex(invoiceAddendumDiscounts, InvoiceAddendumDiscount::getAddendumNumber);

    discountableValuesNet.asMap().forEach((addendumNumber, discountableValuesNetPA) -> {

      // The count of discountable positions in this addendum, stored on the discount entry.
      final int positionAmount = discountableValuesNetPA.size();

      final BigDecimal discountableValueNet = discountableValuesNetPA.stream().reduce(ZERO, BigDecimal::add);

      final InvoiceAddendumDiscount invoiceAddendumDiscount = invoiceAddendumDiscountMap.get(addendumNumber);
      if (null != invoiceAddendumDiscount) {
        // The discount is stored as a negative value so that later steps can simply add it. For
        // example, 5 percent of a discountable 1234.50 gives 6172.50 / 100 = 61.725, which rounds
        // HALF_UP to 61.73 and is stored as -61.73.
        final BigDecimal discount = invoiceAddendumDiscount.getPercent();

        // DISCOUNT := -ADD(DISCOUNTABLES) * (PERCENT_DISCOUNT / 100)
        final BigDecimal discountValue = discount.multiply(discountableValueNet).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP).setScale(2, HALF_UP).negate();

        invoiceAddendumDiscount.setDiscountableValueNet(discountableValueNet);
        invoiceAddendumDiscount.setValueNet(discountValue);
        invoiceAddendumDiscount.setPositionAmount(positionAmount);

      } else {
        // An addendum that has discountable positions but no discount entry is only logged, so its
        // positions stay undiscounted.
        log.warn("No AddendumDiscount on Invoice for Addendum: {}, existing: {}", addendumNumber, invoiceAddendumDiscounts);
      }
    });

    //
    // Sum Subtotal After-Discount
    // ---
    subTotalWithDiscountValueNet = subTotalWithoutDiscountValueNet;
    // Each valueNet is zero or negative once computed above, so adding it lowers the subtotal. For
    // example, 2000.00 plus -61.73 gives 1938.27.
    for (final InvoiceAddendumDiscount invoiceAddendumDiscount : invoiceAddendumDiscounts) {
      // This sums every discount on the invoice, including ones whose addendum had no positions in
      // this run. Those are reset to zero first, and a null valueNet throws
      // NullPointerException here.
      if (!discountableValuesNet.containsKey(invoiceAddendumDiscount.getAddendumNumber())) {
        invoiceAddendumDiscount.setDiscountableValueNet(ZERO);
        invoiceAddendumDiscount.setValueNet(ZERO);
        invoiceAddendumDiscount.setPositionAmount(0);
      }
      subTotalWithDiscountValueNet = subTotalWithDiscountValueNet.add(invoiceAddendumDiscount.getValueNet());
    }

    //
    // Calculate Supplements & Sum Total
    // ---
    final Set<InvoiceSupplement> invoiceSupplements = MoreObjects.firstNonNull(invoice.getInvoiceSupplements(), Sets.newHashSet());
    // Each supplement is a percentage of the discounted subtotal, not of the subtotal plus other
    // supplements. A null percent yields 0. For example, 3 percent of 1938.27 is 58.1481, which
    // rounds to 58.15.
    for (final InvoiceSupplement invoiceSupplement : invoiceSupplements) {
      final BigDecimal percent = MoreObjects.firstNonNull(invoiceSupplement.getPercent(), ZERO);

      // SUPPLEMENT := SUBTOTAL_VALUE_NET * (PERCENT / 100)
      final BigDecimal supplementValue = percent.multiply(subTotalWithDiscountValueNet).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);

      invoiceSupplement.setValue(supplementValue);
    }

    //
    // TOTAL VALUE_NET
    // ---
    // TOTAL_NET := SUBTOTAL_AFTER_DISCOUNT + ADD(SUPPLEMENTS)
    totalValueNet = subTotalWithDiscountValueNet;
    // This loop relies on the previous loop having set every supplement value. For example,
    // 1938.27 + 58.15 gives 1996.42.
    for (final InvoiceSupplement invoiceSupplement : invoiceSupplements) {
      totalValueNet = totalValueNet.add(invoiceSupplement.getValue());
    }

    // A null VAT percent means zero VAT. For example, 1996.42 * 19 / 100 = 379.3198, which rounds
    // to 379.32, so the gross total is 2375.74.
    final BigDecimal vatPercent = MoreObjects.firstNonNull(invoice.getVatPercent(), ZERO);
    // VAT := TOTAL_NET * (VAT_PERCENT / 100)
    final BigDecimal vatValue = totalValueNet.multiply(vatPercent).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);

    // TOTAL_GROSS := TOTAL_NET + VAT
    final BigDecimal totalValueGross = totalValueNet.add(vatValue);

    //
    // Security Retentions
    // ---
    final boolean flagSecurityRetention = MoreObjects.firstNonNull(invoice.getFlagSecurityRetention(), false);

    // WARRANTY_RETENTION_VALUE
    final BigDecimal warrantySecurityRetentionPercent = invoice.getWarrantySecurityRetentionPercent();
    // Retentions are taken from the net total, not the gross, and are negated so they reduce the
    // amount due. When the flag is off, the percent is never read and the value is 0.
    final BigDecimal warrantySecurityRetentionValue = flagSecurityRetention ?
        totalValueNet.multiply(warrantySecurityRetentionPercent).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP).negate() :
        ZERO;

    // FULFILLMENT_RETENTION_VALUE
    final BigDecimal fulfillmentSecurityRetentionPercent = invoice.getFulfillmentSecurityRetentionPercent();
    // Computed the same way as the warranty retention, on the same net total.
    final BigDecimal fulfillmentSecurityRetentionValue = flagSecurityRetention ?
        totalValueNet.multiply(fulfillmentSecurityRetentionPercent).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP).negate() :
        ZERO;

    // FULFILLMENT_RETENTION_CUMULATIVE_VALUE
    final EInvoiceType invoiceType = invoice.getInvoiceType();
    // Only final invoices sum the warranty and fulfillment retention values of the cumulative
    // invoices (nulls count as zero) and flip the sign. If those values came from this method they
    // are zero or negative: -100.00 and -50.00 give +150.00, which raises the amount due. Other
    // invoice types get 0.
    final BigDecimal fulfillmentSecurityRetentionCumulativeValue = EInvoiceType.FINAL_INVOICE == invoiceType ?
        Streams.stream(cumulativeInvoices)
               .map(item -> {
                 final BigDecimal otherWarrantySecurityRetentionValue = MoreObjects.firstNonNull(item.getWarrantySecurityRetentionValue(), ZERO);
                 final BigDecimal otherFulfillmentSecurityRetentionValue = MoreObjects.firstNonNull(item.getFulfillmentSecurityRetentionValue(), ZERO);
                 return otherWarrantySecurityRetentionValue.add(otherFulfillmentSecurityRetentionValue);
               })
               .reduce(ZERO, BigDecimal::add)
               .negate() :
        ZERO;

    //
    // TOTAL DUE
    // ---
    // TOTAL_DUE := TOTAL_GROSS + WARRANTY_RETENTION + FULFILLMENT_RETENTION + CUMULATIVE_RETENTIONS (retention values are negative)
    final BigDecimal invoiceDueValueGross = totalValueGross
        .add(warrantySecurityRetentionValue)
        .add(fulfillmentSecurityRetentionValue)
        .add(fulfillmentSecurityRetentionCumulativeValue);

    //
    // CALCULATION DONE -> APPLY VALUES TO THE INVOICE FINALLY
    // ---
    invoice.setSubtotalWithoutDiscountValueNet(subTotalWithoutDiscountValueNet);
    invoice.setSubtotalWithDiscountValueNet(subTotalWithDiscountValueNet);

    // The positive total discount is the difference between the two subtotals, e.g. 2000.00 -
    // 1938.27 = 61.73. It covers every discount entry on the invoice.
    final BigDecimal totalDiscountValueNet = subTotalWithoutDiscountValueNet.subtract(subTotalWithDiscountValueNet);
    invoice.setTotalDiscountValueNet(totalDiscountValueNet);

    invoice.setTotalValueNet(totalValueNet);
    invoice.setTotalValueGross(totalValueGross);
    invoice.setVatValue(vatValue);
    invoice.setWarrantySecurityRetentionValue(warrantySecurityRetentionValue);
    invoice.setFulfillmentSecurityRetentionValue(fulfillmentSecurityRetentionValue);
    invoice.setFulfillmentSecurityRetentionCumulativeValue(fulfillmentSecurityRetentionCumulativeValue);
    invoice.setInvoiceDueValueGross(invoiceDueValueGross);

    //
    // Overall aggregated Prices
    // ---
    invoice.setInternalWageOverall(internalWageOverall.setScale(2, HALF_UP));
    invoice.setSquadWageOverall(squadWageOverall.setScale(2, HALF_UP));
    invoice.setCompanyWageOverall(companyWageOverall.setScale(2, HALF_UP));
    invoice.setMaterialPurchasePriceOverall(materialWholeSalePriceOverall.setScale(2, HALF_UP));
    invoice.setMaterialSellingPriceOverall(materialSellingPriceOverall.setScale(2, HALF_UP));
    invoice.setExternalServicePurchasePriceOverall(externalServicePPOverall.setScale(2, HALF_UP));
    invoice.setExternalServiceSellingPriceOverall(externalServiceSPOverall.setScale(2, HALF_UP));
  }
}

package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class InvoiceHelper {

  /**
   * Returns the cost unit for the provided {@link Invoice} for Diamant.
   *
   * @param er2InvoiceInputBucket
   *          the input data
   * @return deduced cost unit for Diamant
   * @see #costUnitER2Invoice(Invoice)
   * @see #costUnitEnaio(Invoice, String)
   * @see #costUnitPrint(Invoice)
   */
  @Nonnull
  public static String costUnitDiamant(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
    final String stageOrEntityNumberPrefix = er2InvoiceInputBucket.getStageOrEntityNumberPrefix();
    final Invoice invoice = er2InvoiceInputBucket.getInvoice();
    final Quotation quotation = invoice.getQuotation();

    final String costUnit;
    // Only V2 quotations use the Q number with the prefix stripped; every other origin uses the
    // quotation number unchanged.
    if (quotation.getOrigin() == EStageOrigin.QUANTE_V2) {
      costUnit = StringUtils.removeStart(quotation.getQNumber(), stageOrEntityNumberPrefix);
    } else {
      costUnit = quotation.getQuotationNumber();
    }

    // Slashes are removed in every case, e.g. quotation number "12/345" gives "12345".
    return StringUtils.remove(costUnit, "/");
  }

  /**
   * Returns the cost unit for the provided {@link Invoice} for ER2.
   *
   * @param er2InvoiceInputBucket
   *          the input data
   * @return deduced cost unit for ER2
   * @see #costUnitDiamant(ER2InvoiceInputBucket)
   * @see #costUnitEnaio(Invoice, String)
   * @see #costUnitPrint(Invoice)
   */
  @Nonnull
  public static String costUnitER2Invoice(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
    final String stageOrEntityNumberPrefix = er2InvoiceInputBucket.getStageOrEntityNumberPrefix();
    final Invoice invoice = er2InvoiceInputBucket.getInvoice();
    final Quotation quotation = invoice.getQuotation();

    final String costUnit;
    // Same derivation as costUnitDiamant; the two targets currently receive identical cost units.
    if (quotation.getOrigin() == EStageOrigin.QUANTE_V2) {
      costUnit = StringUtils.removeStart(quotation.getQNumber(), stageOrEntityNumberPrefix);
    } else {
      costUnit = quotation.getQuotationNumber();
    }

    return StringUtils.remove(costUnit, "/");
  }

  /**
   * Returns the cost unit for the provided {@link Invoice} for ER2.
   *
   * @param invoice
   *          the underlying invoice
   * @return deduced cost unit for ER2
   * @see #costUnitDiamant(ER2InvoiceInputBucket)
   * @see #costUnitEnaio(Invoice, String)
   * @see #costUnitPrint(Invoice)
   */
  @Deprecated(forRemoval = true)
  @Nonnull
  public static String costUnitER2Invoice(@NonNull final Invoice invoice) {
    final Quotation quotation = invoice.getQuotation();

    final String costUnit;
    if (quotation.getOrigin() == EStageOrigin.QUANTE_V2) {
      // Drops exactly one leading character instead of the configured prefix, so it only matches
      // the other overloads for a one-character prefix.
      costUnit = StringUtils.substring(quotation.getQNumber(), 1);
    } else {
      costUnit = quotation.getQuotationNumber();
    }

    return StringUtils.remove(costUnit, "/");
  }

  /**
   * Returns the cost unit for the provided {@link Invoice} for ENAIO.
   *
   * @param invoice
   *          the underlying invoice
   * @param stageOrEntityNumberPrefix
   *          the prefix used by the stage
   * @return deduced cost unit for ENAIO
   * @see #costUnitDiamant(ER2InvoiceInputBucket)
   * @see #costUnitER2Invoice(Invoice)
   * @see #costUnitPrint(Invoice)
   */
  @Nonnull
  public static String costUnitEnaio(@NonNull final Invoice invoice,
                                     @NonNull final String stageOrEntityNumberPrefix) {
    final Quotation quotation = invoice.getQuotation();
    final EStageOrigin origin = quotation.getOrigin();
    final EInvoiceType invoiceType = invoice.getInvoiceType();

    final String costUnit;
    // Credit vouchers take the order description, checked before origin, so this applies to V1
    // quotations too.
    if (invoiceType == EInvoiceType.CREDIT_VOUCHER) {
      costUnit = invoice.getOrderDescription();
    } else if (origin == EStageOrigin.QUANTE_V1) {
      costUnit = StringUtils.trimToEmpty(quotation.getQuotationNumber());
    } else {
      // Any non-V1 origin strips the given prefix from the Q number, only when it leads.
      costUnit = StringUtils.removeStart(quotation.getQNumber(), stageOrEntityNumberPrefix);
    }

    return StringUtils.remove(costUnit, "/");
  }

  /**
   * Returns the cost unit for the provided {@link Invoice} for PRINT.
   *
   * @param invoice
   *          the underlying invoice
   * @return deduced cost unit for PRINT
   * @see #costUnitDiamant(ER2InvoiceInputBucket)
   * @see #costUnitER2Invoice(Invoice)
   * @see #costUnitEnaio(Invoice, String)
   */
  @Nonnull
  public static String costUnitPrint(@NonNull final Invoice invoice) {
    final Quotation quotation = invoice.getQuotation();
    final EStageOrigin origin = quotation.getOrigin();

    // Unlike the other cost units, print keeps slashes and the prefix, only trimming whitespace.
    if (origin == EStageOrigin.QUANTE_V1) {
      return StringUtils.trimToEmpty(quotation.getQuotationNumber());
    } else {
      return StringUtils.trimToEmpty(quotation.getQNumber());
    }
  }

  /**
   * Returns an {@link Iterable} of {@link Measurement} for the given {@link Iterable} of {@link InvoiceMeasurement}s.
   *
   * @param invoiceMeasurements
   *          source data
   * @return iterable of {@link Measurement} (filtering {@code null} automatically)
   */
  @Nonnull
  public static Iterable<Measurement> measurements(@NonNull final Iterable<InvoiceMeasurement> invoiceMeasurements) {
    // Collected into a set, so a measurement linked twice is returned once.
    return Streams
        .stream(invoiceMeasurements)
        .map(InvoiceMeasurement::getMeasurement)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());
  }

  @Nonnull
  public static LocalDate accountingDate(@NonNull final Invoice invoice) {
    final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
    // A null state counts as UNKNOWN, so only an explicit CANCELLED state switches to the
    // cancellation date.
    if (EInvoiceState.CANCELLED == invoiceState) {
      return invoice.getCancellationDate();
    }

    return invoice.getInvoiceDate();
  }

  @Nonnull
  public static LocalDate postingDate(@NonNull final Invoice invoice) {
    final EInvoiceState invoiceState = MoreObjects.firstNonNull(invoice.getInvoiceState(), EInvoiceState.UNKNOWN);
    // Cancelled invoices post in their cancellation period instead of the posting date.
    if (EInvoiceState.CANCELLED == invoiceState) {
      return invoice.getCancellationPeriod();
    }

    return invoice.getPostingDate();
  }

  @Nonnull
  public static Optional<LocalDate> cashDiscountDate1(@NonNull final Invoice invoice) {
    return cashDiscountDate(invoice.getInvoiceDate(), invoice.getFinanceCashDiscountTime1());
  }

  @Nonnull
  public static Optional<LocalDate> cashDiscountDate2(@NonNull final Invoice invoice) {
    return cashDiscountDate(invoice.getInvoiceDate(), invoice.getFinanceCashDiscountTime2());
  }

  @Nonnull
  public static Optional<LocalDate> cashDiscountDate(@NonNull final LocalDate invoiceDate,
                                                     @Nullable final Integer financeCashDiscountTime) {
    // A null or zero day count means no cash discount; negative values still shift the date
    // backwards.
    final int safeFinanceCashDiscountTime = MoreObjects.firstNonNull(financeCashDiscountTime, 0);
    if (0 != safeFinanceCashDiscountTime) {
      // Days are calendar days, e.g. invoice date 2024-01-30 plus 14 gives 2024-02-13.
      return Optional.of(invoiceDate.plusDays(safeFinanceCashDiscountTime));
    }

    return Optional.empty();
  }

}

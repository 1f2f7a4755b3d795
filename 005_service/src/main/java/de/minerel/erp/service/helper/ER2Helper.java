/*
 * Builds text values for an export from stage and invoice input buckets: a stage cost unit, a
 * label naming the invoice type and its measurements, and the byte content of comma-separated
 * rows. value calls measurementNumbers, which resolves the invoice's measurements through
 * InvoiceHelper.measurements, so both label parts come from the same invoice.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.quotation.ER2InvoiceInputBucket;
import de.minerel.erp.service.model.internal.quotation.ER2StageInputBucket;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.EStageOrigin;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class ER2Helper {

  /**
   * Derives the cost unit from the given {@link ER2StageInputBucket} and returns it as a {@link String}.
   *
   * @param er2StageInputBucket
   *          the input data
   * @return the resulting cost unit
   */
  @Nonnull
  public static String costUnit(final @NonNull ER2StageInputBucket er2StageInputBucket) {
    final String stageOrEntityNumberPrefix = er2StageInputBucket.getStageOrEntityNumberPrefix();
    final Quotation stage = er2StageInputBucket.getStage();

    // Example with prefix "Q" and a base cost unit "Q12/34": a QUANTE_V1 stage yields "1234", any
    // other origin yields "12/34". The prefix is only stripped when the string starts with it.
    final String costUnit = StageHelper.costUnit(stage);
    final EStageOrigin origin = stage.getOrigin();
    if (origin == EStageOrigin.QUANTE_V1) {
      // V1 cost units additionally lose the "/" separator before the prefix is stripped
      return StringUtils.removeStart(StringUtils.remove(costUnit, "/"), stageOrEntityNumberPrefix);
    } else {
      return StringUtils.removeStart(costUnit, stageOrEntityNumberPrefix);
    }
  }

  /**
   * Null cells and rows become empty text instead of "null", so [["a", null, "b"], ["c"]] joins to
   * "a,,b\nc" with no trailing newline. Cell values are joined as they are.
   */
  private static final Joiner COL_JOINER = Joiner.on(",").useForNull("");
  private static final Joiner ROW_JOINER = Joiner.on("\n").useForNull("");

  public static byte[] asBytes(@NonNull final Iterable<Iterable<String>> rows) {
    final Iterable<String> rowsAsString = Streams
        .stream(rows)
        .map(COL_JOINER::join)
        .collect(ImmutableList.toImmutableList());
    final String allRowsAsString = ROW_JOINER.join(rowsAsString);

    // Characters outside ISO-8859-1 cannot be encoded and are replaced by '?' in the resulting
    // bytes.
    return allRowsAsString.getBytes(StandardCharsets.ISO_8859_1);
  }

  @Nonnull
  public static String measurementNumbers(@NonNull final ER2InvoiceInputBucket er2InvoiceInputBucket) {
    final Invoice invoice = er2InvoiceInputBucket.getInvoice();
    // An invoice with no measurement collection is treated like one with an empty collection and
    // gives "".
    final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(),
                                                                                      ImmutableSet.of());
    final Iterable<Measurement> measurements = InvoiceHelper.measurements(invoiceMeasurements);
    // The set drops duplicate numbers and keeps first-seen order, so "M1", "M2", "M1" joins to
    // "M1; M2".
    final ImmutableSet<String> measurementNumbers = Streams
        .stream(measurements)
        .map(Measurement::getMeasurementNumber)
        .filter(Objects::nonNull)
        .collect(ImmutableSet.toImmutableSet());

    return Joiner.on("; ").join(measurementNumbers);
  }

  @Nonnull
  public static String value(@NonNull final ER2InvoiceInputBucket bucket) {
    final Invoice invoice = bucket.getInvoice();
    final EInvoiceType invoiceType = invoice.getInvoiceType();

    final String invoiceTypeString = switch(invoiceType) {
      case FINAL_INVOICE -> "SR";
      case PARTIAL_FINAL_INVOICE -> "TSR";
      case PARTIAL_INVOICE -> "TR";
      case INVOICE -> "R";
      default -> "";
    };

    // Only the two partial invoice types carry a running number; every other type gets no numeric
    // part.
    final Integer partialNumber = switch(invoiceType) {
      case PARTIAL_FINAL_INVOICE -> invoice.getInternalPartialFinalNumber();
      case PARTIAL_INVOICE -> invoice.getInternalPartialNumber();
      default -> null;
    };

    final String measurementNumbers = measurementNumbers(bucket);

    // A PARTIAL_INVOICE with partial number 3 gives "3.TR"; an INVOICE gives just "R"; an unmapped
    // type with no number gives "".
    final String partialNumberString = (null != partialNumber)
        ? partialNumber + "." + invoiceTypeString
        : invoiceTypeString;

    // Both parts must be present: "3.TR" with measurements "M1; M2" gives "3.TR - M1; M2", but a
    // missing type code or an empty measurement list gives "".
    if(StringUtils.isNotBlank(partialNumberString) && StringUtils.isNotBlank(measurementNumbers)) {
      return String.format("%s - %s", partialNumberString, measurementNumbers);
    } else {
      return "";
    }
  }

}

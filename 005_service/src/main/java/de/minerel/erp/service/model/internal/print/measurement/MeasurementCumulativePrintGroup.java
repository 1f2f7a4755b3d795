/*
 * Immutable group within a cumulative measurement printout, holding a string key, a BigDecimal
 * product and the rows that belong to the group. The constructor is private, so the static of
 * factory is the only way to create one.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.math.BigDecimal;

import lombok.NonNull;

public class MeasurementCumulativePrintGroup {

  @NonNull
  private final String                             key;
  @NonNull
  private final BigDecimal                         product;
  @NonNull
  private final Iterable<MeasurementCumulativePrintRow> rows;

  @NonNull
  public String getKey() {
    return this.key;
  }

  @NonNull
  public BigDecimal getProduct() {
    return this.product;
  }

  @NonNull
  public Iterable<MeasurementCumulativePrintRow> getRows() {
    return this.rows;
  }

  private MeasurementCumulativePrintGroup(
      @NonNull final String key,
      @NonNull final BigDecimal product,
      @NonNull final Iterable<MeasurementCumulativePrintRow> rows) {
    this.key = key;
    this.product = product;
    this.rows = rows;
  }

  public static MeasurementCumulativePrintGroup of(
      @NonNull final String key,
      @NonNull final BigDecimal product,
      @NonNull final Iterable<MeasurementCumulativePrintRow> rows) {
    return new MeasurementCumulativePrintGroup(key, product, rows);
  }
}

/*
 * Mutable line item of a cumulative measurement printout, holding a running index, measurement and
 * position numbers, amount, three factors and product as BigDecimal, and unit, remarks and short
 * text. A row can be built complete through the static of factory, which delegates to the private
 * constructor. It can also be created empty through the public no-argument constructor and filled
 * by setters. Rows are collected into a MeasurementCumulativePrintGroup.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.NonNull;

public class MeasurementCumulativePrintRow {

  /**
   * Primitive int, so an instance made with the no-argument constructor starts at 0 rather than
   * null.
   */
  private int        index;
  @NonNull
  private String     measurementNumber;
  @NonNull
  private String     surrogatePositionNumber;
  @NonNull
  private String     surrogatePositionNumberReduced;
  /**
   * Amount, the three factors and product are all optional, so any of them may be null and code
   * reading them must check before doing arithmetic.
   */
  @Nullable
  private BigDecimal amount;
  @Nullable
  private BigDecimal factor1;
  @Nullable
  private BigDecimal factor2;
  @Nullable
  private BigDecimal factor3;
  @Nullable
  private BigDecimal product;
  @NonNull
  private String     unit;
  @NonNull
  private String     remarks;
  @NonNull
  private String     shortText;

  public int getIndex() {
    return this.index;
  }

  @NonNull
  public String getMeasurementNumber() {
    return this.measurementNumber;
  }

  @NonNull
  public String getSurrogatePositionNumber() {
    return this.surrogatePositionNumber;
  }

  @NonNull
  public String getSurrogatePositionNumberReduced() {
    return this.surrogatePositionNumberReduced;
  }

  @Nullable
  public BigDecimal getAmount() {
    return this.amount;
  }

  @Nullable
  public BigDecimal getFactor1() {
    return this.factor1;
  }

  @Nullable
  public BigDecimal getFactor2() {
    return this.factor2;
  }

  @Nullable
  public BigDecimal getFactor3() {
    return this.factor3;
  }

  @Nullable
  public BigDecimal getProduct() {
    return this.product;
  }

  @NonNull
  public String getUnit() {
    return this.unit;
  }

  @NonNull
  public String getRemarks() {
    return this.remarks;
  }

  @NonNull
  public String getShortText() {
    return this.shortText;
  }

  /**
   * No range check: negative or repeated index values are stored as given.
   */
  public void setIndex(final int index) {
    this.index = index;
  }

  public void setMeasurementNumber(@NonNull final String measurementNumber) {
    this.measurementNumber = measurementNumber;
  }

  public void setSurrogatePositionNumber(@NonNull final String surrogatePositionNumber) {
    this.surrogatePositionNumber = surrogatePositionNumber;
  }

  public void setSurrogatePositionNumberReduced(@NonNull final String surrogatePositionNumberReduced) {
    this.surrogatePositionNumberReduced = surrogatePositionNumberReduced;
  }

  public void setAmount(@Nullable final BigDecimal amount) {
    this.amount = amount;
  }

  public void setFactor1(@Nullable final BigDecimal factor1) {
    this.factor1 = factor1;
  }

  public void setFactor2(@Nullable final BigDecimal factor2) {
    this.factor2 = factor2;
  }

  public void setFactor3(@Nullable final BigDecimal factor3) {
    this.factor3 = factor3;
  }

  public void setProduct(@Nullable final BigDecimal product) {
    this.product = product;
  }

  public void setUnit(@NonNull final String unit) {
    this.unit = unit;
  }

  public void setRemarks(@NonNull final String remarks) {
    this.remarks = remarks;
  }

  public void setShortText(@NonNull final String shortText) {
    this.shortText = shortText;
  }

  private MeasurementCumulativePrintRow(
      final int index,
      @NonNull final String measurementNumber,
      @NonNull final String surrogatePositionNumber,
      @NonNull final String surrogatePositionNumberReduced,
      @Nullable final BigDecimal amount,
      @Nullable final BigDecimal factor1,
      @Nullable final BigDecimal factor2,
      @Nullable final BigDecimal factor3,
      @Nullable final BigDecimal product,
      @NonNull final String unit,
      @NonNull final String remarks,
      @NonNull final String shortText) {
    this.index = index;
    this.measurementNumber = measurementNumber;
    this.surrogatePositionNumber = surrogatePositionNumber;
    this.surrogatePositionNumberReduced = surrogatePositionNumberReduced;
    this.amount = amount;
    this.factor1 = factor1;
    this.factor2 = factor2;
    this.factor3 = factor3;
    this.product = product;
    this.unit = unit;
    this.remarks = remarks;
    this.shortText = shortText;
  }

  /**
   * Passes its arguments on unchanged and in the same order. Because amount, factor1, factor2,
   * factor3 and product are all BigDecimal, swapping two of them still compiles, so callers must
   * keep the order.
   */
  public static MeasurementCumulativePrintRow of(
      final int index,
      @NonNull final String measurementNumber,
      @NonNull final String surrogatePositionNumber,
      @NonNull final String surrogatePositionNumberReduced,
      @Nullable final BigDecimal amount,
      @Nullable final BigDecimal factor1,
      @Nullable final BigDecimal factor2,
      @Nullable final BigDecimal factor3,
      @Nullable final BigDecimal product,
      @NonNull final String unit,
      @NonNull final String remarks,
      @NonNull final String shortText) {
    return new MeasurementCumulativePrintRow(
        index,
        measurementNumber,
        surrogatePositionNumber,
        surrogatePositionNumberReduced,
        amount,
        factor1,
        factor2,
        factor3,
        product,
        unit,
        remarks,
        shortText);
  }

  public MeasurementCumulativePrintRow() {
  }

}

/*
 * Plain mutable bean for one position on a preliminary standard measurement print, holding
 * position numbers, product, unit, short text, a price per unit and an aggregated price. It has
 * only the implicit constructor, so every field starts null and must be filled through its setter.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import java.math.BigDecimal;

public class MeasurementPositionPrintPreliminaryStandard
{
  private String     surrogatePositionNumber;
  private String     surrogatePositionNumberReduced;
  private BigDecimal product;
  private String     unit;
  private String     shortText;
  /**
   * Stored independently of priceAggregated and product; no method here derives one value from the
   * others, so whoever fills the bean must keep them consistent.
   */
  private BigDecimal pricePerUnit;
  private BigDecimal priceAggregated;

  public String getSurrogatePositionNumber()
  {
    return this.surrogatePositionNumber;
  }

  public String getSurrogatePositionNumberReduced()
  {
    return this.surrogatePositionNumberReduced;
  }

  public BigDecimal getProduct()
  {
    return this.product;
  }

  public String getUnit()
  {
    return this.unit;
  }

  public String getShortText()
  {
    return this.shortText;
  }

  public BigDecimal getPricePerUnit()
  {
    return this.pricePerUnit;
  }

  public BigDecimal getPriceAggregated()
  {
    return this.priceAggregated;
  }

  public void setSurrogatePositionNumber(final String surrogatePositionNumber)
  {
    this.surrogatePositionNumber = surrogatePositionNumber;
  }

  public void setSurrogatePositionNumberReduced(final String surrogatePositionNumberReduced)
  {
    this.surrogatePositionNumberReduced = surrogatePositionNumberReduced;
  }

  public void setProduct(final BigDecimal product)
  {
    this.product = product;
  }

  public void setUnit(final String unit)
  {
    this.unit = unit;
  }

  public void setShortText(final String shortText)
  {
    this.shortText = shortText;
  }

  public void setPricePerUnit(final BigDecimal pricePerUnit)
  {
    this.pricePerUnit = pricePerUnit;
  }

  public void setPriceAggregated(final BigDecimal priceAggregated)
  {
    this.priceAggregated = priceAggregated;
  }
}

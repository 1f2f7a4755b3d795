/*
 * Mutable print record for one invoice addendum's discount: its number, percentage, discountable
 * and total net values, and a position count, created through the static factory, with
 * Lombok-generated accessors, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.internal.print.invoice;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class InvoiceAddendumDiscountMetaData {

  @NonNull
  private Long       addendumNumber;

  @NonNull
  private BigDecimal percent;

  @NonNull
  private BigDecimal discountableValueNet;

  @NonNull
  private BigDecimal valueNet;

  /**
   * Primitive int, so it has no null check and accepts any value, including zero or negatives.
   */
  private int        positionAmount;

  public static InvoiceAddendumDiscountMetaData of(
      @NonNull final Long addendumNumber,
      @NonNull final BigDecimal percent,
      @NonNull final BigDecimal discountableValueNet,
      @NonNull final BigDecimal valueNet,
      final int positionAmount) {
    return new InvoiceAddendumDiscountMetaData(addendumNumber,
                                               percent,
                                               discountableValueNet,
                                               valueNet,
                                               positionAmount);
  }
}

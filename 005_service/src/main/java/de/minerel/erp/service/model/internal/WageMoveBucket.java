/*
 * Immutable pair of a source and a target quotation stage, built through the static factory.
 * @Value supplies private final fields, getters, equals, hashCode and toString, and @NonFinal
 * leaves the class itself non-final.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.log4j.Log4j2;

@Value
@NonFinal
@Log4j2
public class WageMoveBucket {

  /**
   * Both stages are required, and Lombok's checks reject a null argument with
   * NullPointerException.
   */
  @NonNull
  Quotation sourceStage;
  @NonNull
  Quotation targetStage;

  private WageMoveBucket(@NonNull final Quotation sourceStage, @NonNull final Quotation targetStage) {

    this.sourceStage = sourceStage;
    this.targetStage = targetStage;
  }

  /**
   * Use factory
   */
  public static WageMoveBucket of(@NonNull final Quotation sourceStage, @NonNull final Quotation targetStage) {

    return new WageMoveBucket(
      sourceStage,
      targetStage
    );
  }
}

/*
 * Holds the outcome of versioning a quotation stage: the starting stage, the versioned stage and a
 * map from quotation positions to quotation positions. The constructor is private, so the static
 * factory is the only way to build one, and Lombok's null checks reject any null argument with
 * NullPointerException.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

@Getter
@Log4j2
public class StageVersionResult {

  @NonNull
  private final Quotation stageOriginal;
  @NonNull
  private final Quotation stageVersioned;
  @NonNull
  private final Map<QuotationPosition, QuotationPosition> positionMap;

  private StageVersionResult(@NonNull final Quotation stageOriginal,
                             @NonNull final Quotation stageVersioned,
                             @NonNull final Map<QuotationPosition, QuotationPosition> positionMap) {

    this.stageOriginal = stageOriginal;
    this.stageVersioned = stageVersioned;
    // The map is kept by reference rather than copied, so changes the caller later makes to it
    // show through the getter.
    this.positionMap = positionMap;
  }

  /**
   * Use Factory
   */
  public static StageVersionResult of(@NonNull final Quotation stageOriginal,
                                      @NonNull final Quotation stageVersioned,
                                      @NonNull final Map<QuotationPosition, QuotationPosition> positionMap) {

    return new StageVersionResult(
      stageOriginal,
      stageVersioned,
      positionMap
    );
  }
}

/*
 * Fixes the stage pre-change validator's target to StageUpdateBucket, so subclasses check stage
 * update requests.
 */
package de.minerel.erp.service.service.validator.quotation;

import de.minerel.erp.service.model.internal.quotation.StageUpdateBucket;

public abstract class QStageBeforeUpdateValidator extends QStageBeforeChangeValidator<StageUpdateBucket> {

  protected QStageBeforeUpdateValidator() {
  }

}

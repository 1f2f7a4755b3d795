package de.minerel.erp.service.service.validator.base;

import de.minerel.erp.service.model.internal.UpdateBucket;
import de.minerel.erp.service.service.validator.BeforeChangeValidator;

/**
 * base validator class, should help identify
 * applying rules which are required for all
 * update operations
 */
public abstract class BaseValidator extends BeforeChangeValidator<UpdateBucket>
{
}

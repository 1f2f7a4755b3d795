package de.minerel.erp.service.service.validator.invoice;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;

import lombok.NonNull;

/**
 * en: validate update requests before actually applying the change <br/>
 * de: Änderungen vor dem Anwenden auf entsprechendem Objekt validieren
 */
public abstract class InvoiceBeforeStateChangeValidator extends InvoiceBeforeChangeValidator<InvoiceValidationBucket>
{
	/**
	 * Base for validators that look at the target invoice state in the bucket.
	 */
	protected InvoiceBeforeStateChangeValidator(final @NonNull Iterable<EInvoiceValidatorProperty> validatorProperties)
	{
		super(validatorProperties);
	}
}

/*
 * Reports each measurement whose state is outside the set accepted for non-B2B invoicing, whatever
 * the invoice's target state. The rule runs only in PDF validation. Each failing measurement
 * produces its own error naming the measurement number and the German state text from
 * MessageService.
 */
package de.minerel.erp.service.service.validator.invoice;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.service.service.MessageService;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * a measurement is only accountable for invoice
 * if its state is available for non B2B invoices
 */
@Service
public class InvoiceMeasurementAccountableValidator extends InvoiceBeforeUpdateValidator
{
	private final MessageService messageService;

	/**
	 * Spring DI
	 *
	 * @param messageService for info text
	 */
	@Autowired
	public InvoiceMeasurementAccountableValidator(final MessageService messageService)
	{
		// Only PDF is listed, so UPDATE validation runs skip this rule.
		super(ImmutableSet.of(EInvoiceValidatorProperty.PDF));
		this.messageService = messageService;
	}

	@Override
	public Iterable<ValidationResult> validate(final @NonNull InvoiceValidationBucket validationBucket)
	{
		final ImmutableList.Builder<ValidationResult> validationResultBuilder = ImmutableList.builder();
		final Iterable<Measurement> measurements = validationBucket.getMeasurements();

		// The measurements, each measurement state and its enum are dereferenced without checks,
		// so none may be null; an empty collection gives an empty result.
		for (final Measurement measurement : measurements)
		{
			final MeasurementState measurementState = measurement.getMeasurementState();
			final EMeasurementState eMeasurementState = measurementState.getMeasurementState();

			// One error per failing measurement, so three measurements in unaccepted states give
			// three results.
			if (!EMeasurementState.AVAILABLE_FOR_INVOICE_NON_B2B.contains(eMeasurementState))
			{
				final String measurementNumber = measurement.getMeasurementNumber();
				final String measurementStateText = this.messageService.getDE(eMeasurementState);
				validationResultBuilder
						.add(ValidationResult.error(
								Message.of(EMessageKey.RULE_INVOICE__MEASUREMENT_NOT_ACCOUNTABLE,
								           ImmutableList.of(measurementNumber, measurementStateText)
								)));
			}
		}

		return validationResultBuilder.build();
	}
}

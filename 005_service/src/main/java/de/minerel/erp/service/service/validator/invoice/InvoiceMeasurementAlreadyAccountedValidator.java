/*
 * Stops an invoice from being accounted when one of its measurements is already accounted on a
 * different invoice. For each measurement it gathers every linked invoice, from the direct link
 * and from the invoice-measurement entries. It reports each linked invoice that is ACCOUNTED and
 * is not the invoice under validation. The rule runs in UPDATE validation only, with @Order(100)
 * placing it after the lower-ordered invoice validators.
 */
package de.minerel.erp.service.service.validator.invoice;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * check if measurement has already been accounted by another accounted invoice
 */
@Order(100)
@Service
public class InvoiceMeasurementAlreadyAccountedValidator extends InvoiceBeforeStateChangeValidator
{
	public InvoiceMeasurementAlreadyAccountedValidator()
	{
		super(ImmutableSet.of(EInvoiceValidatorProperty.UPDATE));
	}

	/**
	 * @param validationBucket contains current invoice and measurements to be validated
	 * @return validation results, potentially with errors
	 */
	@Override
	public Iterable<ValidationResult> validate(final @NonNull InvoiceValidationBucket validationBucket)
	{
		final ImmutableList.Builder<ValidationResult> validationResultBuilder = ImmutableList.builder();

		final EInvoiceState invoiceStateNew = validationBucket.getInvoiceStateNew();
		// Any target state other than ACCOUNTED, including null, ends the check with an empty
		// result.
		if (EInvoiceState.ACCOUNTED != invoiceStateNew)
		{
			return validationResultBuilder.build();
		}

		final Invoice invoice = validationBucket.getInvoice();
		// Null when the bucket has no invoice or the invoice has no id yet; Objects.equals below
		// then treats every accounted invoice with an id as another invoice.
		final Long invoiceId = null == invoice ? null : invoice.getId();

		for (final Measurement measurement : validationBucket.getMeasurements())
		{
			final Iterable<Invoice> currentMeasurementInvoices = currentMeasurementInvoices(measurement);
			for (final Invoice currentMeasurementInvoice : currentMeasurementInvoices)
			{
				final Long measurementInvoiceId = currentMeasurementInvoice.getId();
				final EInvoiceState invoiceState = currentMeasurementInvoice.getInvoiceState();
				// An accounted invoice with the current id is the invoice itself and is ignored;
				// for example, with current id 7 and accounted linked invoices 7 and 9, only 9 is
				// reported.
				final boolean accountedOnOtherInvoice = EInvoiceState.ACCOUNTED == invoiceState && !Objects.equals(
						measurementInvoiceId, invoiceId);
				if (accountedOnOtherInvoice)
				{
					final String measurementNumber = measurement.getMeasurementNumber();
					final String otherInvoiceNumber = currentMeasurementInvoice.getInvoiceNumber();

					// One error per measurement and per other accounted invoice, so a measurement
					// accounted on two other invoices gives two errors.
					validationResultBuilder
							.add(ValidationResult.error(Message.of(EMessageKey.RULE_INVOICE__MEASUREMENT_ALREADY_ACCOUNTED,
							                                       ImmutableList.of(measurementNumber, otherInvoiceNumber))));
				}
			}
		}

		return validationResultBuilder.build();
	}

	/**
	 * Merges both link paths into one ImmutableSet, which drops invoices that Invoice equals and
	 * hashCode treat as equal; null links and a null join collection are skipped.
	 */
	@Nonnull
	private static Iterable<Invoice> currentMeasurementInvoices(final @NonNull Measurement measurement)
	{
		final ImmutableSet.Builder<Invoice> currentMeasurementInvoicesBuilder = ImmutableSet.builder();

		final Invoice currentMeasurementInvoice = measurement.getInvoice();
		if (null != currentMeasurementInvoice)
		{
			currentMeasurementInvoicesBuilder.add(currentMeasurementInvoice);
		}

		final Iterable<InvoiceMeasurement> currentMeasurementInvoices = MoreObjects.firstNonNull(measurement.getInvoiceMeasurements(),
		                                                                                         ImmutableSet.of());
		for (final InvoiceMeasurement measurementInvoice : currentMeasurementInvoices)
		{
			final Invoice invoice = measurementInvoice.getInvoice();
			if (null != invoice)
			{
				currentMeasurementInvoicesBuilder.add(invoice);
			}
		}

		return currentMeasurementInvoicesBuilder.build();
	}
}

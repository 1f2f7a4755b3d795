/*
 * Blocks moving an invoice to ACCOUNTED while required finance data is absent, either on the
 * invoice or in the company configuration. Each absent item adds a German label to a list. All
 * labels are joined into a single error result, so the user sees every gap at once. Any other
 * target state, or a bucket without an invoice, yields an empty result.
 */
package de.minerel.erp.service.service.validator.invoice;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.Invoice;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * an invoice which is accounted has to have certain values in one's finance attributes
 * set, explicitly these are the company number, the time for payment, the debtor account
 * number and the tax key used; the company configuration has to contain the electronic
 * invoice email
 */
@Service
@Order(0)
public class InvoiceAccountingValidator extends InvoiceBeforeStateChangeValidator
{
	public InvoiceAccountingValidator()
	{
		super(ImmutableSet.of(EInvoiceValidatorProperty.PDF, EInvoiceValidatorProperty.UPDATE));
	}

	@Override
	public Iterable<ValidationResult> validate(final @NonNull InvoiceValidationBucket bucket)
	{
		final ImmutableList.Builder<ValidationResult> validationResultBuilder = ImmutableList.builder();
		final Invoice invoice = bucket.getInvoice();
		final EInvoiceState invoiceStateNew = bucket.getInvoiceStateNew();

		if (null != invoice && invoiceStateNew == EInvoiceState.ACCOUNTED)
		{
			final ImmutableList.Builder<String> financeMissingBuilder = ImmutableList.builder();
			// Strings count as missing when null, empty or whitespace only; the payment time and
			// the tax key are checked only for null.
			if (StringUtils.isBlank(invoice.getFinanceCompanyNumber()))
			{
				financeMissingBuilder.add("Firmennummer (010)");
			}

			if (null == invoice.getFinanceTimeForPayment())
			{
				financeMissingBuilder.add("Zahlungsfrist");
			}

			if (StringUtils.isBlank(invoice.getFinanceDebtorAccountNumber()))
			{
				financeMissingBuilder.add("Debitorenkontonummer");
			}

			if (null == invoice.getFinanceTaxKey())
			{
				financeMissingBuilder.add("Steuerschlüssel");
			}

			// The configuration is dereferenced without a null check, so the bucket must carry one
			// whenever an invoice is being accounted.
			final ConfigurationCompany configurationCompany = bucket.getConfigurationCompany();
			final String electronicInvoiceEmail = configurationCompany.getElectronicInvoiceEmail();
			if (StringUtils.isBlank(electronicInvoiceEmail))
			{
				financeMissingBuilder.add("Elektronische Rechnung Email fehlt in Firmen Konfiguration, bitte Administrator informieren (Tabelle: configuration_company)");
			}

			final ImmutableList<String> financeMissing = financeMissingBuilder.build();
			// Gives at most one error per call; for example, a blank debtor account and a null tax
			// key give the single text "Debitorenkontonummer, Steuerschlüssel".
			if (!Iterables.isEmpty(financeMissing))
			{
				validationResultBuilder.add(ValidationResult.error(Message.of(EMessageKey.RULE_INVOICE__MISSING_FINANCE_DATA,
				                                                              COMMA_JOINER.join(financeMissing))));
			}
		}

		return validationResultBuilder.build();
	}
}

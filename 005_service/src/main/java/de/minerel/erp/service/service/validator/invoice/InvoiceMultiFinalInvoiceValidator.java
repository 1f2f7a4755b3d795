/*
 * Prevents accounting an invoice whose new type is outside five listed types once the bucket lists
 * any accounted final invoice; the error key refers to the cost unit holding them. Runs only in
 * UPDATE validation, with @Order(2).
 */
package de.minerel.erp.service.service.validator.invoice;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * a cost unit can contain several invoices
 * but these may not include multiple final invoices
 */
@Service
@Order(2)
public class InvoiceMultiFinalInvoiceValidator extends InvoiceBeforeStateChangeValidator
{
	/**
	 * These types pass regardless of existing final invoices; any other type is blocked once the
	 * bucket lists an accounted final invoice.
	 */
	private static final Iterable<EInvoiceType> INVOICE_TYPES_ALLOWED = ImmutableSet.of(
			EInvoiceType.CREDIT_VOUCHER,
			EInvoiceType.CUSTOMER_VOUCHER,
			EInvoiceType.INTERNAL_VOUCHER,
			EInvoiceType.INTERNAL_INVOICE,
			EInvoiceType.INVOICE);

	public InvoiceMultiFinalInvoiceValidator()
	{
		super(ImmutableSet.of(EInvoiceValidatorProperty.UPDATE));
	}

	@Override
	public Iterable<ValidationResult> validate(final @NonNull InvoiceValidationBucket validationBucket)
	{
		final ImmutableList.Builder<ValidationResult> validationResultBuilder = ImmutableList.builder();

		final Iterable<Invoice> finalInvoices = validationBucket.getFinalInvoicesAccounted();
		final EInvoiceState invoiceStateNew = validationBucket.getInvoiceStateNew();
		final EInvoiceType invoiceTypeNew = validationBucket.getInvoiceTypeNew();

		// A null new type is not in the set, so it counts as not allowed.
		final boolean invoiceTypeAllowed = Iterables.contains(INVOICE_TYPES_ALLOWED, invoiceTypeNew);
		// All three conditions must hold. A type in the set, such as INVOICE, never fails here. A
		// type outside the set, with state ACCOUNTED and one listed final invoice, yields exactly
		// one error.
		if (!invoiceTypeAllowed && !Iterables.isEmpty(finalInvoices) && EInvoiceState.ACCOUNTED == invoiceStateNew)
		{
			validationResultBuilder
					.add(ValidationResult.error(Message.of(EMessageKey.RULE_INVOICE__EXISTING_FINAL_INVOICE_IN_COST_UNIT)));
		}

		return validationResultBuilder.build();
	}
}

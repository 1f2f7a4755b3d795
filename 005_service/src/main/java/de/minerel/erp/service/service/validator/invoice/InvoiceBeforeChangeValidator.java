package de.minerel.erp.service.service.validator.invoice;

import com.google.common.base.Joiner;

import de.minerel.erp.service.model.internal.validation.ValidationResult;

import lombok.Getter;
import lombok.NonNull;

/**
 * en: validate invoice before applying a change <br/>
 * de: Rechnungsänderung vor dem Anwenden auf entsprechendem Objekt validieren
 */
public abstract class InvoiceBeforeChangeValidator<T>
{
	/**
	 * Tags which operations a validator applies to; each validator declares its set through the
	 * constructor.
	 */
	public enum EInvoiceValidatorProperty
	{
		PDF,
		UPDATE,
	}

	@Getter
	private final Iterable<EInvoiceValidatorProperty> validatorProperties;

	public abstract Iterable<ValidationResult> validate(final @NonNull T target);

	/**
	 * Nulls are skipped, so a null entry never appears as text in a joined message.
	 */
	protected static final Joiner COMMA_JOINER = Joiner.on(", ").skipNulls();

	protected InvoiceBeforeChangeValidator(final @NonNull Iterable<EInvoiceValidatorProperty> validatorProperties)
	{
		this.validatorProperties = validatorProperties;
	}
}

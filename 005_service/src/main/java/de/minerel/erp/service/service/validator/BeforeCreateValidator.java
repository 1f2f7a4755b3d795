package de.minerel.erp.service.service.validator;

import lombok.NonNull;

/**
 * en: validate update requests before actually applying the change <br/>
 * de: Änderungen vor dem Anwenden auf entsprechendem Objekt validieren
 */
public abstract class BeforeCreateValidator<T>
{
	/**
	 * Subclasses check a target before it is created; the result reports whether validation
	 * succeeded.
	 */
	public abstract boolean validate(final @NonNull T target);
}

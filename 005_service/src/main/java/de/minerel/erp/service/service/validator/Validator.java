/*
 * Base for validators of update requests, with a shared factory for the exception reported when a
 * string names no constant of an enum type; subclasses implement validate on the request alone.
 */
package de.minerel.erp.service.service.validator;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.UpdateRequest;
import de.minerel.erp.service.model.exception.request.EnumNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.jpa.EntityBase;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * en: validate update requests before actually applying the change <br/>
 * de: Änderungen vor dem Anwenden auf entsprechendem Objekt validieren
 */
public abstract class Validator<T extends UpdateRequest, V extends EntityBase>
{
	public abstract boolean validate(final @NonNull T target);

	/**
	 * Builds and returns the exception without throwing it, so the caller decides where to throw.
	 * The supplier is called once and its keys are copied into an immutable list, which Guava
	 * rejects if any key is null. That same list goes into both the text and the exception, so
	 * both show the same keys.
	 */
	@Nonnull
	public static EnumNotFoundException throwEnumException(final @NonNull FieldName fieldName,
	                                                       final @NonNull String candidate,
	                                                       final @NonNull Class<?> clazz,
	                                                       final @NonNull Supplier<Collection<String>> allowedKeysSupplier)
	{
		final ImmutableList<String> allowedKeys = ImmutableList.copyOf(allowedKeysSupplier.get());
		final String message = String.format("Value: %s for Enum Type: %s cannot be found, expecting one of: %s",
		                                     candidate, clazz, allowedKeys);

		return new EnumNotFoundException(fieldName, candidate, message, allowedKeys);
	}
}

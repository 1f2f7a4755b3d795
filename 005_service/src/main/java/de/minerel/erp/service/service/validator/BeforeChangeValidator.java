/*
 * Base for validators that inspect a target before a change is applied. Subclasses implement
 * validate and can use two date helpers. Each helper returns an immutable list of Detail entries,
 * which is empty when the check passes. The helpers only build the details; collecting, combining
 * or throwing them is left to the caller.
 */
package de.minerel.erp.service.service.validator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.exception.request.RequestValidationException.Detail;
import de.minerel.erp.service.model.internal.fieldname.FieldName;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * en: validate update requests before actually applying the change <br/>
 * de: Änderungen vor dem Anwenden auf entsprechendem Objekt validieren
 */
public abstract class BeforeChangeValidator<T>
{
	/**
	 * Each subclass decides what the result means; the row version check shown returns true or
	 * throws, and never returns false.
	 */
	public abstract boolean validate(final @NonNull T target);

	/**
	 * A null value passes, as does any value the Guava range contains, so the bound types (open or
	 * closed) decide whether the endpoints pass. When a value fails, both endpoints are read, so
	 * the range must have a lower and an upper bound or Guava throws IllegalStateException. A
	 * failure yields one Detail holding the free text, a DATE_RANGE message with path, value,
	 * bounds and explanation, and the two bounds as ISO yyyy-MM-dd strings.
	 */
	@Nonnull
	protected List<Detail> checkWithinRangeIfSet(final @NonNull FieldName fieldName, final @Nullable LocalDate value, final @NonNull Range<LocalDate> referenceRange, final @NonNull String explain)
	{
		final ImmutableList.Builder<Detail> detailBuilder = ImmutableList.builder();
		if (null != value && !referenceRange.contains(value))
		{
			final String fieldPath = fieldName.path();
			final String messageText = String.format("Field: %s has value: %s and is supposed to be in range: %s, Explain: %s",
			                                         fieldPath, value, referenceRange, explain);
			final Message message = Message.of(EMessageKey.DATE_RANGE, ImmutableList.of(
					fieldPath,
					value.format(DateTimeFormatter.ISO_DATE),
					referenceRange.lowerEndpoint().format(DateTimeFormatter.ISO_DATE),
					referenceRange.upperEndpoint().format(DateTimeFormatter.ISO_DATE),
					explain));

			detailBuilder.add(Detail.of(fieldName, value, messageText, message,
			                            ImmutableList.of(referenceRange.lowerEndpoint().format(DateTimeFormatter.ISO_DATE),
			                                             referenceRange.upperEndpoint().format(DateTimeFormatter.ISO_DATE))));
		}

		return detailBuilder.build();
	}

	/**
	 * This fails only when both dates are set and before lies strictly after after; equal dates
	 * pass. A failure yields two details with the same text. The after field gets a MIN message
	 * bounded by the before date, and the before field gets a MAX message bounded by the after
	 * date. For before on day 10 and after on day 5 of one month, after gets minimum day 10 and
	 * before gets maximum day 5.
	 */
	@Nonnull
	protected List<Detail> checkDateFollowsDate(final @NonNull FieldName fieldNameBefore, final @NonNull FieldName fieldNameAfter, final @Nullable LocalDate before, final @Nullable LocalDate after)
	{
		final ImmutableList.Builder<Detail> detailBuilder = ImmutableList.builder();
		if (before != null && after != null && before.compareTo(after) > 0)
		{
			final String fieldBeforePath = fieldNameBefore.path();
			final String fieldAfterPath = fieldNameAfter.path();
			final String messageText = String.format("Field: %s with value: %s and is supposed to be before Field: %s with value: %s",
			                                         fieldBeforePath, before, fieldAfterPath, after);
			final Message message = Message.of(EMessageKey.FIELD_A_BEFORE_B, ImmutableList.of(fieldBeforePath, fieldAfterPath, before, after));

			final Message lowerMessage = Message.of(EMessageKey.MIN, ImmutableList.of(before));
			final Message upperMessage = Message.of(EMessageKey.MAX, ImmutableList.of(after));

			detailBuilder.add(Detail.of(fieldNameAfter, after, messageText, lowerMessage,
			                            ImmutableList.of(before.format(DateTimeFormatter.ISO_DATE))));
			detailBuilder.add(Detail.of(fieldNameBefore, before, messageText, upperMessage,
			                            ImmutableList.of(after.format(DateTimeFormatter.ISO_DATE))));
		}

		return detailBuilder.build();
	}
}

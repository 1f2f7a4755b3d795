/*
 * Immutable list of messages whose emptiness decides success; results come from the shared
 * NO_ERROR, from error for one message, or from from copying any iterable.
 */
package de.minerel.erp.service.model.internal.validation;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.Message;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.Value;

/**
 * Outcome of a validation: success when it holds no messages.
 */
@Value
public class ValidationResult {

    public static final ValidationResult NO_ERROR = new ValidationResult(ImmutableList.of());

    @NonNull
    ImmutableList<Message> messages;

    public boolean isSuccess() {
        return this.messages.isEmpty();
    }

    @Nonnull
    public static ValidationResult error(@NonNull final Message message) {
        return new ValidationResult(ImmutableList.of(message));
    }

    @Nonnull
    public static ValidationResult from(@NonNull final Iterable<Message> messages) {
        // Copies into an ImmutableList, which rejects null elements; an empty iterable gives a
        // successful result equal to NO_ERROR.
        return new ValidationResult(ImmutableList.copyOf(messages));
    }

}

/*
 * Immutable message key plus its ordered placeholder values, built through the of() overloads;
 * Lombok's null checks reject a missing key or a missing value list with a NullPointerException.
 */
package de.minerel.erp.service.model.internal.message;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

/**
 * A message key with the values for its placeholders {0}, {1}, ... in order.
 */
@Value
public class Message {

    @NonNull
    EMessageKey messageKey;

    @NonNull
    List<Object> values;

    @Nonnull
    public static Message of(@NonNull final EMessageKey messageKey) {
        return new Message(messageKey, ImmutableList.of());
    }

    @Nonnull
    public static Message of(@NonNull final EMessageKey messageKey, @NonNull final List<?> values) {
        // Copied into a fresh unmodifiable list, so later changes to the caller's list do not
        // reach the message; null elements are kept.
        return new Message(messageKey, Collections.unmodifiableList(new ArrayList<>(values)));
    }

    /**
     * A bare null argument resolves to the List overload and is rejected there; cast it to Object
     * to store a single null value.
     */
    @Nonnull
    public static Message of(@NonNull final EMessageKey messageKey, @Nullable final Object value) {
        return new Message(messageKey, Collections.singletonList(value));
    }

}

/*
 * Enum of day types that translates into message codes and can be looked up from free text without
 * regard to case or surrounding whitespace. A static map built once links each normalised name to
 * its constant, and both lookup overloads normalise their input in the same way before they read
 * from it.
 */
package de.minerel.erp.service.model.jpa.generic;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.message.Translatable;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EDayType implements Translatable {

  UNKNOWN,

  STANDARD,

  BANKING_HOLIDAY;

  final private static Map<String, EDayType> LOOKUP;

  static {
    // Keys are the lowercased names; these are distinct, so the ImmutableMap builder, which
    // rejects duplicate keys, cannot fail here.
    final var builder = ImmutableMap.<String, EDayType>builder();
    for (var value : EDayType.values()) {
      final var key = key(value);
      builder.put(key, value);
    }
    LOOKUP = builder.build();
  }

  @Nonnull
  public static Collection<String> allowedKeys() {
    return LOOKUP.keySet();
  }

  @NonNull
  public static EDayType lookup(@NonNull final String candidate,
                                @NonNull final EDayType defaultValue) {
    return lookup(candidate).orElse(defaultValue);
  }

  @NonNull
  public static Optional<EDayType> lookup(@NonNull final String candidate) {
    // For example, " Banking_Holiday " becomes "banking_holiday" and resolves to BANKING_HOLIDAY;
    // text that matches no key yields an empty Optional.
    final var key = key(candidate);
    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final EDayType item) {
    return key(item.name());
  }

  @Nonnull
  private static String key(@NonNull final String candidate) {
    // Trims first and then lowercases; a null candidate is already rejected by the Lombok @NonNull
    // check before this line runs.
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }

  @Override
  @Nonnull
  public String messageCode() {
    // Uses the upper-case constant name, for example "enum.day_type.STANDARD", not the lowercased
    // lookup key.
    return "enum.day_type." + name();
  }
}

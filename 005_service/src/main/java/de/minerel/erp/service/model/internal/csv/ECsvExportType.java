/*
 * Resolves free text to one of the two export types by comparing the trimmed, lower-cased input
 * with each constant's lower-cased name. It offers three lookup styles: an Optional result, a
 * fallback default, or a thrown error. A static map built once at class load backs every lookup.
 */
package de.minerel.erp.service.model.internal.csv;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ECsvExportType
{
  STROMNETZ_BERLIN,
  TELEKOM;

  private static final Map<String, ECsvExportType> LOOKUP;

  static
  {
    // Keys come from key(value), so " Telekom " and "TELEKOM" both resolve to TELEKOM. The
    // ImmutableMap builder rejects duplicate keys, so two constants whose names differ only in
    // case would make class initialization fail.
    final ImmutableMap.Builder<String, ECsvExportType> builder = ImmutableMap.builder();

    for (final ECsvExportType value : ECsvExportType.values())
    {
      final String key = key(value);
      builder.put(key, value);
    }

    LOOKUP = builder.build();
  }

  @Nonnull
  public static Collection<String> allowedKeys()
  {
    // Returns the keys in declaration order, "stromnetz_berlin" then "telekom", because
    // ImmutableMap keeps insertion order.
    return LOOKUP.keySet();
  }

  @NonNull
  public static ECsvExportType lookup(@NonNull final String candidate, @NonNull final ECsvExportType defaultValue)
  {
    return lookup(candidate)
                 .orElse(defaultValue);
  }

  @NonNull
  public static Optional<ECsvExportType> lookup(@NonNull final String candidate)
  {
    final String key = key(candidate);

    // No matching key means an empty Optional.
    return Optional.ofNullable(LOOKUP.get(key));
  }

  @NonNull
  public static ECsvExportType lookupFailing(@NonNull final String candidate)
  {
    final String key = key(candidate);
    final ECsvExportType measurementState = LOOKUP.get(key);

    if (null == measurementState)
    {
      // Passes the raw candidate, not its normalized key, with allowedKeys as the list of accepted
      // values.
      throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.MEASUREMENT_COPY_MODE), candidate, ECsvExportType.class, ECsvExportType::allowedKeys);
    }

    return measurementState;
  }

  @Nonnull
  public String key()
  {
    return key(this);
  }

  @Nonnull
  private static String key(@NonNull final ECsvExportType value)
  {
    return key(value.name());
  }

  @Nonnull
  private static String key(@NonNull final String candidate)
  {
    // Lombok's null check rejects null before this line, so trimToEmpty only trims. For example, "
    // Telekom\n" becomes "telekom".
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }
}

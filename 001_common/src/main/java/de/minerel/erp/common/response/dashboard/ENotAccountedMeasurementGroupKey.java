package de.minerel.erp.common.response.dashboard;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ENotAccountedMeasurementGroupKey {
  UNGROUPED,
  /**
   * Parses a grouping choice for not-accounted measurements from text, ignoring case and
   * surrounding whitespace. The static initialiser maps each constant's lowercased name to the
   * constant in an immutable map, and lookup normalises the candidate with the same key method. A
   * miss gives an empty Optional, or the supplied default in the two-argument form.
   */
  GROUPED_BY_QUOTATION_NUMBER;

  private static final Map<String, ENotAccountedMeasurementGroupKey> LOOKUP;

  static {
    final ImmutableMap.Builder<String, ENotAccountedMeasurementGroupKey> builder = ImmutableMap.builder();
    for (final ENotAccountedMeasurementGroupKey value : ENotAccountedMeasurementGroupKey.values()) {
      final String key = key(value);
      builder.put(key, value);
    }
    LOOKUP = builder.build();
  }

  /**
   * Returns the normalised keys, such as "ungrouped" and "grouped_by_quotation_number", which are
   * lowercase rather than the constant names.
   */
  @Nonnull
  public static Collection<String> allowedKeys() {
    return LOOKUP.keySet();
  }


  @NonNull
  public static ENotAccountedMeasurementGroupKey lookup(@NonNull final String candidate, @NonNull final ENotAccountedMeasurementGroupKey defaultValue) {
    return lookup(candidate).orElse(defaultValue);
  }

  @NonNull
  public static Optional<ENotAccountedMeasurementGroupKey> lookup(@NonNull final String candidate) {
    final String key = key(candidate);
    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final ENotAccountedMeasurementGroupKey groupKey) {
    return key(groupKey.name());
  }

  @Nonnull
  private static String key(@NonNull final String candidate) {
    // Trimming before lowercasing turns surrounding whitespace into no difference, so "
    // UNGROUPED" and "ungrouped" resolve to the same constant.
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }
}

/*
 * Names the dashboard reports and resolves loose text to them, ignoring case and surrounding
 * whitespace. The static block fills an immutable map from each constant's lowercased name, and
 * both lookup methods normalise the candidate the same way before querying that map.
 */
package de.minerel.erp.common.response.dashboard;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EDashboardKey {
  UNKNOWN,
  NOT_ACCOUNTED_MEASUREMENTS,
  RECENT_MEASUREMENTS,
  CONSTRUCTION_SITES;

  private static final Map<String, EDashboardKey> LOOKUP;

  static {
    // If two constants ever differed only in case, they would give the same key and build() would
    // throw, failing enum initialisation.
    final ImmutableMap.Builder<String, EDashboardKey> builder = ImmutableMap.builder();
    for (final EDashboardKey value : EDashboardKey.values()) {
      final String key = key(value);
      builder.put(key, value);
    }
    LOOKUP = builder.build();
  }

  @Nonnull
  public static Collection<String> allowedKeys() {
    return LOOKUP.keySet();
  }


  @NonNull
  public static EDashboardKey lookup(@NonNull final String candidate, @NonNull final EDashboardKey defaultValue) {
    return lookup(candidate).orElse(defaultValue);
  }

  @NonNull
  public static Optional<EDashboardKey> lookup(@NonNull final String candidate) {
    // For example " Recent_Measurements " becomes "recent_measurements" and finds
    // RECENT_MEASUREMENTS; a null candidate throws NullPointerException from the Lombok check.
    final String key = key(candidate);
    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final EDashboardKey dashboardKey) {
    return key(dashboardKey.name());
  }

  @Nonnull
  private static String key(@NonNull final String candidate) {
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }
}

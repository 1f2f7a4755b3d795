/*
 * Enum of German federal states, plus UNKNOWN and ALL, with lookup from free text that ignores
 * case and surrounding whitespace. A static map from each lowercased name to its constant serves
 * the optional, defaulting and failing lookups, and allowedKeys exposes the accepted spellings for
 * error messages. Message codes are built from the same lowercased key.
 */
package de.minerel.erp.service.model.jpa.generic;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.service.validator.Validator;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Federal state in Germany</p>
 */
public enum EFederalState implements Translatable {

  UNKNOWN,

  ALL,

  BADEN_WUERTTEMBERG,

  BAYERN,

  BERLIN,

  BRANDENBURG,

  BREMEN,

  HAMBURG,

  HESSEN,

  MECKLENBURG_VORPOMMERN,

  NIEDERSACHSEN,

  NORDRHEIN_WESTFALIEN,

  RHEINLAND_PFALZ,

  SAARLAND,

  SACHSEN,

  SACHSEN_ANHALT,

  SCHLESWIG_HOLSTEIN,

  THUERINGEN,
  ;

  final private static Map<String, EFederalState> LOOKUP;

  static {
    // The map is filled in declaration order from values(), and each lowercased name is unique, so
    // the builder sees no duplicate keys.
    final var builder = ImmutableMap.<String, EFederalState>builder();
    for (var value : EFederalState.values()) {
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
  public static EFederalState lookup(@NonNull final String candidate,
                                     @NonNull final EFederalState defaultValue) {
    return lookup(candidate).orElse(defaultValue);
  }

  @NonNull
  public static Optional<EFederalState> lookup(@NonNull final String candidate) {
    // For example, "  Bayern" normalises to "bayern" and returns BAYERN; a spelling such as
    // "Baden-Württemberg" matches nothing, because keys keep the underscores of the names.
    final var key = key(candidate);
    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final EFederalState item) {
    return key(item.name());
  }

  @Nonnull
  private static String key(final String candidate) {
    // No @NonNull here: trimToEmpty turns a null candidate into an empty string, which matches no
    // key, so lookupFailing reports null as an invalid value instead of throwing
    // NullPointerException.
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }

  @Nonnull
  public static EFederalState lookupFailing(final String candidate) {
    final var key = key(candidate);
    final EFederalState item = LOOKUP.get(key);
    // A missing key raises the exception returned by Validator.throwEnumException, always reported
    // against the labor union contract federal state field, with the raw candidate and allowedKeys
    // passed as a supplier of the valid choices.
    if (null == item) {
      throw Validator.throwEnumException(
        FieldNamesFactory.simpleFieldName(EField.LABOR_UNION_CONTRACT__FEDERAL_STATE),
        candidate,
        EFederalState.class,
        EFederalState::allowedKeys);
    }
    return item;
  }

  @Override
  @Nonnull
  public String messageCode() {
    // Builds codes such as "enum.federal_state.nordrhein_westfalien" from the lowercased key.
    return "enum.federal_state." + key(this);
  }
}

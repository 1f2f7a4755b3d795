/*
 * Maps the entity index's field names to enum constants. Free text is resolved through a static
 * table keyed by trimmed, lower-cased names, so "Entity.Entity_Number" finds
 * ENTITY__ENTITY_NUMBER. Unlike the customer enum it has no UNKNOWN constant, so callers of the
 * two-argument lookup must supply their own fallback. Static sets group fields for string,
 * full-text and catch-all queries and list the number fields separately.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("java:S115")
public enum EEntityIndexField implements IndexField {

  // Special Fields
  _ID("_id"),
  _SOURCE("_source"),
  _TYPE("_type"),
  _ALL("_all"),

  // Common Fields
  ENTRY_TYPE("entry_type"),

  // Enum Based Parameter Fields
  ENTITY__ENTITY_STATE("entity.entity_state"),
  ENTITY__QENTITY_STATE("entity.q_entity_state"),
  ENTITY__CREATED_ON("entity.created_on"),
  ENTITY__CREATED_BY("entity.created_by"),
  ENTITY__UPDATED_ON("entity.updated_on"),
  ENTITY__UPDATED_BY("entity.updated_by"),
  ENTITY__ENTITY_NUMBER("entity.entity_number"),
  ENTITY__ENTITY_ALIAS("entity.entity_alias"),
  ENTITY__PRIMARY_STAGE_NUMBER("entity.primary_stage.stage_number"),
  ENTITY__PRIMARY_STAGE_QUOTATION_NUMBER("entity.primary_stage.quotation_number"),
  ENTITY__PRIMARY_STAGE_ALIAS("entity.primary_stage.alias"),
  ENTITY__PRIMARY_STAGE_TYPE("entity.primary_stage.stage_type"),
  ENTITY__PRIMARY_STAGE_STATE("entity.primary_stage.stage_state"),
  ENTITY__CUSTOMER__ID("entity.customer.id"),
  ENTITY__CUSTOMER__NAME("entity.customer.name"),

  // Sort Fields
  SORT_ENTITY__CREATED_ON("sort.entity.created_on"),
  SORT_ENTITY__UPDATED_ON("sort.entity.updated_on"),

  // Spellcheck Specific
  SPELLCHECK__CLAZZ("spellcheck_clazz"),
  SPELLCHECK__FIELD("spellcheck_field"),
  SPELLCHECK__VALUE("spellcheck_value"),
  SPELLCHECK__PHONETIC("spellcheck_phonetic"),
  SPELLCHECK__LENGTH("spellcheck_length");

  /**
   * Built in the static block from every constant. A duplicate normalized name would make
   * ImmutableMap.Builder.build throw during class initialization.
   */
  private static final Map<String, EEntityIndexField> LOOKUP;

  static {
    final ImmutableMap.Builder<String, EEntityIndexField> builder = ImmutableMap.builder();
    for (EEntityIndexField value : EEntityIndexField.values()) {
      String key = key(value);
      builder.put(key, value);
    }
    LOOKUP = builder.build();
  }

  /**
   * ImmutableSet keeps insertion order, so iteration follows the listing below.
   */
  @Nonnull
  public static final Iterable<IndexField> STRING_QUERY_FIELDS = ImmutableSet.of(
          ENTITY__ENTITY_NUMBER,
          ENTITY__ENTITY_ALIAS,
          ENTITY__PRIMARY_STAGE_NUMBER,
          ENTITY__PRIMARY_STAGE_ALIAS,
          ENTITY__CUSTOMER__NAME);

  /**
   * Holds the same five fields as STRING_QUERY_FIELDS, but is typed as EEntityIndexField rather
   * than IndexField.
   */
  @Nonnull
  public static final Iterable<EEntityIndexField> ENTITY__FULLTEXT_QUERY_FIELDS = ImmutableSet.of(
          ENTITY__ENTITY_NUMBER,
          ENTITY__ENTITY_ALIAS,
          ENTITY__PRIMARY_STAGE_NUMBER,
          ENTITY__PRIMARY_STAGE_ALIAS,
          ENTITY__CUSTOMER__NAME);

  /**
   * Groups the three number fields: quotation, entity and primary stage numbers. The quotation
   * number appears in no query set above.
   */
  @Nonnull
  public static final Iterable<IndexField> ALL_NO_ANALYZER_FIELDS = ImmutableSet.of(
          ENTITY__PRIMARY_STAGE_QUOTATION_NUMBER,
          ENTITY__ENTITY_NUMBER,
          ENTITY__PRIMARY_STAGE_NUMBER);

  /**
   * Empty, so CATCH_ALL_FIELDS ends up equal to STRING_QUERY_FIELDS.
   */
  @Nonnull
  public static final Iterable<IndexField> NUMERIC_FIELDS = ImmutableSet.of();

  /**
   * Must come after the two sets it merges, because static fields initialize in textual order and
   * those sets would still be null otherwise.
   */
  @Nonnull
  public static final Iterable<IndexField> CATCH_ALL_FIELDS = ImmutableSet.<IndexField>builder().addAll(STRING_QUERY_FIELDS).addAll(NUMERIC_FIELDS).build();

  private final String fieldName;

  EEntityIndexField(@NonNull final String fieldName) {
    this.fieldName = fieldName;
  }

  @Nonnull
  public static Iterable<String> allowedKeys() {
    return LOOKUP.keySet();
  }

  @NonNull
  public static EEntityIndexField lookup(@NonNull final String candidate, @NonNull final EEntityIndexField defaultValue) {

    return lookup(candidate).orElse(defaultValue);
  }

  /**
   * Returns an empty Optional for unknown names; Lombok rejects a null candidate with
   * NullPointerException.
   */
  @NonNull
  public static Optional<EEntityIndexField> lookup(@NonNull final String candidate) {

    final String key = key(candidate);

    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final EEntityIndexField hint) {
    return key(hint.fieldName());
  }

  /**
   * Used both for building and for querying the table, so case and outer whitespace never affect a
   * match.
   */
  @Nonnull
  private static String key(@NonNull final String candidate) {
    return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
  }

  @Nonnull
  @Override
  public String fieldName() {
    return this.fieldName;
  }

  /**
   * Every constant answers with an empty list, whatever the static sets contain.
   */
  @Nonnull
  @Override
  public Iterable<IndexField> numericFields() {
    return ImmutableList.of();
  }

  @Nonnull
  @Override
  public Iterable<IndexField> copyFields() {
    return ImmutableList.of();
  }

  /**
   * For example, ENTITY__CUSTOMER__NAME gives index_field.entity.customer.name.
   */
  @Nonnull
  @Override
  public String messageCode() {
    return "index_field." + this.fieldName;
  }

}

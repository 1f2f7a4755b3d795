/*
 * Maps the customer index's field names to enum constants and back. Each constant carries its
 * lowercase dotted field name. A static lookup table, keyed by the trimmed and lower-cased name,
 * lets callers resolve free text, so " Customer.Name " becomes CUSTOMER__NAME. Static sets group
 * fields for string, full-text, numeric and catch-all queries.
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
public enum ECustomerIndexField implements IndexField {

  // Special Fields
  UNKNOWN("unknown"),
  _ID("_id"),
  _SOURCE("_source"),
  _TYPE("_type"),
  _ALL("_all"),

  // Common Fields
  ENTRY_TYPE("entry_type"),

  // Enum Based Parameter Fields
  CUSTOMER__ID("customer.id"),
  CUSTOMER__ENTITY_STATE("customer.entity_state"),
  CUSTOMER__CREATED_ON("customer.created_on"),
  CUSTOMER__CREATED_BY("customer.created_by"),
  CUSTOMER__UPDATED_ON("customer.updated_on"),
  CUSTOMER__UPDATED_BY("customer.updated_by"),
  CUSTOMER__NAME("customer.name"),
  CUSTOMER__DEBTOR_ACCOUNT_NUMBER("customer.debtor_account_number"),
  CUSTOMER__CUSTOMER_STATE("customer.customer_state"),
  CUSTOMER__CUSTOMER_TYPE("customer.customer_type"),
  CUSTOMER__ADDRESS("customer.customer_address"),

  // Sort Fields
  SORT_CUSTOMER__CREATED_ON("sort.customer.created_on"),
  SORT_CUSTOMER__UPDATED_ON("sort.customer.updated_on"),

  // Spellcheck Specific
  SPELLCHECK__CLAZZ("spellcheck_clazz"),
  SPELLCHECK__FIELD("spellcheck_field"),
  SPELLCHECK__VALUE("spellcheck_value"),
  SPELLCHECK__PHONETIC("spellcheck_phonetic"),
  SPELLCHECK__LENGTH("spellcheck_length");

  /**
   * Filled in the static block below. ImmutableMap.Builder.build throws on duplicate keys, so two
   * constants whose names match after trimming and lower-casing would make class initialization
   * fail.
   */
  private static final Map<String, ECustomerIndexField> LOOKUP;

  static {
    final ImmutableMap.Builder<String, ECustomerIndexField> builder = ImmutableMap.builder();
    for (ECustomerIndexField value : ECustomerIndexField.values()) {
      String key = key(value);
      builder.put(key, value);
    }
    LOOKUP = builder.build();
  }

  @Nonnull
  public static final Iterable<IndexField> STRING_QUERY_FIELDS = ImmutableSet.of(CUSTOMER__NAME, CUSTOMER__ADDRESS);

  @Nonnull
  public static final Iterable<ECustomerIndexField> CUSTOMER__FULLTEXT_QUERY_FIELDS = ImmutableSet.of(CUSTOMER__NAME, CUSTOMER__DEBTOR_ACCOUNT_NUMBER, CUSTOMER__ADDRESS);

  @Nonnull
  public static final Iterable<IndexField> NUMERIC_FIELDS = ImmutableSet.of(CUSTOMER__DEBTOR_ACCOUNT_NUMBER);

  /**
   * Must stay after STRING_QUERY_FIELDS and NUMERIC_FIELDS because static fields initialize in
   * textual order; here it yields customer.name, customer.customer_address and
   * customer.debtor_account_number.
   */
  @Nonnull
  public static final Iterable<IndexField> CATCH_ALL_FIELDS = ImmutableSet.<IndexField>builder().addAll(STRING_QUERY_FIELDS).addAll(NUMERIC_FIELDS).build();

  private final String fieldName;

  ECustomerIndexField(@NonNull final String fieldName) {
    this.fieldName = fieldName;
  }

  /**
   * Keys equal the field names, since all of them are already lowercase.
   */
  @Nonnull
  public static Iterable<String> allowedKeys() {
    return LOOKUP.keySet();
  }

  /**
   * Returns defaultValue, for example UNKNOWN, when the candidate matches no field name.
   */
  @NonNull
  public static ECustomerIndexField lookup(@NonNull final String candidate, @NonNull final ECustomerIndexField defaultValue) {

    return lookup(candidate).orElse(defaultValue);
  }

  @NonNull
  public static Optional<ECustomerIndexField> lookup(@NonNull final String candidate) {

    final String key = key(candidate);

    return Optional.ofNullable(LOOKUP.get(key));
  }

  @Nonnull
  private static String key(@NonNull final ECustomerIndexField hint) {
    return key(hint.fieldName());
  }

  /**
   * Normalizes both table keys and queries the same way, so lookups ignore case and surrounding
   * whitespace.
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
   * Every constant returns an empty list here, independent of the static NUMERIC_FIELDS set.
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
   * For example, CUSTOMER__NAME yields index_field.customer.name.
   */
  @Nonnull
  @Override
  public String messageCode() {
    return "index_field." + this.fieldName;
  }
}

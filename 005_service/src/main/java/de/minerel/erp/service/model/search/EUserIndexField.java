/*
 * Maps user search fields to dotted index paths and resolves free-text names back to constants.
 * Static initialization first builds a map from each trimmed, lowercased path to its constant,
 * which both lookups and allowedKeys use. It then derives the query groups: text fields, a numeric
 * group holding the personal number, and their union. messageCode turns a path into a message key.
 */
package de.minerel.erp.service.model.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum EUserIndexField implements IndexField
{
    /**
     * Resolved only by the exact text "unknown". Unmatched names are not mapped here
     * automatically.
     */
    UNKNOWN("unknown"),
    _ID("_id"),
    _SOURCE("_source"),
    _TYPE("_type"),
    _ALL("_all"),

    ENTRY_TYPE("entry_type"),

    USER__ENTITY_STATE("user.entity_state"),
    USER__CREATED_ON("user.created_on"),
    USER__CREATED_BY("user.created_by"),
    USER__UPDATED_ON("user.updated_on"),
    USER__UPDATED_BY("user.updated_by"),

    USER__FULL_NAME("user.full_name"),
    /**
     * The personal number has two paths. The numeric group uses this one, and the text groups use
     * the _txt path below.
     */
    USER__PERSONAL_NUMBER("user.personal_number"),
    USER__PERSONAL_NUMBER_TXT("user.personal_number_txt"),
    USER__EMAIL("user.email"),

    SORT_USER__CREATED_ON("sort.user.created_on"),
    SORT_USER__UPDATED_ON("sort.user.updated_on"),

    SPELLCHECK__CLAZZ("spellcheck_clazz"),
    SPELLCHECK__FIELD("spellcheck_field"),
    SPELLCHECK__VALUE("spellcheck_value"),
    SPELLCHECK__PHONETIC("spellcheck_phonetic"),
    SPELLCHECK__LENGTH("spellcheck_length"),

    ;

    private final String     fieldName;

    private final static Map<String, EUserIndexField> LOOKUP;

    static
    {
        ImmutableMap.Builder<String, EUserIndexField> builder = ImmutableMap.builder();

        // The enum creates all constants before this block runs. A duplicate normalized path would
        // make ImmutableMap.Builder.build throw and abort class initialization.
        for (EUserIndexField value : values())
        {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    private static String key(final @NonNull EUserIndexField hint)
    {
        return key(hint.fieldName());
    }

    /**
     * For example, " USER.Email " becomes "user.email", and a whitespace-only name becomes the
     * empty string, which matches no key.
     */
    @Nonnull
    private static String key(final @NonNull String candidate)
    {
        String workOn = candidate;

        workOn = StringUtils.trimToEmpty(workOn);
        workOn = StringUtils.lowerCase(workOn);

        return workOn;
    }

    @Nonnull
    @Override
    public String fieldName()
    {
        return this.fieldName;
    }

    EUserIndexField(final @NonNull String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Nonnull
    public static Iterable<String> allowedKeys()
    {
        Set<String> keys = LOOKUP.keySet();
        return keys;
    }

    /**
     * Falls back only on a miss. "user.full_name" gives USER__FULL_NAME, and "full_name" gives
     * defaultValue.
     */
    @NonNull
    public static EUserIndexField lookup(final @NonNull String candidate, final @NonNull EUserIndexField defaultValue)
    {
        Optional<EUserIndexField> lookup = lookup(candidate);
        EUserIndexField result = lookup.orElse(defaultValue);
        return result;
    }

    /**
     * Uses the same normalization as the map keys, so case and surrounding spaces do not matter.
     * No match gives Optional.empty.
     */
    @NonNull
    public static Optional<EUserIndexField> lookup(final @NonNull String candidate)
    {
        String key = key(candidate);
        EUserIndexField entry = LOOKUP.get(key);

        Optional<EUserIndexField> result = Optional.ofNullable(entry);

        return result;
    }

    @Nonnull
    @Override
    public String messageCode()
    {
        // USER__EMAIL gives "index_field.user.email".
        return "index_field." + fieldName;
    }

    //region ["strings, numeric"]

    @Nonnull
    public final static Iterable<IndexField>        STRING_QUERY_FIELDS;

    // used for std fulltext queries
    @Nonnull
    public final static Iterable<IndexField>        USER__FULLTEXT_QUERY_FIELDS;

    // numeric versions of the string fields (if parsable)
    @Nonnull
    public final static Iterable<IndexField>        NUMERIC_FIELDS;

    @Nonnull
    public final static Iterable<IndexField>        CATCH_ALL_FIELDS;

    static
    {
        // Three text fields, repeated in the full-text group below.
        STRING_QUERY_FIELDS = ImmutableSet.of(
                USER__FULL_NAME,

                USER__EMAIL,
                USER__PERSONAL_NUMBER_TXT
                );

        USER__FULLTEXT_QUERY_FIELDS = ImmutableSet.of(
                USER__FULL_NAME,

                USER__EMAIL,
                USER__PERSONAL_NUMBER_TXT
        );

        // The only numeric field.
        NUMERIC_FIELDS = ImmutableSet.of(
                USER__PERSONAL_NUMBER);

        // Four entries: the three string fields in order, then USER__PERSONAL_NUMBER, with
        // duplicates dropped.
        CATCH_ALL_FIELDS = ImmutableSet.<IndexField>builder()
                                       .addAll(STRING_QUERY_FIELDS)
                                       .addAll(NUMERIC_FIELDS)
                                       .build();
    }
    //endregion

    @Nonnull
    @Override
    public Iterable<IndexField> numericFields()
    {
        // Returns an empty list for every constant. The static NUMERIC_FIELDS group is not
        // consulted here.
        return ImmutableList.of();
    }

    //region ["copy_fields"]

    @Nonnull
    @Override
    public Iterable<IndexField> copyFields()
    {
        // Empty for every constant.
        return ImmutableList.of();
    }

    //endregion

}

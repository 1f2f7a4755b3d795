/*
 * Maps sub-project search fields to their dotted index paths and resolves names back to constants.
 * A static block trims and lowercases each path into an immutable map, which both lookup methods
 * and allowedKeys read. A second static block then builds the string, full-text and catch-all
 * groups from the constants. No constant is named unknown, so callers of the defaulting lookup
 * must choose their own fallback.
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

public enum ESubProjectIndexField implements IndexField
{
    /**
     * Underscore-prefixed entries resolve through lookup like any other, so " _ID " finds _ID.
     */
    _ID("_id"),
    _SOURCE("_source"),
    _TYPE("_type"),
    _ALL("_all"),

    ENTRY_TYPE("entry_type"),

    SUB_PROJECT__ENTITY_STATE("sub_project.entity_state"),
    SUB_PROJECT__CREATED_ON("sub_project.created_on"),
    SUB_PROJECT__CREATED_BY("sub_project.created_by"),
    SUB_PROJECT__UPDATED_ON("sub_project.updated_on"),
    SUB_PROJECT__UPDATED_BY("sub_project.updated_by"),

    SUB_PROJECT__NAME("sub_project.name"),

    SUB_PROJECT__STAGE_ID("sub_project.stage_id"),
    SUB_PROJECT__STAGE_NUMBER("sub_project.stage_number"),

    SUB_PROJECT__ENTITY_ID("sub_project.entity_id"),
    SUB_PROJECT__ENTITY_NUMBER("sub_project.entity_number"),

    SORT_SUB_PROJECT__NAME("sort.sub_project.name"),

    SPELLCHECK__CLAZZ("spellcheck_clazz"),
    SPELLCHECK__FIELD("spellcheck_field"),
    SPELLCHECK__VALUE("spellcheck_value"),
    SPELLCHECK__PHONETIC("spellcheck_phonetic"),
    SPELLCHECK__LENGTH("spellcheck_length"),

    ;

    private final String     fieldName;

    private final static Map<String, ESubProjectIndexField> LOOKUP;

    static
    {
        // ImmutableMap.Builder.build throws on a repeated key, so the enum would fail to
        // initialize if two paths were equal after trimming and lowercasing.
        ImmutableMap.Builder<String, ESubProjectIndexField> builder = ImmutableMap.builder();

        for (ESubProjectIndexField value : ESubProjectIndexField.values())
        {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    private static String key(final @NonNull ESubProjectIndexField hint)
    {
        return key(hint.fieldName());
    }

    /**
     * For example, "Sub_Project.Name" becomes "sub_project.name". An all-blank string becomes
     * empty and matches nothing.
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

    ESubProjectIndexField(final @NonNull String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Immutable view of the normalized keys, one per constant, in declaration order.
     */
    @Nonnull
    public static Iterable<String> allowedKeys()
    {
        Set<String> keys = LOOKUP.keySet();
        return keys;
    }

    /**
     * Returns defaultValue only when the normalized candidate is not a key. "SUB_PROJECT.NAME"
     * gives SUB_PROJECT__NAME.
     */
    @NonNull
    public static ESubProjectIndexField lookup(final @NonNull String candidate, final @NonNull ESubProjectIndexField defaultValue)
    {
        Optional<ESubProjectIndexField> lookup = lookup(candidate);
        ESubProjectIndexField result = lookup.orElse(defaultValue);
        return result;
    }

    /**
     * A miss, including empty or blank input, yields Optional.empty rather than an exception.
     */
    @NonNull
    public static Optional<ESubProjectIndexField> lookup(final @NonNull String candidate)
    {
        String key = key(candidate);
        ESubProjectIndexField entry = LOOKUP.get(key);

        Optional<ESubProjectIndexField> result = Optional.ofNullable(entry);

        return result;
    }

    @Nonnull
    @Override
    public String messageCode()
    {
        // SUB_PROJECT__NAME gives "index_field.sub_project.name".
        return "index_field." + fieldName;
    }

    //region ["strings, numeric"]

    @Nonnull
    public final static Iterable<IndexField> STRING_QUERY_FIELDS;

    // used for std fulltext queries
    @Nonnull
    public final static Iterable<IndexField> SUB_PROJECT__FULLTEXT_QUERY_FIELDS;

    @Nonnull
    public final static Iterable<IndexField> CATCH_ALL_FIELDS;

    static
    {
        // Three text fields, repeated unchanged in the full-text group.
        STRING_QUERY_FIELDS = ImmutableSet.of(
                SUB_PROJECT__NAME,

                SUB_PROJECT__STAGE_NUMBER,

                SUB_PROJECT__ENTITY_NUMBER
        );

        SUB_PROJECT__FULLTEXT_QUERY_FIELDS = ImmutableSet.of(
                SUB_PROJECT__NAME,

                SUB_PROJECT__STAGE_NUMBER,

                SUB_PROJECT__ENTITY_NUMBER
        );

        // Only the string group feeds this set, so it holds exactly those three fields.
        CATCH_ALL_FIELDS = ImmutableSet.<IndexField>builder()
                                       .addAll(STRING_QUERY_FIELDS)
                                       .build();
    }
    //endregion

    @Nonnull
    @Override
    public Iterable<IndexField> numericFields()
    {
        // Empty for every constant, and this enum has no numeric group.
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

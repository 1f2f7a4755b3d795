/*
 * Maps each searchable stage field to its dotted path in the search index, and maps names back to
 * constants. Every constant holds its index path. A static block trims and lowercases those paths
 * into an immutable map, which both lookup methods and allowedKeys read. A second static block
 * builds fixed field groups for string, unanalyzed, numeric and catch-all queries, and messageCode
 * turns a path into a message key. Both static blocks need the constants to exist already, and the
 * enum guarantees this by creating them first.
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

public enum EStageIndexField implements IndexField
{
    /**
     * UNKNOWN is registered in the lookup like any other entry, so only the text "unknown"
     * resolves to it. Input that matches nothing yields an empty Optional or the caller's default,
     * never this constant.
     */
    UNKNOWN("unknown"),
    _ID("_id"),
    _SOURCE("_source"),
    _TYPE("_type"),
    _ALL("_all"),

    ENTRY_TYPE("entry_type"),

    STAGE__ENTITY_STATE("stage.entity_state"),
    STAGE__STAGE_TYPE("stage.stage_type"),
    STAGE__STAGE_STATE("stage.stage_state"),
    STAGE__CREATED_ON("stage.created_on"),
    STAGE__CREATED_BY("stage.created_by"),
    STAGE__UPDATED_ON("stage.updated_on"),
    STAGE__UPDATED_BY("stage.updated_by"),

    STAGE__STAGE_NUMBER("stage.stage_number"),
    STAGE__STAGE_ALIAS("stage.stage_alias"),
    STAGE__ENTITY_NUMBER("stage.entity_number"),
    STAGE__ENTITY_ALIAS("stage.entity_alias"),
    STAGE__QUOTATION_NUMBER("stage.quotation_number"),

    STAGE__PROJECT__ID("stage.project.id"),
    STAGE__PROJECT__NAME("stage.project.name"),
    STAGE__PROJECT__REFERENCE_ID("stage.project.reference_id"),

    STAGE__SUBPROJECT__ID("stage.subproject.id"),
    STAGE__SUBPROJECT__NAME("stage.subproject.name"),

    STAGE__CUSTOMER__ID("stage.customer.id"),
    STAGE__CUSTOMER__NAME("stage.customer.name"),

    STAGE__PRIMARY_ORDER_NUMBER("stage.primary_order_number"),
    STAGE__ORDER_NUMBER("stage.order_number"),
    STAGE__ORDER_NUMBERS_TEXT("stage.order_number_text"),
    STAGE__ORDER_DESCRIPTION_CUSTOMER("stage.order_description_customer"),
    STAGE__ORDER_DESCRIPTION_INTERNAL("stage.order_description_internal"),

    STAGE__PROCUREMENT_NUMBER("stage.procurement_number"),

    SORT_STAGE__CREATED_ON("sort.stage.created_on"),
    SORT_STAGE__UPDATED_ON("sort.stage.updated_on"),

    SORT_STAGE__PRIORITY("sort.stage.priority"),

    SPELLCHECK__CLAZZ("spellcheck_clazz"),
    SPELLCHECK__FIELD("spellcheck_field"),
    SPELLCHECK__VALUE("spellcheck_value"),
    SPELLCHECK__PHONETIC("spellcheck_phonetic"),
    SPELLCHECK__LENGTH("spellcheck_length"),

    ;

    /**
     * Index path exactly as declared. Lookup keys are a trimmed, lowercased copy of it, and
     * messageCode appends it unchanged.
     */
    private final String     fieldName;

    private final static Map<String, EStageIndexField> LOOKUP;

    /**
     * Runs after all constants are created, so values() is complete. ImmutableMap.Builder.build
     * rejects duplicate keys, so class initialization would fail if two paths normalized to the
     * same text.
     */
    static
    {
        ImmutableMap.Builder<String, EStageIndexField> builder = ImmutableMap.builder();

        for (EStageIndexField value : EStageIndexField.values())
        {
            String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    private static String key(final @NonNull EStageIndexField hint)
    {
        return key(hint.fieldName());
    }

    /**
     * The same normalization serves stored and incoming names. For example, "  Stage.Stage_Number
     * " becomes "stage.stage_number". Blank input becomes the empty string, which matches no
     * constant.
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

    EStageIndexField(final @NonNull String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Returns the map's own immutable key set in the constants' declaration order, so callers
     * cannot change the lookup through it.
     */
    @Nonnull
    public static Iterable<String> allowedKeys()
    {
        Set<String> keys = LOOKUP.keySet();
        return keys;
    }

    /**
     * Falls back only when no constant matches. "STAGE.CREATED_ON" gives STAGE__CREATED_ON, but
     * "created_on" gives defaultValue, because every key is a full dotted path.
     */
    @NonNull
    public static EStageIndexField lookup(final @NonNull String candidate, final @NonNull EStageIndexField defaultValue)
    {
        Optional<EStageIndexField> lookup = lookup(candidate);
        EStageIndexField result = lookup.orElse(defaultValue);
        return result;
    }

    /**
     * Normalizes the candidate with the same key rule that built the map, so case and surrounding
     * spaces never change the result. A miss becomes an empty Optional.
     */
    @NonNull
    public static Optional<EStageIndexField> lookup(final @NonNull String candidate)
    {
        String key = key(candidate);
        EStageIndexField entry = LOOKUP.get(key);

        Optional<EStageIndexField> result = Optional.ofNullable(entry);

        return result;
    }

    @Nonnull
    @Override
    public String messageCode()
    {
        // For STAGE__CREATED_ON this yields "index_field.stage.created_on".
        return "index_field." + fieldName;
    }

    //region ["strings, numeric"]

    @Nonnull
    public final static Iterable<IndexField> STRING_QUERY_FIELDS;

    // used for std fulltext queries
    @Nonnull
    public final static Iterable<EStageIndexField> STAGE__FULLTEXT_QUERY_FIELDS;

    // these fields are not analyzed - but matched as a whole string against the index
    @Nonnull
    public final static Iterable<IndexField> ALL_NO_ANALYZER_FIELDS;

    // numeric versions of the string fields (if parsable)
    @Nonnull
    public final static Iterable<IndexField> NUMERIC_FIELDS;

    /**
     * Union of the string and numeric groups, filled in the static block below.
     */
    @Nonnull
    public final static Iterable<IndexField> CATCH_ALL_FIELDS;

    /**
     * Static initializers run in textual order, so this block runs after the LOOKUP block. It
     * reads only the constants, not LOOKUP.
     */
    static
    {
        // Fourteen text fields. The full-text group below lists the same fourteen in the same
        // order.
        STRING_QUERY_FIELDS = ImmutableSet.of(
                STAGE__CUSTOMER__NAME,

                STAGE__STAGE_NUMBER,
                STAGE__STAGE_ALIAS,
                STAGE__ENTITY_NUMBER,
                STAGE__ENTITY_ALIAS,
                STAGE__QUOTATION_NUMBER,

                STAGE__PROJECT__NAME,
                STAGE__PROJECT__REFERENCE_ID,

                STAGE__SUBPROJECT__NAME,

                STAGE__PRIMARY_ORDER_NUMBER,
                STAGE__ORDER_NUMBER,
                STAGE__ORDER_DESCRIPTION_CUSTOMER,
                STAGE__ORDER_DESCRIPTION_INTERNAL,

                STAGE__PROCUREMENT_NUMBER
        );

        STAGE__FULLTEXT_QUERY_FIELDS = ImmutableSet.of(
                STAGE__CUSTOMER__NAME,

                STAGE__STAGE_NUMBER,
                STAGE__STAGE_ALIAS,
                STAGE__ENTITY_NUMBER,
                STAGE__ENTITY_ALIAS,
                STAGE__QUOTATION_NUMBER,

                STAGE__PROJECT__NAME,
                STAGE__PROJECT__REFERENCE_ID,

                STAGE__SUBPROJECT__NAME,

                STAGE__PRIMARY_ORDER_NUMBER,
                STAGE__ORDER_NUMBER,
                STAGE__ORDER_DESCRIPTION_CUSTOMER,
                STAGE__ORDER_DESCRIPTION_INTERNAL,

                STAGE__PROCUREMENT_NUMBER
        );

        // Three identifier fields, each also in the string group.
        ALL_NO_ANALYZER_FIELDS = ImmutableSet.of(
                STAGE__QUOTATION_NUMBER,
                STAGE__STAGE_NUMBER,
                STAGE__ENTITY_NUMBER
        );

        NUMERIC_FIELDS = ImmutableSet.of();

        // ImmutableSet keeps first-seen order and drops duplicates. Because NUMERIC_FIELDS is
        // empty, this set holds exactly the fourteen string fields.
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
        // Also empty for every constant, so no field reports copy targets.
        return ImmutableList.of();
    }

    //endregion

}

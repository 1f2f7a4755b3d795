/*
 * Lists the fields of the measurement search index, each constant holding the dotted path it is
 * stored under, and resolves a caller's field name to its constant through a map keyed by trimmed,
 * lower-cased path. When the class initializes, all constants exist before the static block runs.
 * The block fills LOOKUP from all of them, then derives the query groups, building the catch-all
 * set last from two earlier groups. The groups are exposed as immutable iterables, while the
 * instance methods numericFields and copyFields give empty lists for every constant.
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

public enum EMeasurementIndexField implements IndexField
{
    // meta
    UNKNOWN("unknown"), _ID("_id"), _SOURCE("_source"), _TYPE("_type"), _ALL("_all"),

    // base fields
    ENTRY_TYPE("entry_type"),

    // measurement common fields
    MEASUREMENT__ENTITY_STATE("measurement.entity_state"),
    MEASUREMENT__CREATED_ON("measurement.created_on"),
    MEASUREMENT__CREATED_BY("measurement.created_by"),
    MEASUREMENT__UPDATED_ON("measurement.updated_on"),
    MEASUREMENT__UPDATED_BY("measurement.updated_by"),
    /**
     * The current and original measurement numbers are separate paths. Both are in the full-text
     * group, but only the first is in NUMERIC_FIELDS, and neither is a string query field.
     */
    MEASUREMENT__MEASUREMENT_NUMBER("measurement.measurement_number"),
    MEASUREMENT__ORIGINAL_MEASUREMENT_NUMBER("measurement.original_measurement_number"),
    MEASUREMENT__ASSIGNED_USER_NAME("measurement.assigned_user_name"),
    MEASUREMENT__ASSIGNED_USER_FULL_NAME("measurement.assigned_user_full_name"),
    MEASUREMENT__MEASUREMENT_STATE("measurement.measurement_state"),
    MEASUREMENT__MEASUREMENT_TYPE("measurement.measurement_type"),
    MEASUREMENT__MEASUREMENT_VIEW_TYPE("measurement.measurement_view_type"),
    MEASUREMENT__INVOICE_NUMBER("measurement.invoice_number"),
    MEASUREMENT__CONSTRUCTION_SITE("measurement.construction_site"),
    MEASUREMENT__CUSTOMER_AREA("measurement.customer_area"),
    /**
     * The release order's name and order number sit under measurement.release_order. The order
     * number is in both STRING_QUERY_FIELDS and NUMERIC_FIELDS.
     */
    MEASUREMENT__RELEASE_ORDER__NAME("measurement.release_order.name"),
    MEASUREMENT__RELEASE_ORDER__ORDER_NUMBER("measurement.release_order.order_number"),
    /**
     * The external id is only in NUMERIC_FIELDS, while the pss release order name below is only in
     * the full-text group.
     */
    MEASUREMENT__PSS_RELEASE_ORDER__EXTERNAL_ID("measurement.pss_release_order.external_id"),
    MEASUREMENT__PSS_RELEASE_ORDER__NAME("measurement.pss_release_order.name"),

    // measurement stage fields
    MEASUREMENT__QUOTATION_NUMBER("measurement.stage.quotation_number"),
    /**
     * From the quotation number above to STAGE_PRIMARY_ORDER_NUMBER, paths are nested under
     * measurement.stage, which most constant names don't spell out. For example,
     * MEASUREMENT__ENTITY_NUMBER is measurement.stage.entity_number.
     */
    MEASUREMENT__STAGE_NUMBER("measurement.stage.stage_number"),
    MEASUREMENT__STAGE_ALIAS("measurement.stage.stage_alias"),
    MEASUREMENT__ENTITY_NUMBER("measurement.stage.entity_number"),
    MEASUREMENT__ENTITY_ALIAS("measurement.stage.entity_alias"),
    MEASUREMENT__STAGE_ID("measurement.stage.id"),
    MEASUREMENT__STAGE_PRIMARY_ORDER_NUMBER("measurement.stage.primary_order_number"),
    MEASUREMENT__CUSTOMER__NAME("measurement.customer.name"),
    MEASUREMENT__CUSTOMER__DEBTOR_ACCOUNT_NUMBER("measurement.customer.debtor_account_number"),

    // measurement psx, order, user, date and position fields
    MEASUREMENT__PSX_ENTITY_ID("measurement.psx.entity_id"),
    MEASUREMENT__PSX_NUMBER("measurement.psx.number"),
    /**
     * CS and RO resolve to the psx construction_site and release_order subpaths. No psx field is
     * in any query group.
     */
    MEASUREMENT__PSX_CS_NUMBER("measurement.psx.construction_site.number"),
    MEASUREMENT__PSX_RO_NUMBER("measurement.psx.release_order.number"),
    MEASUREMENT__PSX_CS_REFERENCE_ID("measurement.psx.construction_site.reference_id"),
    MEASUREMENT__PSX_RO_REFERENCE_ID("measurement.psx.release_order.reference_id"),
    MEASUREMENT__PSX_RO_ORDER_NUMBER("measurement.psx.release_order.order_number"),
    /**
     * No field from here to the position short text is in any query group.
     */
    MEASUREMENT__EFFECTIVE_ORDER_NUMBER("measurement.effective_order_number"),
    MEASUREMENT__ASSIGNED_USER_ID("measurement.assigned_user_id"),
    MEASUREMENT__ASSIGNED_USER_COST_CENTER("measurement.assigned_user_cost_center"),
    MEASUREMENT__CREATED_BY_USER_ID("measurement.created_by_user_id"),
    MEASUREMENT__ACCOUNTING_MONTH("measurement.accounting_month"),
    MEASUREMENT__PROJECT_EXECUTION_START_DATE("measurement.project_execution_start_date"),
    MEASUREMENT__PROJECT_EXECUTION_END_DATE("measurement.project_execution_end_date"),
    MEASUREMENT__UPDATED_ON_EPOCH("measurement.updated_on_epoch"),
    MEASUREMENT__POSITION_NUMBER("measurement.position.position_number"),
    MEASUREMENT__POSITION_SHORT_TEXT("measurement.position.short_text"),

    // sorting
    SORT_MEASUREMENT__CREATED_ON("sort.measurement.created_on"),
    /**
     * Sort keys have their own sort. prefix and are in no query group.
     */
    SORT_MEASUREMENT__UPDATED_ON("sort.measurement.updated_on"),

    // spellcheck
    SPELLCHECK__CLAZZ("spellcheck_clazz"),
    /**
     * These names are identical to the invoice enum's spellcheck constants, but this enum's LOOKUP
     * maps them to its own constants.
     */
    SPELLCHECK__FIELD("spellcheck_field"),
    SPELLCHECK__VALUE("spellcheck_value"),
    SPELLCHECK__PHONETIC("spellcheck_phonetic"),
    SPELLCHECK__LENGTH("spellcheck_length");

    // =================================================================================================================
    // private final

    @NonNull
    private final String fieldName;

    // =================================================================================================================
    // private static final

    private static final Map<String, EMeasurementIndexField> LOOKUP;

    @Nonnull
    public static final Iterable<IndexField>                 STRING_QUERY_FIELDS;
    @Nonnull
    public static final Iterable<EMeasurementIndexField>     MEASUREMENT__FULLTEXT_QUERY_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                 NUMERIC_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                 ALL_NO_ANALYZER_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                 CATCH_ALL_FIELDS;

    // =================================================================================================================
    // static

    static
    {
        // Keys are normalized paths, unchanged because every path is already lower case. Because
        // build rejects duplicate keys, a second constant with the same normalized path would
        // abort class initialization.
        final ImmutableMap.Builder<String, EMeasurementIndexField> builder = ImmutableMap.builder();
        for (EMeasurementIndexField value : values())
        {
            builder.put(key(value), value);
        }
        LOOKUP = builder.build();

        // Twelve fields. Unlike the invoice enum, the measurement number is not in this group.
        STRING_QUERY_FIELDS =
                ImmutableSet.of(
                        MEASUREMENT__ASSIGNED_USER_NAME,
                        MEASUREMENT__ASSIGNED_USER_FULL_NAME,
                        MEASUREMENT__MEASUREMENT_TYPE,
                        MEASUREMENT__MEASUREMENT_VIEW_TYPE,
                        MEASUREMENT__INVOICE_NUMBER,
                        MEASUREMENT__CONSTRUCTION_SITE,
                        MEASUREMENT__CUSTOMER_AREA,
                        MEASUREMENT__RELEASE_ORDER__NAME,
                        MEASUREMENT__RELEASE_ORDER__ORDER_NUMBER,
                        MEASUREMENT__STAGE_NUMBER,
                        MEASUREMENT__ENTITY_NUMBER,
                        MEASUREMENT__QUOTATION_NUMBER);

        // Not a subset of STRING_QUERY_FIELDS. It adds the measurement, original measurement and
        // pss release order name fields, and it drops the assigned user name, both type fields,
        // the customer area and the release order number.
        MEASUREMENT__FULLTEXT_QUERY_FIELDS =
                ImmutableSet.of(
                        EMeasurementIndexField.MEASUREMENT__STAGE_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__ENTITY_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__MEASUREMENT_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__ORIGINAL_MEASUREMENT_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__INVOICE_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__RELEASE_ORDER__NAME,
                        EMeasurementIndexField.MEASUREMENT__PSS_RELEASE_ORDER__NAME,
                        EMeasurementIndexField.MEASUREMENT__CONSTRUCTION_SITE,
                        EMeasurementIndexField.MEASUREMENT__ASSIGNED_USER_FULL_NAME
                );

        // The explicit IndexField type witness fixes the element type. Of the three entries, only
        // the release order number is also a string query field.
        NUMERIC_FIELDS =
                ImmutableSet.<IndexField>of(
                        MEASUREMENT__MEASUREMENT_NUMBER,
                        MEASUREMENT__RELEASE_ORDER__ORDER_NUMBER,
                        MEASUREMENT__PSS_RELEASE_ORDER__EXTERNAL_ID);

        // All four are string query fields too.
        ALL_NO_ANALYZER_FIELDS =
                ImmutableSet.of(
                        EMeasurementIndexField.MEASUREMENT__QUOTATION_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__INVOICE_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__STAGE_NUMBER,
                        EMeasurementIndexField.MEASUREMENT__ENTITY_NUMBER
                );

        // Must stay after both groups it reads. Twelve string fields plus three numeric ones, with
        // the shared release order number kept once, gives 14.
        CATCH_ALL_FIELDS =
                ImmutableSet.<IndexField>builder()
                        .addAll(EMeasurementIndexField.STRING_QUERY_FIELDS)
                        .addAll(EMeasurementIndexField.NUMERIC_FIELDS)
                        .build();
    }

    // ================================================================================================================

    EMeasurementIndexField(
            @NonNull final String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * The keys are exactly the normalized paths, in declaration order, including the meta, sort
     * and spellcheck names.
     */
    @Nonnull
    public static Iterable<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    /**
     * Returns defaultValue whenever the single-argument lookup finds nothing.
     */
    @NonNull
    public static EMeasurementIndexField lookup(
            @NonNull final String candidate,
            @NonNull final EMeasurementIndexField defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EMeasurementIndexField> lookup(
            @NonNull final String candidate)
    {
        final String key = key(candidate);

        return Optional.ofNullable(LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull final EMeasurementIndexField hint)
    {
        return key(hint.fieldName());
    }

    @Nonnull
    private static String key(
            @NonNull final String candidate)
    {
        // Trims, then lower-cases, matching how the keys in LOOKUP were built. Any other
        // difference from the stored path gives no match.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    // =================================================================================================================

    @Override
    @Nonnull
    public String fieldName()
    {
        return this.fieldName;
    }

    @Override
    @Nonnull
    public Iterable<IndexField> numericFields()
    {
        // Empty for every constant, independent of NUMERIC_FIELDS.
        return ImmutableList.of();
    }

    @Override
    @Nonnull
    public Iterable<IndexField> copyFields()
    {
        // Empty for every constant.
        return ImmutableList.of();
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // For example, MEASUREMENT__INVOICE_NUMBER gives "index_field.measurement.invoice_number".
        return "index_field." + fieldName();
    }
}

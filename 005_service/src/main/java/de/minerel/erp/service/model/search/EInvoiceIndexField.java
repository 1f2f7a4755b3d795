/*
 * Names the fields of the invoice search index: each constant holds the dotted path of one indexed
 * field, and a case-insensitive lookup turns a caller's field name back into its constant. Class
 * initialization creates all constants first; the static block then fills the lookup map from
 * every constant and builds the field groups that queries select from, with the catch-all group
 * last. lookup and allowedKeys read only that map. The per-constant numericFields and copyFields
 * return empty lists for every constant.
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

public enum EInvoiceIndexField implements IndexField
{
    // meta
    UNKNOWN("unknown"), _ID("_id"), _SOURCE("_source"), _TYPE("_type"), _ALL("_all"),

    // base fields
    ENTRY_TYPE("entry_type"),

    // invoice
    INVOICE__ID("invoice.id"),
    INVOICE__ENTITY_STATE("invoice.entity_state"),
    INVOICE__INVOICE_STATE("invoice.invoice_state"),
    INVOICE__INVOICE_TYPE("invoice.invoice_type"),
    INVOICE__CREATED_ON("invoice.created_on"),
    INVOICE__CREATED_BY("invoice.created_by"),
    INVOICE__UPDATED_ON("invoice.updated_on"),
    INVOICE__UPDATED_BY("invoice.updated_by"),
    INVOICE__MEASUREMENT_NUMBER("invoice.measurement_number"),
    INVOICE__STAGE_ID("invoice.stage_id"),
    INVOICE__ENTITY_ID("invoice.entity_id"),
    INVOICE__STAGE_NUMBER("invoice.stage_number"),
    INVOICE__STAGE_ALIAS("invoice.stage_alias"),
    INVOICE__ENTITY_NUMBER("invoice.entity_number"),
    INVOICE__ENTITY_ALIAS("invoice.entity_alias"),
    INVOICE__QUOTATION_NUMBER("invoice.quotation_number"),
    INVOICE__INVOICE_NUMBER("invoice.invoice_number"),
    INVOICE__COST_CENTER("invoice.cost_center"),
    INVOICE__CONTACT_PERSON("invoice.contact_person"),
    INVOICE__ORDER_NUMBER("invoice.order_number"),
    INVOICE__VOUCHER_NUMBER("invoice.voucher_number"),
    INVOICE__CREDIT_VOUCHER_NUMBER("invoice.credit_voucher_number"),
    INVOICE__CONSTRUCTION_SITE("invoice.construction_site"),
    INVOICE__INVOICE_NAME("invoice.invoice_name"),
    /**
     * Constant names don't always mirror the path: the address name and street are nested under
     * invoice_address, while the address suffix below is a flat invoice field. Lookup matches only
     * the path string.
     */
    INVOICE__INVOICE_ADDRESS_NAME("invoice.invoice_address.name"),
    INVOICE__INVOICE_ADDRESS_STREET("invoice.invoice_address.street"),
    INVOICE__INVOICE_ADDRESS_SUFFIX("invoice.invoice_address_suffix"),
    INVOICE__INVOICE_REF_ADDRESS_NAME("invoice.invoice_ref_address.name"),
    INVOICE__INVOICE_REF_ADDRESS_STREET("invoice.invoice_ref_address.street"),
    INVOICE__INVOICE_REF_ADDRESS_SUFFIX("invoice.invoice_ref_address_suffix"),
    INVOICE__INVOICE_REF_NAME("invoice.invoice_ref_name"),
    INVOICE__IMPORT_FILE_NAME("invoice.import_file_name"),
    INVOICE__ORDER_DESCRIPTION("invoice.order_description"),
    INVOICE__FINANCE_DEBTOR_ACCOUNT_NUMBER("invoice.finance_debtor_account_number"),
    INVOICE__PRIMARY_RESPONSIBLE_USER__FULL_NAME("invoice.primary_responsible_user.full_name"),
    INVOICE__PRIMARY_RESPONSIBLE_USER_ID("invoice.primary_responsible_user.id"),
    INVOICE__OTHER_INVOICE_NUMBER("invoice.other_invoice_number"),
    INVOICE__CANCELLED_ON_INVOICE_DATE("invoice.cancelled_on_invoice_date"),
    INVOICE__ER2_DOWNLOADED("invoice.er2_downloaded"),
    /**
     * The epoch fields are separate index entries next to the plain date fields, and none of them
     * is in any query group below.
     */
    INVOICE__INVOICE_DATE_EPOCH("invoice.invoice_date_epoch"),
    INVOICE__POSTING_DATE_EPOCH("invoice.posting_date_epoch"),
    INVOICE__CANCELLATION_DATE_PERIOD_EPOCH("invoice.cancellation_date_period_epoch"),
    INVOICE__INVOICE_STATE_SINCE_EPOCH("invoice.invoice_state_since_epoch"),
    INVOICE__UPDATED_ON_EPOCH("invoice.updated_on_epoch"),

    // sorting
    SORT_INVOICE__CREATED_ON("sort.invoice.created_on"),
    /**
     * Sort keys use their own sort. prefix, apart from invoice.created_on and invoice.updated_on,
     * and are in no query group.
     */
    SORT_INVOICE__UPDATED_ON("sort.invoice.updated_on"),
    SORT_INVOICE__INVOICE_DATE("sort.invoice.invoice_date"),

    // spellcheck
    SPELLCHECK__CLAZZ("spellcheck_clazz"),
    /**
     * These flat spellcheck names are shared with the measurement enum; each enum has its own
     * LOOKUP, so the same string resolves to that enum's constant.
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

    private static final Map<String, EInvoiceIndexField> LOOKUP;

    @Nonnull
    public static final Iterable<IndexField>                STRING_QUERY_FIELDS;
    @Nonnull
    public static final Iterable<EInvoiceIndexField>        INVOICE__FULLTEXT_QUERY_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                NUMERIC_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                ALL_NO_ANALYZER_FIELDS;
    @Nonnull
    public static final Iterable<IndexField>                CATCH_ALL_FIELDS;

    // =================================================================================================================
    // static

    static
    {
        // Keys are the trimmed, lower-cased paths; every declared path is already lower case, so
        // each key equals its fieldName. ImmutableMap.Builder.build throws on a duplicate key, so
        // a new constant whose normalized path repeats another would make class initialization
        // fail.
        final ImmutableMap.Builder<String, EInvoiceIndexField> builder = ImmutableMap.builder();
        for (EInvoiceIndexField value : EInvoiceIndexField.values())
        {
            builder.put(EInvoiceIndexField.key(value), value);
        }
        LOOKUP = builder.build();

        // Eighteen fields; ImmutableSet iterates in this listed order.
        STRING_QUERY_FIELDS =
                ImmutableSet.of(
                        INVOICE__MEASUREMENT_NUMBER,
                        INVOICE__STAGE_NUMBER,
                        INVOICE__ENTITY_NUMBER,
                        INVOICE__QUOTATION_NUMBER,
                        INVOICE__INVOICE_NUMBER,
                        INVOICE__CONTACT_PERSON,
                        INVOICE__ORDER_NUMBER,
                        INVOICE__CONSTRUCTION_SITE,
                        INVOICE__VOUCHER_NUMBER,
                        INVOICE__CREDIT_VOUCHER_NUMBER,
                        INVOICE__INVOICE_NAME,
                        INVOICE__INVOICE_ADDRESS_SUFFIX,
                        INVOICE__INVOICE_REF_NAME,
                        INVOICE__INVOICE_REF_ADDRESS_SUFFIX,
                        INVOICE__IMPORT_FILE_NAME,
                        INVOICE__ORDER_DESCRIPTION,
                        INVOICE__FINANCE_DEBTOR_ACCOUNT_NUMBER,
                        INVOICE__PRIMARY_RESPONSIBLE_USER__FULL_NAME);

        // A subset of STRING_QUERY_FIELDS with 13 entries: it leaves out both address suffixes,
        // the reference name, the import file name and the responsible user's full name. Its
        // element type is the enum, not IndexField.
        INVOICE__FULLTEXT_QUERY_FIELDS =
                ImmutableSet.of(
                        INVOICE__STAGE_NUMBER,
                        INVOICE__ENTITY_NUMBER,
                        INVOICE__QUOTATION_NUMBER,
                        INVOICE__INVOICE_NUMBER,
                        INVOICE__CONTACT_PERSON,
                        INVOICE__ORDER_NUMBER,
                        INVOICE__VOUCHER_NUMBER,
                        INVOICE__CREDIT_VOUCHER_NUMBER,
                        INVOICE__CONSTRUCTION_SITE,
                        INVOICE__INVOICE_NAME,
                        INVOICE__ORDER_DESCRIPTION,
                        INVOICE__FINANCE_DEBTOR_ACCOUNT_NUMBER,
                        INVOICE__MEASUREMENT_NUMBER);

        // The measurement number is the only numeric field and is also in STRING_QUERY_FIELDS.
        NUMERIC_FIELDS =
                ImmutableSet.of(INVOICE__MEASUREMENT_NUMBER);

        // Both entries are also string query fields.
        ALL_NO_ANALYZER_FIELDS =
                ImmutableSet.of(EInvoiceIndexField.INVOICE__QUOTATION_NUMBER, EInvoiceIndexField.INVOICE__INVOICE_NUMBER);

        // Reads STRING_QUERY_FIELDS and NUMERIC_FIELDS, so it must stay after both assignments.
        // The set keeps the shared measurement number once: 18 + 1 - 1 = 18 fields.
        CATCH_ALL_FIELDS =
                ImmutableSet.<IndexField>builder()
                        .addAll(EInvoiceIndexField.STRING_QUERY_FIELDS)
                        .addAll(EInvoiceIndexField.NUMERIC_FIELDS)
                        .build();
    }

    // ================================================================================================================

    EInvoiceIndexField(
            @NonNull final String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Returns the map's key view in declaration order; it includes the meta, sort and spellcheck
     * names as well as invoice paths.
     */
    @Nonnull
    public static Iterable<String> allowedKeys()
    {
        return EInvoiceIndexField.LOOKUP.keySet();
    }

    /**
     * For example, a candidate that matches no path, such as "order_no" with UNKNOWN as default,
     * returns UNKNOWN.
     */
    @NonNull
    public static EInvoiceIndexField lookup(
            @NonNull final String candidate,
            @NonNull final EInvoiceIndexField defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EInvoiceIndexField> lookup(
            @NonNull final String candidate)
    {
        final String key = key(candidate);

        return Optional.ofNullable(EInvoiceIndexField.LOOKUP.get(key));
    }

    @Nonnull
    private static String key(
            @NonNull final EInvoiceIndexField hint)
    {
        return key(hint.fieldName());
    }

    @Nonnull
    private static String key(
            @NonNull final String candidate)
    {
        // Only surrounding whitespace and letter case are ignored. Inner spaces, or an underscore
        // in place of a dot, still find no match.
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
        // Empty for every constant, whatever the static NUMERIC_FIELDS group holds.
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
        // For example, INVOICE__INVOICE_NUMBER gives "index_field.invoice.invoice_number". The
        // code uses the raw fieldName, which for every declared constant equals its lookup key.
        return "index_field." + fieldName();
    }
}

/*
 * Each constant names one measurement field whose changes the history can track. A constant
 * carries a prefix that groups nested fields, a field name, a flag for whether all attributes must
 * be visible, and an optional translation prefix. A static map keyed by the lowercased
 * "prefix.name" (or just the name when the prefix is blank) resolves incoming field names back to
 * constants. Lookups never return null: any unmatched key yields UNKNOWN.
 */
package de.minerel.erp.service.model.internal.history;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration of all fields allowed to track on a history scope
 */
public enum EMeasurementHistoryField implements HistoryField {

    // UNKNOWN - fallback for unknown fields
    UNKNOWN("", "n/a", false),

    NOTE("", "genericNote", false),

    /* regular here */
    MEASUREMENT_NUMBER("", "measurementNumber", false),

    ASSIGNED_USER__ID("", "assignedUserId", false),
    ASSIGNED_USER__USERNAME("", "assignedUserName", false),
    ASSIGNED_USER__FULL_NAME("", "assignedFullName", false),

    QUOTATION__ID("", "quotationId", false),
    QUOTATION__QUOTATION_NUMBER("", "quotationNumber", false),

    INVOICE__ID("", "invoiceId", false),
    INVOICE__INVOICE_NUMBER("", "invoiceNumber", false),

    /**
     * These three are the only constants with a translation prefix, which makes them translatable,
     * and translationPrefix() returns that prefix for them.
     */
    MEASUREMENT_STATE__MEASUREMENT_STATE("", "measurementState", false, "enum.measurement_state."),
    MEASUREMENT_TYPE("", "measurementType", false, "enum.measurement_type."),
    MEASUREMENT_VIEW_TYPE("", "measurementViewType", false, "enum.measurement_view_type."),

    REMARKS("", "remarks", false),
    REMARKS_INTERNAL("", "remarksInternal", false),
    CONSTRUCTION_SITE("", "constructionSite", false),
    PERSON_RESPONSIBLE_AT_CUSTOMER("", "personResponsibleAtCustomer", false),
    CUSTOMER_AREA("", "customerArea", false),

    PROJECT_EXECUTION_START_DATE("", "projectExecutionStartDate", false),
    PROJECT_EXECUTION_END_DATE("", "projectExecutionEndDate", false),

    ACCOUNTING_MONTH("", "accountingMonth", false),
    ACCOUNTING_MONTH_PLANNED("", "accountingMonthPlanned", false),

    SQUAD_WAGE_OVERALL("", "squadWageOverall", false),
    /**
     * This constant and the next two are the only ones that set the all-attributes-visible flag.
     */
    VALUE_OVERALL("", "valueOverall", true),
    COMPANY_WAGE_OVERALL("", "companyWageOverall", true),
    MATERIAL_PURCHASE_PRICE_OVERALL("", "materialPurchasePriceOverall", true),

    /**
     * A non-blank prefix is keyed as "releaseorder.name", which keeps it apart from any unprefixed
     * "name".
     */
    RELEASE_ORDER__NAME("releaseOrder", "name", false),
    RELEASE_ORDER__ORDER_NUMBER("releaseOrder", "orderNumber", false),
    RELEASE_ORDER__PSS_RO__ID("releaseOrder", "pssReleaseOrderId", false),
    RELEASE_ORDER__PSS_RO__STATE("releaseOrder", "pssReleaseOrderState", false),

    /* nested here */
    MEASUREMENT_POSITION__SPN("position", "surrogatePositionNumber", false),
    MEASUREMENT_POSITION__SHORT_TEXT("position", "shortText", false),
    MEASUREMENT_POSITION__AMOUNT("position", "amount", false),
    MEASUREMENT_POSITION__FACTOR1("position", "factor1", false),
    MEASUREMENT_POSITION__FACTOR2("position", "factor2", false),
    MEASUREMENT_POSITION__FACTOR3("position", "factor3", false),
    MEASUREMENT_POSITION__REMARKS("position", "remarks", false);

    private final String fieldPrefix;
    private final String fieldName;
    private final boolean requiresAllAttributesVisible;
    private final String translationPrefix;

    /**
     * Storing "" as the translation prefix makes isTranslatable() return false for every constant
     * built through this constructor.
     */
    EMeasurementHistoryField(final String fieldPrefix, final String fieldName, final boolean requiresAllAttributesVisible) {
        this.fieldPrefix = fieldPrefix;
        this.fieldName = fieldName;
        this.requiresAllAttributesVisible = requiresAllAttributesVisible;
        this.translationPrefix = "";
    }

    EMeasurementHistoryField(final String fieldPrefix, final String fieldName, final boolean requiresAllAttributesVisible, final String translationPrefix) {
        this.fieldPrefix = fieldPrefix;
        this.fieldName = fieldName;
        this.requiresAllAttributesVisible = requiresAllAttributesVisible;
        this.translationPrefix = translationPrefix;
    }

    @Override
    public boolean isRequireAllAttributesVisible() {
        return this.requiresAllAttributesVisible;
    }

    @Override
    public boolean isTranslatable() {
        return StringUtils.isNotBlank(this.translationPrefix);
    }

    @Override
    @Nonnull
    public String translationPrefix() {
        return StringUtils.trimToEmpty(this.translationPrefix);
    }

    @Override
    @Nonnull
    public String fieldName() {
        return this.fieldName;
    }

    @Override
    @Nonnull
    public String fieldPrefix() {
        return StringUtils.trimToEmpty(this.fieldPrefix);
    }

    @Override
    @Nonnull
    public String messageCode() {
        // For example, NOTE gives "measurement.note" and RELEASE_ORDER__NAME gives
        // "measurement.release_order__name", because the key comes from the constant's name rather
        // than its field name.
        return "measurement" + "." + key(this);
    }

    @Nonnull
    private static String key(@NonNull final EMeasurementHistoryField value) {
        return key(value.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Keys are the lowercased lookupKey of each constant; for example, MEASUREMENT_NUMBER maps
     * from "measurementnumber" and UNKNOWN from "n/a".
     */
    private static final Map<String, EMeasurementHistoryField> FIELD_MAPPING;

    static {
        final ImmutableMap.Builder<String, EMeasurementHistoryField> builder = ImmutableMap.builder();
        // ImmutableMap.Builder.build throws on a duplicate key, so each prefix and name pair must
        // stay unique or class initialisation fails.
        Arrays.stream(EMeasurementHistoryField.values())
                .forEach(item -> builder.put(lookupKey(StringUtils.trimToEmpty(item.fieldPrefix), StringUtils.trimToEmpty(item.fieldName)), item));

        FIELD_MAPPING = builder.build();
    }

    private static String lookupKey(@NonNull final String fieldPrefix, @NonNull final String fieldName) {
        // A blank prefix gives a key with no dot, so lookup(" ", "remarks") resolves to REMARKS
        // and not MEASUREMENT_POSITION__REMARKS.
        if (StringUtils.isBlank(fieldPrefix)) {
            return StringUtils.lowerCase(fieldName);
        }

        return String.format("%s.%s", StringUtils.lowerCase(fieldPrefix), StringUtils.lowerCase(fieldName));
    }

    @Nonnull
    public static EMeasurementHistoryField lookup(@NonNull final String fieldPrefix, @NonNull final String fieldName) {
        // Both arguments are lowercased, so the match ignores case; "Position" with "ShortText"
        // finds MEASUREMENT_POSITION__SHORT_TEXT.
        final String lookupKey = lookupKey(fieldPrefix, fieldName);
        return FIELD_MAPPING.getOrDefault(lookupKey, EMeasurementHistoryField.UNKNOWN);
    }

    @Nonnull
    public static EMeasurementHistoryField lookup(@NonNull final String fieldName) {
        // This is the same as passing an empty prefix, so only unprefixed constants can match.
        final String lookupKey = lookupKey("", fieldName);
        return FIELD_MAPPING.getOrDefault(lookupKey, EMeasurementHistoryField.UNKNOWN);
    }

}

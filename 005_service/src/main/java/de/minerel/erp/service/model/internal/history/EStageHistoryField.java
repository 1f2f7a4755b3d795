/*
 * Enumerates the stage and stage-position attributes whose changes are recorded in history, each
 * with an optional prefix, a field name, a visibility flag and an optional translation prefix.
 * When the class initialises, a static block indexes every constant under a lowercased key of the
 * form "name" or "prefix.name". The two lookup methods build the same key from caller input and
 * return UNKNOWN on a miss. messageCode derives a message key from the constant name instead of
 * the field name. FIELDS_NOT_PERSISTED_IN_HISTORY names a set holding only the position long text
 * field.
 */
package de.minerel.erp.service.model.internal.history;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Every constant must map to a distinct lowercased prefix and name pair; two constants with the
 * same pair, even if they differ only in letter case, make ImmutableMap.Builder.build throw, and
 * the enum then fails to initialise on first use.
 */
public enum EStageHistoryField implements HistoryField {


     /**
      * Fallback returned by both lookup methods when no key matches; its own key "n/a" is also
      * indexed, so looking up that name yields it directly.
      */
     UNKNOWN("", "n/a", false)
    ,NOTE("", "genericNote", false)

    /**
     * Stage values
     */
    ,STAGE__Q_NUMBER("", "qNumber", false)
    ,STAGE__ALIAS("", "alias", false)
    ,STAGE__ORDER_VALUE("", "orderValue", true)
    ,STAGE__ORDER_VALUE_ESTIMATE("", "orderValueEstimate", true)
    ,STAGE__BUDGET_OVERDRAFT_PERCENT("", "budgetOverdraftPercent", true)
    ,STAGE__BUDGET_OVERDRAFT_VALUE("", "budgetOverdraftValue", true)
    ,STAGE__ORDER_VALUE_WITH_DISCOUNT("", "orderValueWithDiscount", true)
    ,STAGE__GENERAL_DISCOUNT("", "generalDiscount", true)
    ,STAGE__MATERIAL_PERCENTAGE_MIN("", "materialPercentageMin", true)
    ,STAGE__MATERIAL_PERCENTAGE_STANDARD("", "materialPercentageStandard", true)
    ,STAGE__WAGE_PERCENTAGE_MIN("", "wagePercentageMin", true)
    ,STAGE__WAGE_PERCENTAGE_STANDARD("", "wagePercentageStandard", true)
    ,STAGE__QUOTATION_DATE("", "quotationDate", true)
    ,STAGE__QUOTATION_OPENING_DATE("", "quotationOpeningDate", true)
    ,STAGE__INQUIRY_DATE("", "inquiryDate", true)
    ,STAGE__PROCUREMENT_NUMBER("", "procurementNumber", true)
    ,STAGE__SUBMISSION_DATE_TIME("", "submissionDateTime", true)
    ,STAGE__FLAG_WITHOUT_SUBMISSION_DEADLINE("", "flagWithoutSubmissionDeadline", true)

    ,STAGE__PLANNED_SUBMISSION_DATE("", "plannedSubmissionDate", true)
    ,STAGE__SUBMISSION_OF_BID_DATE("", "submissionOfBidDate", true)
    ,STAGE__PLACEMENT_OF_ORDER_DUTY_DATE("", "placementOfOrderDutyDate", true)
    ,STAGE__BINDING_PERIOD_DATE("", "bindingPeriodDate", true)

    ,STAGE__COMMISSION_TYPE("", "commissionType", true, "enum.commission_type.")
    ,STAGE__INQUIRY_TYPE("", "inquiryType", true, "enum.inquiry_type.")
    ,STAGE__INQUIRY_RECEIVE_TYPE("", "inquiryReceiveType", true, "enum.inquiry_receive_type.")
    ,STAGE__QUOTATION_SUBMISSION_TYPE("", "quotationSubmissionType", true, "enum.quotation_submission_type.")

    ,STAGE__COMMISSION_DATE("", "commissionDate", true)
    ,STAGE__COMMISSION_ACTIVE_START_DATE("", "commissionActiveStartDate", true)
    ,STAGE__COMMISSION_ACTIVE_END_DATE("", "commissionActiveEndDate", true)

    ,STAGE__ORDER_NUMBER("", "orderNumber", true)
    ,STAGE__PROJECT_EXECUTION_START_DATE("", "projectExecutionStartDate", true)
    ,STAGE__PROJECT_EXECUTION_END_DATE("", "projectExecutionEndDate", true)

    ,STAGE__HEADLINE_G1("", "headlineG1", true)
    ,STAGE__HEADLINE_G2("", "headlineG2", true)
    ,STAGE__HEADLINE_G3("", "headlineG3", true)
    ,STAGE__HEADLINE_G4("", "headlineG4", true)

    ,STAGE__FLAG_MEASUREMENT_WITHOUT_COMMISSION_NUMBER_ALLOWED(
        "", "flagMeasurementWithoutCommissionNumberAllowed", true
)
    ,STAGE__FLAG_DISCOUNT_FEE_POSITIONS("", "flagDiscountFeePositions", true)
    ,STAGE__FLAG_B2B("", "flagB2B", true)

    ,STAGE__ORDER_DESCRIPTION_CUSTOMER("", "orderDescriptionCustomer", true)
    ,STAGE__ORDER_DESCRIPTION_INTERNAL("", "orderDescriptionInternal", true)

    ,STAGE__FINANCE_TIME_FOR_PAYMENT("", "financeTimeForPayment", true)
    ,STAGE__FINANCE_CASH_DISCOUNT_TIME1("", "financeCashDiscountTime1", true)
    ,STAGE__FINANCE_CASH_DISCOUNT1("", "financeCashDiscount1", true)
    ,STAGE__FINANCE_CASH_DISCOUNT_TIME2("", "financeCashDiscountTime2", true)
    ,STAGE__FINANCE_CASH_DISCOUNT2("", "financeCashDiscount2", true)
    ,STAGE__FINANCE_VAT("", "financeVAT", true)

    ,STAGE__FINANCE_DEFAULT_INVOICE_TYPE("", "financeDefaultInvoiceType", true, "enum.invoice_type.")
    ,STAGE__FINANCE_FLAG_SUBCONTRACTOR("", "financeFlagSubcontractor", true)
    ,STAGE__FINANCE_ROUTING_REFERENCE_ID("", "financeRoutingReferenceId", true)

    ,STAGE__PDF_EXTRACTOR_TYPE("", "pdfExtractorType", true, "enum.pdf_extract_type.")

    ,STAGE__STAGE_TYPE("", "stageType", true, "enum.stage_type.")
    ,STAGE__STAGE_STATE("", "stageState", true, "enum.stage_state.")
    ,STAGE__ARCHIVE_REASON("", "archiveReason", true)

    ,STAGE__PRICE_WITHOUT_DISCOUNT_SUM("", "priceWithoutDiscountSum", true)
    ,STAGE__PRICE_WITH_DISCOUNT_SUM("", "priceWithDiscountSum", true)

    ,STAGE__SQUAD_WAGE_SUM("", "squadWageSum", true)
    ,STAGE__COMPANY_WAGE_SUM("", "companyWageSum", true)

    ,STAGE__MATERIAL_PURCHASE_PRICE_SUM("", "materialPurchasePriceSum", true)
    ,STAGE__MATERIAL_SELLING_PRICE_SUM("", "materialSellingPriceSum", true)

    ,STAGE__EXTERNAL_SERVICE_PURCHASE_PRICE_SUM("", "externalServicePurchasePriceSum", true)
    ,STAGE__EXTERNAL_SERVICE_SELLING_PRICE_SUM("", "externalServiceSellingPriceSum", true)

    ,STAGE__WAGE_PERCENTAGE_WEIGHTED_AVERAGE("", "wagePercentageWeightedAverage", true)
    ,STAGE__MATERIAL_PERCENTAGE_WEIGHTED_AVERAGE("", "materialPercentageWeightedAverage", true)
    ,STAGE__EXTERNAL_SERVICE_PERCENTAGE_WEIGHTED_AVERAGE("", "externalServicePercentageWeightedAverage", true)

    ,STAGE__VAT_VALUE_WITHOUT_DISCOUNT_SUM("", "vatValueWithoutDiscountSum", true)
    ,STAGE__VAT_VALUE_WITH_DISCOUNT_SUM("", "vatValueWithDiscountSum", true)

    ,STAGE__PRICE_GROSS_WITHOUT_DISCOUNT_SUM("", "priceGrossWithoutDiscountSum", true)
    ,STAGE__PRICE_GROSS_WITH_DISCOUNT_SUM("", "priceGrossWithDiscountSum", true)

    /**
     * Special field which allows to track the taxKey in case of changes on this field
     */
    ,STAGE__FINANCE_TAX_KEY_NAME("financeTaxKey", "name", true)
    ,STAGE__FINANCE_TAX_KEY_VALUE("financeTaxKey", "taxKey", true)
    ,STAGE__FINANCE_TAX_KEY_VAT("financeTaxKey", "vat", true)

    /**
     * Fields which represent changes in relation to their ids
     */
    ,STAGE__CONTACT_PERSON_TEXT("", "contactPerson", true)
    ,STAGE__ADDRESS_TEXT("", "address", true)
    ,STAGE__INVOICE_ADDRESS_TEXT("", "invoiceAddress", true)
    ,STAGE__CUSTOMER_TEXT("", "customer", true)
    ,STAGE__CUSTOMER_INVOICE_TEXT("", "customerInvoice", true)

    /**
     * Stage Position values
     */
    ,STAGE__POSITION__G1("position", "groupingElementLevel1", true)
    ,STAGE__POSITION__G2("position", "groupingElementLevel2", true)
    ,STAGE__POSITION__G3("position", "groupingElementLevel3", true)
    ,STAGE__POSITION__G4("position", "groupingElementLevel4", true)
    ,STAGE__POSITION__POSNR("position", "positionNumber", true)
    ,STAGE__POSITION__ALT("position", "alternativePositionType", true, "enum.alternative_position_type.")
    ,STAGE__POSITION__SPN("position", "surrogatePositionNumber", true)
    ,STAGE__POSITION__ORDERED_AMOUNT("position", "orderedAmount", true)
    ,STAGE__POSITION__SHORT_TEXT("position", "shortText", true)
    ,STAGE__POSITION__LONG_TEXT("position", "longText", true)
    ,STAGE__POSITION__MATERIAL_PP_PU("position", "materialWholesalePriceIncludingDiscountPerItem", true)
    ,STAGE__POSITION__MATERIAL_PP_AGG("position", "materialWholesalePriceIncludingDiscountAggregated", true)
    ,STAGE__POSITION__MATERIAL_PERCENTAGE("position", "materialPercentage", true)
    ,STAGE__POSITION__MATERIAL_SP_PU("position", "materialSellingPricePerUnit", true)
    ,STAGE__POSITION__MATERIAL_SP_AGG("position", "materialSellingPriceAggregated", true)
    ,STAGE__POSITION__WAGE_PU("position", "squadWagePerUnit", true)
    ,STAGE__POSITION__WAGE_AGG("position", "squadWageAggregated", true)
    ,STAGE__POSITION__WAGE_FACTOR("position", "wagePercentage", true)
    ,STAGE__POSITION__COMPANY_WAGE_PU("position", "companyWagePerItem", true)
    ,STAGE__POSITION__COMPANY_WAGE_AGG("position", "companyWageAggregated", true)
    ,STAGE__POSITION__ES_PP_PU("position", "externalServicePurchasePricePerUnit", true)
    ,STAGE__POSITION__ES_PP_AGG("position", "externalServicePurchasePriceAggregated", true)
    ,STAGE__POSITION__ES_SURPLUS("position", "externalServicePercentage", true)
    ,STAGE__POSITION__ES_SP_PU("position", "externalServiceSellingPricePerUnit", true)
    ,STAGE__POSITION__ES_SP_AGG("position", "externalServiceSellingPriceAggregated", true)
    ,STAGE__POSITION__PRICE_PU("position", "pricePerUnit", true)
    ,STAGE__POSITION__PRICE_AGG("position", "priceAggregated", true)
    ,STAGE__POSITION__FEE_POSITION("position", "flagFeePosition", true)
    ,STAGE__POSITION__REMARKS("position", "remarks", true)
    ,STAGE__POSITION__BIDDER_COMPLEMENT("position", "bidderComplement", true)
    ,STAGE__POSITION__EXTERNAL_POSITION_NUMBER("position", "positionNumberExternal", true)
    ;

    /**
     * Groups the field: empty for attributes of the stage itself, "position" for per-position
     * attributes and "financeTaxKey" for the three tax key sub-attributes; the prefix is trimmed
     * wherever it is read.
     */
    private final String fieldPrefix;
    /**
     * Attribute name as given to the constructor; the index trims and lowercases it, but
     * fieldName() returns it unchanged.
     */
    private final String fieldName;
    /**
     * False only for UNKNOWN, NOTE, STAGE__Q_NUMBER and STAGE__ALIAS; every other constant passes
     * true.
     */
    private final boolean requiresAllAttributesVisible;
    /**
     * Empty for constants built with the three-argument constructor; otherwise a dotted prefix
     * such as "enum.stage_type.", which makes isTranslatable() true.
     */
    private final String translationPrefix;

    /**
     * Maps a lookup key to its constant and cannot change once built; for example
     * "position.shorttext" maps to STAGE__POSITION__SHORT_TEXT and "qnumber" to STAGE__Q_NUMBER.
     */
    private final static Map<String, EStageHistoryField> FIELD_MAPPING;
    static {
        // Filled in a static block because enum constructors cannot read non-constant static
        // fields; all constants already exist when this block runs, so values() returns the
        // complete set.
        final ImmutableMap.Builder<String, EStageHistoryField> builder = ImmutableMap.builder();
        Arrays
                .stream(EStageHistoryField.values())
                .forEach(item -> builder
                        .put(
                                lookupKey(
                                        StringUtils.trimToEmpty(item.fieldPrefix)
                                        , StringUtils.trimToEmpty(item.fieldName)
                            )
                            , item
                        )
                );
        FIELD_MAPPING = builder.build();
    }

    /**
     * Used by constants without translation; it stores an empty translation prefix so
     * isTranslatable() reports false.
     */
    EStageHistoryField(final String fieldPrefix, final String fieldName, final boolean requiresAllAttributesVisible) {
        this.fieldPrefix = fieldPrefix;
        this.fieldName = fieldName;
        this.requiresAllAttributesVisible = requiresAllAttributesVisible;
        this.translationPrefix = "";
    }

    /**
     * Used by the enum-valued constants that carry a translation prefix.
     */
    @SuppressWarnings("SameParameterValue")
    EStageHistoryField(final String fieldPrefix, final String fieldName, final boolean requiresAllAttributesVisible,
                       final String translationPrefix) {
        this.fieldPrefix = fieldPrefix;
        this.fieldName = fieldName;
        this.requiresAllAttributesVisible = requiresAllAttributesVisible;
        this.translationPrefix = translationPrefix;
    }

    @Override
    public boolean isRequireAllAttributesVisible() {
        return this.requiresAllAttributesVisible;
    }

    /**
     * True only when the translation prefix contains non-whitespace text, so a prefix made only of
     * spaces counts as untranslatable.
     */
    @Override
    public boolean isTranslatable() {
        return StringUtils.isNotBlank(this.translationPrefix);
    }

    @Nonnull
    @Override
    public String translationPrefix() {
        return StringUtils.trimToEmpty(this.translationPrefix);
    }

    /**
     * Returns the raw constructor value, untrimmed and in its original case, for example
     * "orderValue".
     */
    @Nonnull
    @Override
    public String fieldName() {
        return this.fieldName;
    }

    /**
     * Trimmed to empty, so stage-level constants report "" rather than null.
     */
    @Nonnull
    @Override
    public String fieldPrefix() {
        return StringUtils.trimToEmpty(this.fieldPrefix);
    }

    /**
     * Built from the constant name, not the field name: STAGE__ORDER_VALUE gives
     * "stage.stage__order_value" and NOTE gives "stage.note".
     */
    @Nonnull
    @Override
    public String messageCode() {
        return "stage." + key(this);
    }

    @Nonnull
    private static String key(@NonNull final EStageHistoryField value) {
        return key(value.name());
    }

    /**
     * Trims, then lowercases; trimToEmpty has already replaced null with an empty string, so the
     * result is never null.
     */
    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    /**
     * Shared by the index and both lookups so that keys match regardless of case. For example,
     * ("Position", "ShortText") becomes "position.shorttext", while a blank prefix drops the dot
     * and ("", "qNumber") yields "qnumber". Unlike the index build, this method does not trim its
     * inputs.
     */
    private static String lookupKey(@NonNull final String fieldPrefix, @NonNull final String fieldName) {
        if (StringUtils.isBlank(fieldPrefix)) {
            return StringUtils.lowerCase(fieldName);
        }
        return String.format("%s.%s", StringUtils.lowerCase(fieldPrefix), StringUtils.lowerCase(fieldName));
    }

    /**
     * Resolves a prefixed attribute; padded or unknown input falls back to UNKNOWN rather than
     * throwing, while a null argument is rejected by Lombok with a NullPointerException.
     */
    @Nonnull
    public static EStageHistoryField lookup(@NonNull final String fieldPrefix, @NonNull final String fieldName) {
        final String lookupKey = ((lookupKey(fieldPrefix, fieldName)));
        return FIELD_MAPPING.getOrDefault(lookupKey, UNKNOWN);
    }

    /**
     * Equivalent to lookup("", fieldName), so it only finds constants with a blank prefix; a
     * position field name such as "shortText" returns UNKNOWN here.
     */
    @Nonnull
    public static EStageHistoryField lookup(@NonNull final String fieldName) {
        final String lookupKey = ((lookupKey("", fieldName)));
        return FIELD_MAPPING.getOrDefault(lookupKey, UNKNOWN);
    }

    /**
     * Exposed as an Iterable over an immutable set whose only member is
     * STAGE__POSITION__LONG_TEXT; it is initialised after FIELD_MAPPING in textual order, and
     * neither depends on the other.
     */
    @Nonnull
    public static final Iterable<EStageHistoryField> FIELDS_NOT_PERSISTED_IN_HISTORY =
            ImmutableSet.of(STAGE__POSITION__LONG_TEXT)
    ;

}

/*
 * Maps export file kinds to case-insensitive string keys. The static block lowercases each
 * constant name into an immutable map, and every lookup variant trims and lowercases the input the
 * same way before reading that map. lookup returns an Optional, the two-argument form falls back
 * to a given default, and lookupFailing throws through Validator.throwEnumException, listing
 * allowedKeys. messageCode builds a translation code from the same key.
 */
package de.minerel.erp.service.model.internal.payroll;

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

public enum EExportFileName implements Translatable {

    UNKNOWN,

    PAYROLL_ATTENDANCE_PDF,
    PAYROLL_ATTENDANCE_BY_CC_PDF,
    PAYROLL_REPORT_PDF,
    PAYROLL_SLIP_PDF,
    PAYROLL_SLIPS_AS_PDF,
    PAYROLL_SLIPS_AS_ZIP,
    INVOICES_AS_ER2_NORMAL,
    INVOICES_AS_ER2_COMPANY_GROUP,
    INVOICES_AS_ZIP_ER2,
    INVOICES_AS_XLSX,
    INVOICES_AS_ZIP,
    INVOICE_AS_PDF,
    INVOICE_AS_XML,
    INVOICE_AS_ZIP,
    INVOICE_MEASUREMENT,
    MEASUREMENT_AS_XLSX,
    MEASUREMENT_AS_D11,
    MEASUREMENT_AS_X31,
    MEASUREMENT_AS_CSV,
    MEASUREMENT_AS_PDF,
    MEASUREMENT_PRELIMINARY_AS_PDF,
    PAYROLL_BAD_WEATHER_BY_CC_PDF,
    PAYROLL_BAD_WEATHER_PDF,
    PAYROLL_SLIP_ZIP,
    QSTAGE_AS_PDF,
    QSTAGE_AS_X84,
    QSTAGE_AS_XLSX,
    NAL_GROUPED_AS_XLSX,
    NAL_UNGROUPED_AS_XLSX,
    QUOTATION__BOQ_MEASUREMENT_TEMPLATE_AS_XLSX,
    PROJECT_BASED_WAGE_EXPORT_AS_XLSX,
    SALES_REVENUE_CORRECTION_DETAIL,
    SALES_REVENUE_CORRECTION_GROUPED,
    SALES_REVENUE_CORRECTION_XLS,
    SALES_REVENUE_CORRECTION_ZIP,

    ;

    /**
     * Filled once in the static block after all constants exist; build() rejects duplicate keys,
     * so a new constant whose lowercased name collides with an existing one breaks class
     * initialization.
     */
    private static final Map<String, EExportFileName> LOOKUP;

    static {
        final ImmutableMap.Builder<String, EExportFileName> builder = ImmutableMap.builder();
        for (final EExportFileName value : EExportFileName.values()) {
            final String key = key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        // Keys come back in declaration order, because ImmutableMap keeps insertion order, and the
        // returned set cannot be modified.
        return LOOKUP.keySet();
    }

    @NonNull
    public static EExportFileName lookup(@NonNull final String candidate, @NonNull final EExportFileName defaultValue) {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EExportFileName> lookup(@NonNull final String candidate) {
        // Example: " Payroll_Report_PDF " becomes payroll_report_pdf and resolves to
        // PAYROLL_REPORT_PDF; an empty or blank string becomes an empty key and yields an empty
        // Optional.
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EExportFileName lookupFailing(@NonNull final String candidate) {
        final Optional<EExportFileName> candidateEnum = lookup(candidate);
        if (candidateEnum.isEmpty()) {
            // The raw candidate, not the normalized key, is passed on, together with a reference
            // to allowedKeys for the error details.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_ITEM_XLS_TEMPLATE),
                    candidate,
                    EExportFileName.class,
                    EExportFileName::allowedKeys
            );
        } else {
            return candidateEnum.get();
        }
    }

    @Nonnull
    private static String key(@NonNull final EExportFileName item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: PAYROLL_SLIP_PDF gives enum.export.file.name.payroll_slip_pdf.
        return "enum.export.file.name." + key(this);
    }

}

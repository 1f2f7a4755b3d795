/*
 * Turns free-form strings into attachment-type constants and gives each constant a translation
 * code. A static block fills one immutable map, keyed by each constant's name after trimming and
 * lower-casing. The three lookup methods normalize the candidate the same way and read that map.
 * They differ only on a miss: one returns empty, one returns the caller's default, one throws.
 */
package de.minerel.erp.service.model.jpa.invoice;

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

public enum EInvoiceAttachmentType implements Translatable {

    UNKNOWN,
    PDF_VOUCHER_UPLOAD,
    ATTACHMENT,
    ;

    /**
     * Filled once during class initialization and never changed afterwards, e.g.
     * PDF_VOUCHER_UPLOAD is stored under "pdf_voucher_upload".
     */
    private static final Map<String, EInvoiceAttachmentType> LOOKUP;

    static {
        ImmutableMap.Builder<String, EInvoiceAttachmentType> builder = ImmutableMap.builder();
        for (EInvoiceAttachmentType value : EInvoiceAttachmentType.values()) {
            String key = key(value);
            builder.put(key, value);
        }
        // ImmutableMap's build() rejects duplicate keys, so two constants that normalize to the
        // same key would make class initialization fail.
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    /**
     * A null candidate or default fails the Lombok null check with NullPointerException. An
     * unmatched candidate such as "pdf" yields defaultValue.
     */
    public static @NonNull EInvoiceAttachmentType lookup(@NonNull final String candidate, @NonNull final EInvoiceAttachmentType defaultValue) {
        final Optional<EInvoiceAttachmentType> candidate1 = lookup(candidate);
        return candidate1.orElse(defaultValue);
    }

    public static @NonNull Optional<EInvoiceAttachmentType> lookup(@NonNull final String candidate) {
        String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    public static @NonNull EInvoiceAttachmentType lookupFailing(@NonNull final String candidate) {
        final Optional<EInvoiceAttachmentType> measurementViewTypeCandidate = lookup(candidate);
        if (measurementViewTypeCandidate.isEmpty()) {
            // The thrown exception is built by Validator.throwEnumException, which receives the
            // raw candidate and a reference to allowedKeys for describing accepted input.
            throw Validator
                    .throwEnumException(
                            FieldNamesFactory.simpleFieldName(EField.INVOICE__INVOICE_NUMBER_GROUP),
                            candidate,
                            EInvoiceAttachmentType.class,
                            EInvoiceAttachmentType::allowedKeys
                    );
        }
        return measurementViewTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EInvoiceAttachmentType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        // Trimming comes before lower-casing, so " Attachment " and "ATTACHMENT" both become
        // "attachment". Blank input becomes "" and matches no constant.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Example: ATTACHMENT yields "enum.invoice_number_group.attachment".
        return "enum.invoice_number_group." + key(this);
    }

}

/*
 * Lists the supported PDF extraction kinds and maps text to them without regard to case or
 * surrounding whitespace. At class load it builds a map from lower-cased constant names. On top of
 * lookup with an Optional or a default, lookupFailing raises a validation error naming the
 * QSTAGE__PDF_EXTRACT_TYPE field, the rejected text and the allowed keys. Message codes are built
 * from the lower-cased key.
 */
package de.minerel.erp.service.model.internal.invoice;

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

public enum EPdfExtractType implements Translatable {
    NONE, TELEKOM, STROMNETZ_BERLIN, BVG;

    private static final Map<String, EPdfExtractType> LOOKUP;

    static {

        ImmutableMap.Builder<String, EPdfExtractType> builder = ImmutableMap.builder();

        for (EPdfExtractType value : values()) {
            String key = key(value);
            builder.put(key, value);
        }

        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys() {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EPdfExtractType lookup(@NonNull final String candidate, @NonNull final EPdfExtractType defaultValue) {
        return EPdfExtractType.lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EPdfExtractType> lookup(@NonNull final String candidate) {
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EPdfExtractType lookupFailing(@NonNull final String candidate) {
        final Optional<EPdfExtractType> typeCandidate = EPdfExtractType.lookup(candidate);

        if (typeCandidate.isEmpty()) {
            // The call's result must be a Throwable for throw to compile; throwing here also ends
            // the branch, so get() below runs only on a present value.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.QSTAGE__PDF_EXTRACT_TYPE),
                                               candidate,
                                               EPdfExtractType.class,
                                               EPdfExtractType::allowedKeys);
        }

        return typeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EPdfExtractType item) {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate) {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode() {
        // Built from the lower-cased key, so NONE gives enum.pdf_extract_type.none, whereas
        // EEndOfDayType appends the raw upper-case name.
        return "enum.pdf_extract_type." + key(this);
    }
}

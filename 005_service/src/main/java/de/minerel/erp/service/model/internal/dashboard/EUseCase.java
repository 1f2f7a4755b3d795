/*
 * Resolves text into use case constants without regard to case or surrounding whitespace: a static
 * table built once keys each constant by its trimmed, lowercased name, and each candidate is
 * normalized the same way before lookup. Callers choose an Optional result, a fallback default or
 * a validation exception, and messageCode reuses the same key.
 */
package de.minerel.erp.service.model.internal.dashboard;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.service.validator.Validator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * the use case a statistic / dashboard is used in
 */
public enum EUseCase implements Translatable
{
    UNKNOWN,
    WIDGET, PAGE;

    private static final Map<String, EUseCase> LOOKUP;

    /**
     * Each constant's key goes through the same normalization as incoming candidates, so WIDGET is
     * stored under widget and both sides always agree.
     */
    static
    {
        final ImmutableMap.Builder<String, EUseCase> builder = ImmutableMap.builder();
        for (final EUseCase value : values())
        {
            final String key = EUseCase.key(value);
            builder.put(key, value);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EUseCase lookup(@NonNull final String candidate, @NonNull final EUseCase defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EUseCase> lookup(@NonNull final String candidate)
    {
        // For example " Page " becomes page and resolves to PAGE, while a blank or unmatched
        // string yields an empty Optional.
        final String key = key(candidate);
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EUseCase lookupFailing(@NonNull final String candidate)
    {
        final Optional<EUseCase> measurementTypeCandidate = lookup(candidate);

        if (measurementTypeCandidate.isEmpty())
        {
            // The exception receives the field name, the rejected candidate and a supplier of the
            // allowed keys.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.DASHBOARD_USE_CASE), candidate,
                    EUseCase.class, EUseCase::allowedKeys);
        }

        return measurementTypeCandidate.get();
    }

    @Nonnull
    private static String key(@NonNull final EUseCase item)
    {
        return EUseCase.key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // PAGE, for instance, yields enum.use_case.page.
        return MessageFormat.format("enum.use_case.{0}", key(this));
    }
}

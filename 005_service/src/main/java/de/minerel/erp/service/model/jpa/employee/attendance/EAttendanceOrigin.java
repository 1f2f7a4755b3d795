/*
 * Lists where an attendance entry came from and converts text to these constants. At class load, a
 * map is built from each constant's trimmed, lowercased name to the constant. Every lookup
 * normalizes its input the same way, so "Payroll_Month" and " payroll_month " both resolve to
 * PAYROLL_MONTH. The three lookup variants differ only on a miss: they return an empty Optional,
 * return the caller's default, or throw a validation exception.
 */
package de.minerel.erp.service.model.jpa.employee.attendance;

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

/**
 * Represents the origin of an attendance entry
 */
public enum EAttendanceOrigin implements Translatable {

    /**
     * Fallback for unknown type
     */
    UNKNOWN,

    BAD_WEATHER,

    PAYROLL_MONTH
    ;

    /**
     * Allowed origin <-> label relations
     */
    private static final Map<String, EAttendanceOrigin> LOOKUP;

    static
    {
        final ImmutableMap.Builder<String, EAttendanceOrigin> builder = ImmutableMap.builder();
        // Keys are derived from values(), so adding a constant extends the lookup without further
        // edits.
        for (EAttendanceOrigin item : EAttendanceOrigin.values())
        {
            final String key = key(item);
            builder.put(key, item);
        }
        LOOKUP = builder.build();
    }

    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EAttendanceOrigin lookup(@NonNull final String candidate, @NonNull final EAttendanceOrigin defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EAttendanceOrigin> lookup(@NonNull final String candidate)
    {
        final String key = key(candidate);
        // An empty or all-blank candidate becomes an empty key, which matches nothing.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EAttendanceOrigin lookupFailing(@NonNull final String candidate)
    {
        final String key = key(candidate);
        final EAttendanceOrigin lookup = LOOKUP.get(key);
        if (null == lookup)
        {
            // The error names the attendance-origin field and lists allowedKeys(), so the message
            // shows the accepted lowercase spellings.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__ORIGIN), candidate, EAttendanceOrigin.class, EAttendanceOrigin::allowedKeys);
        }
        return lookup;
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // PAYROLL_MONTH yields enum.attendance_origin.payroll_month.
        return "enum.attendance_origin." + StringUtils.lowerCase(this.name());
    }

    @Nonnull
    private static String key(@NonNull final EAttendanceOrigin item)
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }
}

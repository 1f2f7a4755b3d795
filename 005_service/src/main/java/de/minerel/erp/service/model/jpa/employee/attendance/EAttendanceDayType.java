/*
 * Lists the kinds of day an attendance entry can have and converts between them and text. Two
 * immutable maps are built once when the class loads. One gives each constant a short
 * abbreviation. The other maps the trimmed, lowercased name of each constant back to that
 * constant. The lookup methods normalize their input the same way before reading that map, so
 * matching ignores case and surrounding whitespace; they differ only in what happens when nothing
 * matches.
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
 * Represents an attendance day type
 */
public enum EAttendanceDayType implements Translatable {
    /**
     * Fallback for unknown type
     */
    UNKNOWN,
    NONE,
    STANDARD,
    VACATION,
    SICK,
    /**
     * Sick leave of the child of the employee.
     */
    CHILD_SICK_LEAVE,
    ABSENT,
    PARENTAL_LEAVE,
    BAD_WEATHER,
    BAD_WEATHER_SICK,

    /**
     * On Duty == Rufbereitschaft
     */
    ON_DUTY,
    ;

    /**
     * Filled by hand in the block below, so a new constant gets no entry unless one is added
     * there, and abbreviation() then yields an empty string.
     */
    public static final Map<EAttendanceDayType, String> ABBREVIATION;

    static
    {
        ABBREVIATION = ImmutableMap.<EAttendanceDayType, String>builder()
                .put(UNKNOWN, "")
                .put(NONE, "")
                .put(STANDARD, "A")
                .put(VACATION, "U")
                .put(SICK, "K")
                .put(CHILD_SICK_LEAVE, "KK")
                .put(ABSENT, "F")
                .put(PARENTAL_LEAVE, "EZ")
                .put(BAD_WEATHER, "SW")
                .put(BAD_WEATHER_SICK, "SWK")
                .put(ON_DUTY, "RB")
                .build();
    }

    /**
     * Allowed day type <-> label relations
     */
    private static final Map<String, EAttendanceDayType> LOOKUP;

    static
    {
        final ImmutableMap.Builder<String, EAttendanceDayType> builder = ImmutableMap.builder();
        // Keys come from the constants themselves, so a new constant needs no change here;
        // distinct constant names stay distinct after lowercasing, so the builder never sees a
        // duplicate key.
        for (EAttendanceDayType item : EAttendanceDayType.values())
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
    public static EAttendanceDayType lookup(@NonNull final String candidate, @NonNull final EAttendanceDayType defaultValue)
    {
        return lookup(candidate).orElse(defaultValue);
    }

    @NonNull
    public static Optional<EAttendanceDayType> lookup(@NonNull final String candidate)
    {
        final String key = key(candidate);
        // A blank candidate normalizes to an empty key, which no constant has, so the result is
        // empty; " Sick " becomes "sick" and finds SICK.
        return Optional.ofNullable(LOOKUP.get(key));
    }

    @NonNull
    public static EAttendanceDayType lookupFailing(@NonNull final String candidate)
    {
        final String key = key(candidate);
        final EAttendanceDayType lookup = LOOKUP.get(key);
        if (null == lookup)
        {
            // The exception built from the day-type field name, the rejected input and the allowed
            // keys is thrown here, so this method never returns null.
            throw Validator.throwEnumException(FieldNamesFactory.simpleFieldName(EField.PAYROLL_MONTH__ATTENDANCE__ATTENDANCE_DAY_TYPE), candidate, EAttendanceDayType.class, EAttendanceDayType::allowedKeys);
        }
        return lookup;
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // CHILD_SICK_LEAVE yields enum.employee_day_type.child_sick_leave.
        return "enum.employee_day_type." + StringUtils.lowerCase(this.name());
    }

    @Nonnull
    private static String key(@NonNull final EAttendanceDayType item)
    {
        return key(item.name());
    }

    @Nonnull
    private static String key(@NonNull final String candidate)
    {
        // Lombok's @NonNull rejects null before this line, so trimToEmpty only strips whitespace
        // before lowercasing.
        return StringUtils.lowerCase(StringUtils.trimToEmpty(candidate));
    }

    @Nonnull
    public String abbreviation()
    {
        return ABBREVIATION.getOrDefault(this, "");
    }
}

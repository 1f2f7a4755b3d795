/*
 * Lists the wage types a payroll item type can carry and resolves them from text, ignoring case
 * and surrounding whitespace. A static map built once from the lowercased constant names serves
 * the lookups. The lenient lookups return an Optional or a default value, while lookupFailing
 * raises a validator exception that lists the allowed keys. The same lowercased key also forms the
 * translation message code.
 */
package de.minerel.erp.service.service.calculator.wagetype;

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

public enum EWageType implements Translatable
{
    NONE,
    STANDARD_WAGE,
    INCENTIVE_WAGE,
    AUXILIARY_WAGE_AS_IS,
    AUXILIARY_WAGE_AS_IS_LIST,
    AUXILIARY_WAGE_TIMES_AS_IS_LIST,
    AUXILIARY_WAGE_HOUR,
    AUXILIARY_WAGE_VALUE,

    ABSENT_DAYS__SUM, // total time of absent days ...
    ABSENT_DAYS__BAD_WEATHER, // ... of bad weather

    ABSENT_DAYS__VACATION, // ... of vacation

    ABSENT_DAYS__BANKING_HOLIDAY, // ... of banking holidays

    ABSENT_DAYS__CHILD_SICK, // ... of child being sick

    ABSENT_DAYS__ON_DUTY, // ... on duty
    ABSENT_DAYS__ON_DUTY__ATTENDANCE_COST_BEARER, // ... on duty, attendance cost bearer
    ABSENT_DAYS__ON_DUTY__AUXILIARY_COST_BEARER, // ... on duty, auxiliary cost bearer

    ABSENT_DAYS__PARENTAL_LEAVE, // ... Erziehungsurlaub

    ABSENT_DAYS__SICK, // ... of employee being sick
    ABSENT_DAYS__BAD_WEATHER__SICK, // ... of employee being sick in case of bad weather
    ABSENT_DAYS__BAD_WEATHER__WORKING_HOURS, // ... normal working hours in case of bad weather

    PRESENT_DAYS__WORKING_HOURS, // Anwesende Tage, reguläre Arbeitszeiten

    SQUAD_LEADER_BONUS, // Truppprämie
    ;

    /**
     * Keys are the lowercased constant names; for example, STANDARD_WAGE is stored under
     * "standard_wage".
     */
    private final static Map<String, EWageType> LOOKUP;

    static
    {
        final ImmutableMap.Builder<String, EWageType> builder = ImmutableMap.builder();
        final EWageType[] values = values();

        // Constant names are distinct and differ only in uppercase letters and underscores, so
        // their lowercased keys are distinct as well. This keeps builder.build() from failing on a
        // duplicate key.
        for ( final EWageType value : values )
        {
            final String key = key( value );

            builder.put( key, value );
        }

        LOOKUP = builder.build();
    }


    /**
     * Returns the lowercase keys, not the constant names; lookupFailing passes these to the error
     * message as the accepted inputs.
     */
    @Nonnull
    public static Collection<String> allowedKeys()
    {
        return LOOKUP.keySet();
    }

    @NonNull
    public static EWageType lookup( @NonNull final String candidate, @NonNull final EWageType defaultValue )
    {
        return EWageType.lookup( candidate )
                        .orElse( defaultValue );
    }

    /**
     * For example, "  Standard_Wage " normalizes to "standard_wage" and returns STANDARD_WAGE,
     * while an unknown text returns an empty Optional.
     */
    @NonNull
    public static Optional<EWageType> lookup( @NonNull final String candidate )
    {
        final String key = key( candidate );

        return Optional.ofNullable( LOOKUP.get( key ) );
    }

    @Nonnull
    private static String key( @NonNull final EWageType item )
    {
        return key( item.name() );
    }

    /**
     * Trims surrounding whitespace, then lowercases; blank input becomes "", which matches no key.
     */
    @Nonnull
    private static String key( @NonNull final String candidate )
    {
        return StringUtils.lowerCase( StringUtils.trimToEmpty( candidate ) );
    }

    /**
     * The exception reports the raw candidate as entered, not its normalized key. The allowed keys
     * are supplied through a method reference rather than as a ready list.
     */
    @NonNull
    public static EWageType lookupFailing( @NonNull final String candidate )
    {
        final String key = key( candidate );

        final EWageType payrollItemUnit = LOOKUP.get( key );

        if ( null == payrollItemUnit )
        {
            throw Validator.throwEnumException( FieldNamesFactory.simpleFieldName( EField.PAYROLL_ITEM_TYPE__WAGE_TYPE ),
                                                candidate,
                                                EWageType.class,
                                                EWageType::allowedKeys );
        }

        return payrollItemUnit;
    }

    @Override
    @Nonnull
    public String messageCode()
    {
        // Yields codes such as "enum.payroll_item_wage_type.squad_leader_bonus".
        return "enum.payroll_item_wage_type." + key( this );
    }

    @Override
    public String toString()
    {
        // Gives, for example, "EWageType.NONE". The lookups use name() rather than this text, so
        // changing it does not affect key matching.
        return EWageType.class.getSimpleName() + "." + name();
    }
}

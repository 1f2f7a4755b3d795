package de.minerel.erp.service.model.jpa;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.internal.message.Translatable;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * The enum Entity state.
 */
@SuppressWarnings ("unused")
public enum EntityState implements Translatable
{

    // The value is the suffix of the translation key, so renaming it breaks the lookup of existing
    // messages.
    INVALID( "invalid" ), CREATED( "created" ), VALID( "valid" ), DELETED( "deleted" ),
    ;

    private final String value;

    /**
     * Instantiates a new Entity state.
     *
     * @param value the value
     */
    EntityState ( @NonNull final String value )
    {

        this.value = value;

    }

    /**
     * The constant available entity states.
     */
    public static final Iterable <EntityState> ENTITY_STATES__NOT_DELETED =
            ImmutableSet.of ( VALID );

    /**
     * The constant all entity states.
     */
    public static final Iterable <EntityState> ENTITY_STATES__ALL =
            ImmutableSet.of ( VALID, DELETED );

    /**
     * Gets message code.
     *
     * @return the message code
     */
    @Override
    @Nonnull
    public String messageCode ()
    {

        // For example, DELETED gives "enum.entity_state.deleted".
        return "enum.entity_state." + this.value;

    }

}

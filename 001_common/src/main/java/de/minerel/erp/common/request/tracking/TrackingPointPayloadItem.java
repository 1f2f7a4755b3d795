/*
 * Carries one key and value pair of a tracking point payload, with Bean Validation limits and
 * OpenAPI schema text for each field.
 */
package de.minerel.erp.common.request.tracking;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

@Schema ( description = "Tracking Point Payload Item" )
public class TrackingPointPayloadItem
{
    // Must be present and 1 to 100 characters long, so an empty string fails the size check.
    @Schema ( description = "A Unique Key for a Payload",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 1, max = 100 )
    @NotNull
    private String key;

    // May be null, because @Size passes null values. When set, it may be up to 2000 characters,
    // and an empty string is accepted since min is 0.
    @Schema ( description = "The Value associated with the Key",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 2000 )
    @Nullable
    private String value;

    public String getKey ()
    {
        return this.key;
    }

    @Nullable
    public String getValue ()
    {
        return this.value;
    }

    public void setKey ( final String key )
    {
        this.key = key;
    }

    public void setValue ( @Nullable
                           final String value )
    {
        this.value = value;
    }
}

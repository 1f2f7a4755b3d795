/*
 * Pairs a tracking point category key with a list of payload items. Validating this request also
 * validates each item, through the cascade declared on the list.
 */
package de.minerel.erp.common.request.tracking;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@Schema ( description = "Tracking Point Update Request" )
public class TrackingPointUpdateRequest
{
    // Required and 1 to 100 characters long, the same limits as an item key.
    @Schema ( description = "A Unique Key for a Tracking Point Category",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 1, max = 100 )
    @NotNull
    private String key;

    // Must be non-null, but an empty list passes because no size bound is set. @Valid makes the
    // validator check every element's own key and value limits. The shown code does not reject two
    // items with the same key.
    @Schema ( description = "Payload assiciated with the Category and Key",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    @Valid
    private List<TrackingPointPayloadItem> payload;

    public String getKey ()
    {
        return this.key;
    }

    public List<TrackingPointPayloadItem> getPayload ()
    {
        return this.payload;
    }

    public void setKey ( final String key )
    {
        this.key = key;
    }

    public void setPayload ( final List<TrackingPointPayloadItem> payload )
    {
        this.payload = payload;
    }
}

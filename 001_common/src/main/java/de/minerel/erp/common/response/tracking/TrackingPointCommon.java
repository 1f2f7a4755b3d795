/*
 * Tracking point identified by a category and a key within that category. Lombok adds getters and
 * setters only.
 */
package de.minerel.erp.common.response.tracking;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Tracking Point")
@Setter
@Getter
public class TrackingPointCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Tracking Category")
    private String category;

    /**
     * Unique only within its category, so lookups need both values.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "A Unique Key for a Tracking Point Category")
    private String key;
}

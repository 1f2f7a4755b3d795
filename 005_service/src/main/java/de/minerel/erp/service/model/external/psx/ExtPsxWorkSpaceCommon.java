/*
 * Holds one PSX workspace as read from the PSX API, adding its name and primary space id to the
 * fields inherited from EntityBaseCommon.
 */
package de.minerel.erp.service.model.external.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A PSX workspace as the PSX API returns it.
 */
@Getter
@Setter
@ToString
public class ExtPsxWorkSpaceCommon extends EntityBaseCommon {

    /**
     * READ_ONLY marks the field as output only in the generated OpenAPI schema.
     */
    @Schema(accessMode = AccessMode.READ_ONLY, description = "Name of the Workspace")
    private String name;

    @Schema(accessMode = AccessMode.READ_ONLY, description = "Id of the primary Space")
    private Long primarySpaceId;

}

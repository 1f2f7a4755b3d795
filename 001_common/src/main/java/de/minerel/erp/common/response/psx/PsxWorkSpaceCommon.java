/*
 * A named PSX workspace that points to its primary space by id. Lombok adds only getters and
 * setters, so equals and toString come from the superclass chain.
 */
package de.minerel.erp.common.response.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@Schema(description = "PSX Workspace")
public class PsxWorkSpaceCommon extends EntityBaseCommon {

    @Schema(accessMode = READ_ONLY, description = "Name of the workspace")
    private String name;

    /**
     * Holds just the id of the space, which may be null.
     */
    @Schema(accessMode = READ_ONLY, description = "Id of the primary space")
    private Long primarySpaceId;

}

/*
 * Log entry of a sync that records its origin and the type and id of the referenced entity. It
 * does not extend EntityBaseCommon and has no Lombok equals, so instances compare by identity.
 */
package de.minerel.erp.common.response.synclog;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "All Sync Log Details")
@Setter
@Getter
public class SyncLogCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Sync Log Id")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Origin of the Sync")
    private String origin;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Referenced Entity Type")
    private String referenceType;

    /**
     * Read together with referenceType, because the id alone does not say which kind of entity it
     * refers to.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The internal Id of the reference Class")
    private Long referenceId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Message")
    private String message;
}

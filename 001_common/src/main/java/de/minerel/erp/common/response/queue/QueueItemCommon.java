/*
 * Read-only response record of a queue item, naming its type and the type and id of the entity it
 * refers to; it has no validation rules.
 */
package de.minerel.erp.common.response.queue;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "All Queue Item Details")
@Setter
@Getter
public class QueueItemCommon {

    /**
     * As a primitive long, an unset id reads as 0, whereas referenceId is a boxed Long and can be
     * null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Queue Item Id")
    private long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Queue Item Type")
    private String queueItemType;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Referenced Entity Type")
    private String referenceType;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The internal Id of the reference Class")
    private Long referenceId;
}

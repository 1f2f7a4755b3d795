/*
 * Key-value pair naming one selected filter target by kind and id, held in two fields with plain
 * accessors.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

public class StageFulfilmentFilterKVEntry {

    /**
     * Only documented to be ENTITY, STAGE or SUB_PROJECT; nothing here rejects other strings or
     * null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "type of the selected entry",
            allowableValues = "ENTITY,STAGE,SUB_PROJECT")
    private String type;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "the id of the selected entry")
    private Long id;

    public String getType() {
        return this.type;
    }

    public Long getId() {
        return this.id;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setId(final Long id) {
        this.id = id;
    }
}

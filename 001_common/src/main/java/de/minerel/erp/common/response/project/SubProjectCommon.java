/*
 * A named sub-project linked by id to a QEntity. It extends EntityBaseCommon, and Lombok's
 * toString and equals/hashCode include the superclass parts.
 */
package de.minerel.erp.common.response.project;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SubProjectCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the Name of the SubProject")
    private String name;

    /**
     * Only the id is held here, not the QEntity itself; the value may be null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the Id of the QEntity the SubProject belongs to")
    private Long qentityId;
}

/*
 * Shared base of response objects for stored entities. Subclasses such as LaborUnionContractCommon
 * inherit these fields and, with callSuper = true, include them in their own equals, hashCode and
 * toString.
 */
package de.minerel.erp.common.response;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

/**
 * Base of every response that stands for a stored entity: id, audit data, state and row version.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Schema(description = "Base details of an entity")
public abstract class EntityBaseCommon {

    /**
     * READ_ONLY only marks these fields as output in the API schema; the generated setters still
     * let server code fill them.
     */
    @Schema(accessMode = READ_ONLY, description = "Id of the entity")
    private Long id;

    @Schema(accessMode = READ_ONLY, description = "Created by")
    private String createdBy;

    @Schema(accessMode = READ_ONLY, description = "Created on")
    private LocalDateTime createdOn;

    @Schema(accessMode = READ_ONLY, description = "Updated by")
    private String updatedBy;

    @Schema(accessMode = READ_ONLY, description = "Updated on")
    private LocalDateTime updatedOn;

    @Schema(accessMode = READ_ONLY, description = "Deleted by")
    private String deletedBy;

    @Schema(accessMode = READ_ONLY, description = "Deleted on")
    private LocalDateTime deletedOn;

    @Schema(accessMode = READ_ONLY, description = "State of the entity")
    private String entityState;

    /**
     * An Integer rather than an int, so it stays null when not filled in.
     */
    @Schema(accessMode = READ_ONLY, description = "Row version for optimistic locking")
    private Integer rowVersion;
}

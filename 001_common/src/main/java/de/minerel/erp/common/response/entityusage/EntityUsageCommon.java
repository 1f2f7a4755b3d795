/*
 * Response model for one usage record: the owning user's id, a usage type string, and an entity
 * class name with an entity id, each exposed through hand-written getters and setters. It declares
 * no validation constraints, so any field may be null, and it defines no equals, hashCode or
 * toString of its own.
 */
package de.minerel.erp.common.response.entityusage;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "All Entity Usage Details")
public class EntityUsageCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The User Id this Entity belongs too")
    private Long   userId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Entity Usage Type")
    private String entityUsageType;
    /**
     * Held as a plain String rather than a Class, so nothing here checks that it names a real type
     * or fits with entityId.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Entity Class")
    private String entityClass;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Entity Id")
    private Long   entityId;

    public Long getUserId() {
        return userId;
    }

    public String getEntityUsageType() {
        return entityUsageType;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setEntityUsageType(final String entityUsageType) {
        this.entityUsageType = entityUsageType;
    }

    public void setEntityClass(final String entityClass) {
        this.entityClass = entityClass;
    }

    public void setEntityId(final Long entityId) {
        this.entityId = entityId;
    }
}

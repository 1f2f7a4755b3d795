/*
 * Abstract request payload for a dictionary item that extends UpdateItem and binds to an entity
 * through a class name and an optional entity id. Lombok generates the accessors, and its equals
 * and hashCode include the superclass state. Validation requires non-null class, name,
 * description, order number and hidden flag, and limits name and description to 250 characters
 * each.
 */
package de.minerel.erp.common.request.generic;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.annotation.Nullable;

/**
 * Common Data for Dictionary Items
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class DictionaryItemModificationItem extends UpdateItem {

    /**
     * the abstract Entity the Item belongs to
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Entity Id this Item binds too")
    @Nullable
    private Long entityId;

    /**
     * Only the class is mandatory, so validation accepts an item that names an entity class but
     * has a null entityId.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Entity Clazz this Item binds too")
    @NotNull
    private String entityClass;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Name of the Item")
    @NotNull
    @Size(max = 250)
    private String name;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Description of the Item")
    @NotNull
    @Size(max = 250)
    private String description;

    /**
     * No range constraint applies here, so negative or repeated sequence numbers pass validation.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Sequential Number of the Item")
    @NotNull
    private Integer sequentialNumber;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_WRITE, description = "Flag indicating default visibility status (true = hidden)")
    @NotNull
    private Boolean flagHidden;

}

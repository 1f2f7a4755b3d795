/*
 * Response model for one dictionary item that may point at another entity through an optional id,
 * class and name, and carries its own name, description, sort number and hidden flag. Lombok
 * generates accessors, and equals, hashCode and toString include superclass fields.
 */
package de.minerel.erp.common.response.generic;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DictionaryItemCommon extends EntityBaseCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Entity Id of the referring Class")
    private Long    entityId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Entity Class")
    @Size(max = 50)
    private String entityClass;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Entity Name")
    @Size(max = 250)
    private String entityName;
    @NotBlank
    @Size(min = 0, max = 250)
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the Name of the Dictionary Item")
    private String  name;
    /**
     * Same rules as name, but capped at 50 characters.
     */
    @NotBlank
    @Size(min = 0, max = 50)
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "a description of the Dictionary Item")
    private String  description;
    @NotNull
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Sequential Number to be used for sorting")
    private Integer sequentialNumber;
    @NotNull
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Flag indicating default visibility status (true = hidden)")
    private Boolean flagHidden;
}

/*
 * Response body carrying a project's name, reference id and cost bearer, all marked required and
 * read-only in the OpenAPI schema; Lombok's generated equals, hashCode and toString also call the
 * superclass versions.
 */
package de.minerel.erp.common.response.project;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProjectCommon extends EntityBaseCommon {
    @Size(min = 0, max = 250)
    @NotBlank
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "the Name of the Project")
    private String name;

    @Size(min = 0, max = 250)
    @NotBlank
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "the ReferenceId of the Project")
    private String referenceId;

    @Size(min = 0, max = 250)
    @NotBlank
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "the CostBearer of the Project")
    private String costBearer;
}

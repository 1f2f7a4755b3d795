/*
 * Abstract request bean holding a project's name, reference id and cost bearer for update
 * requests; its concrete subclass adds nothing, so these fields and their Bean Validation
 * constraints define the accepted payload. The getters and setters only read and write the three
 * fields, with no checks of their own.
 */
package de.minerel.erp.common.request.project;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@Schema(description = "All Update Details for the Project")
public abstract class ProjectModificationItem extends UpdateRequest {
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the Name of the Project")
    @NotBlank
    @Size(min = 0
            , max = 250
    )
    private String name;
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the reference-id of the Project")
    @NotBlank
    @Size(min = 0
            , max = 250
    )
    private String referenceId;
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the CostBearer of the Project")
    @NotBlank
    @Size(min = 0
            , max = 250
    )
    private String costBearer;

    public String getName() {
        return this.name;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    public String getCostBearer() {
        return this.costBearer;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setReferenceId(final String referenceId) {
        this.referenceId = referenceId;
    }

    public void setCostBearer(final String costBearer) {
        this.costBearer = costBearer;
    }
}

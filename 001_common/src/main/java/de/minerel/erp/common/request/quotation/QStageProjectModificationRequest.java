/*
 * Abstract update payload that assigns a project to a QStage, with an optional flag for carrying
 * that project to all stages; both fields are plain nullable values with getters and setters and
 * no validation.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * The CU-Request-Object for updating / creating a QStageProject<br/>
 */
public abstract class QStageProjectModificationRequest extends UpdateRequest {

    @Schema(description = "ID of the Project")
    @Nullable
    private Long projectId;

    /**
     * Boxed Boolean, so three states are possible: true, false, and null for not given.
     */
    @Schema(description = "ID of the Project")
    @Nullable
    private Boolean propagateProjectToAllStages;

    @Nullable
    public Long getProjectId() {
        return this.projectId;
    }

    @Nullable
    public Boolean getPropagateProjectToAllStages() {
        return this.propagateProjectToAllStages;
    }

    public void setProjectId(@Nullable final Long projectId) {
        this.projectId = projectId;
    }

    public void setPropagateProjectToAllStages(@Nullable final Boolean propagateProjectToAllStages) {
        this.propagateProjectToAllStages = propagateProjectToAllStages;
    }
}

/*
 * Update request for a stage's state carrying two sub-payloads, archive and commission; neither
 * has a constraint, so either may be null.
 */
package de.minerel.erp.common.request.quotation;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode also compare the fields inherited from UpdateRequest.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StageStateUpdateRequest extends UpdateRequest {

    @Schema(description = "archive payload")
    private QStageStateArchiveUpdateItem archive;

    @Schema(description = "commission payload")
    private QStageStateCommissionUpdateItem commission;

}

/*
 * Abstract base holding one stage alias of up to 250 characters; null passes the length check, and
 * subclasses form the actual request.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * The CU-Request-Object for updating a QStage-Alias<br/>
 */
@Getter
@Setter
public abstract class QStageAliasModificationRequest {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Alias for the QStage")
    @Size(max = 250)
    private String alias;
}

/*
 * Body for archiving a stage, with a reason of up to 250 characters and a flag that may be null as
 * well as true or false; @Data adds accessors, equals and hashCode.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * The CU-Request-Object for updating a QStageState ( Archive )<br/>
 */
@Data
public class QStageStateArchiveUpdateItem {

    @Schema(description = "Reason for archiving")
    @Size(max = 250)
    private String reason;

    @Schema(description = "Flag to force archiving", allowableValues = "true | false")
    private Boolean flagForceArchive;
}

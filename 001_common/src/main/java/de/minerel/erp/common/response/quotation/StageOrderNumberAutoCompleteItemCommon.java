/*
 * Autocomplete entry pairing a QStage id with an order number as display text. @Data generates all
 * accessors and value methods.
 */
package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "An Order Number Autocomplete Item of a QStage")
public class StageOrderNumberAutoCompleteItemCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the QStage")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Order Number")
    private String text;
}

/*
 * Holds the budget figures of one stage as a response object; Lombok's @Data generates its
 * accessors, equals, hashCode and toString, and every field is marked read-only in the OpenAPI
 * schema.
 */
package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class StageBudgetCommon {

    /**
     * Primitive long, so an unset id reads as 0, whereas the BigDecimal fields below stay null
     * until set.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Query Param: The Id of the Stage")
    private long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the overall budget")
    private BigDecimal budget;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the accounted efforts (measurement.valueOverall) with state in EMeasurementState.ACCOUNTED")
    private BigDecimal accountedEfforts;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the NOT accounted efforts (measurement.valueOverall) with state in EMeasurementState.NOT_ACCOUNTED")
    private BigDecimal notAccountedEfforts;

    /**
     * Per the schema text, only one of this and overCheck is meant to carry a value for a given
     * stage.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the remaining Budget (XOR overCheck)")
    private BigDecimal remainingBudget;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the overDraft")
    private BigDecimal overDraft;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the overCheck (XOR remainingBudget)")
    private BigDecimal overCheck;

}

/*
 * Carries options for a stage version update as Lombok data; no field is validated, so each may
 * arrive null, and the boxed Boolean keeps absent apart from false.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

@Data
public class StageVersionUpdateRequest {

    @Schema(description = """
            flag to indicate cross version stage.orderValue""")
    private Boolean flagCrossVersionOrderValue;

    @Schema(description = """
            grace period date""")
    private LocalDate gracePeriodDate;

    @Schema(description = """
            include versioning for stage Ids within the QEntity (below commission)""")
    private List<Long> includeStageIds;

}

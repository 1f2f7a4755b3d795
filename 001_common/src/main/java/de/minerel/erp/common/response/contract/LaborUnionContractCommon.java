/*
 * Response form of a labor union contract; with callSuper = true, equals and toString also cover
 * the id, audit fields and row version from EntityBaseCommon.
 */
package de.minerel.erp.common.response.contract;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A labor union contract with its wage groups.
 */
@Schema(allOf = EntityBaseCommon.class, description = "A Labor Union Contract")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LaborUnionContractCommon extends EntityBaseCommon {

    private String referenceId;
    private String name;
    private String description;
    private String federalState;
    private Boolean flagBadWeatherLogging;
    /**
     * A nested list object rather than a plain List, holding the wage groups.
     */
    private LaborUnionWageGroupListCommon wageGroups;
}

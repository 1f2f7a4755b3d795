/*
 * Wage group tied to a labor union contract id, with a reference id, a name and a nested list of
 * rates; equality and toString include inherited state.
 */
package de.minerel.erp.common.response.contract;

import de.minerel.erp.common.response.EntityBaseCommon;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class LaborUnionWageGroupCommon extends EntityBaseCommon {

    private Long laborUnionContractId;

    private String referenceId;

    private String name;

    private LaborUnionWageGroupRateListCommon wageGroupRates;

}

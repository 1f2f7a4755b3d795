/*
 * Registers AUXILIARY_WAGE_AS_IS_LIST as a Spring service; all calculation is inherited from
 * WageTypeAggregateAsListCalculator, which receives the type through its constructor.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import org.springframework.stereotype.Service;

@Service
public class AuxiliaryWageAsIsList_WageTypeCalculator extends WageTypeAggregateAsListCalculator {

    protected AuxiliaryWageAsIsList_WageTypeCalculator() {
        super(EWageType.AUXILIARY_WAGE_AS_IS_LIST);
    }
}

/*
 * Registers AUXILIARY_WAGE_AS_IS as a Spring service; all calculation is inherited from
 * WageTypeNumberAggregateWageTypeCalculator, which receives the type through its constructor.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import org.springframework.stereotype.Service;

@Service
public class AuxiliaryWageAsIs_WageTypeCalculator extends WageTypeNumberAggregateWageTypeCalculator {

    protected AuxiliaryWageAsIs_WageTypeCalculator() {
        super(EWageType.AUXILIARY_WAGE_AS_IS);
    }
}

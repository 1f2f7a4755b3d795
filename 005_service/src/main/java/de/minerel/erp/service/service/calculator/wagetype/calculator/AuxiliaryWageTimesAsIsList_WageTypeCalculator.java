/*
 * Registers a Spring service that ties the auxiliary-wage times-as-is-list wage type to the
 * times-as-list calculation inherited from its parent class.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import org.springframework.stereotype.Service;

/**
 * Spring picks this class up as a bean, so it can be injected wherever wage type calculators are
 * collected.
 */
@Service
public class AuxiliaryWageTimesAsIsList_WageTypeCalculator extends WageTypeTimesAsListCalculator {
    /**
     * Constructs an AuxiliaryWageTimesAsIsList_WageTypeCalculator instance.
     */
    protected AuxiliaryWageTimesAsIsList_WageTypeCalculator() {
        // The constructor's only job is to pass the wage type to the parent calculator.
        super(EWageType.AUXILIARY_WAGE_TIMES_AS_IS_LIST);
    }
}

/*
 * Base type for calculators that update a whole stage (a Quotation) in place; StageCalculation
 * runs the selected ones only after all selected position calculators have finished.
 */
package de.minerel.erp.service.service.calculator.quotation;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class StageCalculator extends Calculator {

    protected StageCalculator( @NonNull final Iterable< ECalculatorProperty > properties,
                               final int ordering
    ) {

        super( properties, ordering );
    }

    /**
     * Package-private, so only calculators in this package can implement it.
     */
    abstract void calculateAndApply( @NonNull Quotation stage );
}

/*
 * Base type for calculators that each update one quotation position in place; StageCalculation
 * runs the selected ones on every top-level position and its direct children before any stage
 * calculator runs.
 */
package de.minerel.erp.service.service.calculator.quotation;

import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class StagePositionCalculator extends Calculator {

    protected StagePositionCalculator( @NonNull final Iterable< ECalculatorProperty > properties,
                                       final int ordering
    ) {

        super( properties, ordering );
    }

    /**
     * Package-private, so only calculators in this package can implement it.
     */
    abstract void calculateAndApply( @NonNull QuotationPosition position );

}

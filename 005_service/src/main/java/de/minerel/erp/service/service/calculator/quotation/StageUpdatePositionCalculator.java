/*
 * Base for calculators that work on one quotation position at a time and pass their properties and
 * ordering on to Calculator. Each call also receives the stage calculation bucket, so subclasses
 * can consult stage-wide data while handling the position.
 */
package de.minerel.erp.service.service.calculator.quotation;

import de.minerel.erp.service.model.internal.quotation.StageCalculationBucket;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class StageUpdatePositionCalculator extends Calculator {

    protected StageUpdatePositionCalculator(
        @NonNull final Iterable<ECalculatorProperty> properties,
        final int ordering
    ) {
        super(properties, ordering);
    }

    abstract void calculateAndApply(
        @NonNull
        StageCalculationBucket stageCalculationBucket,
        @NonNull
        QuotationPosition position
    );
}

/*
 * Corrects the type of a position in an addendum stage according to whether the position it
 * references exists in the main quotation. Only standard and change-in-quantity positions that
 * have a non-blank surrogate position number and a reference position are touched. These become
 * change-in-quantity when the bucket's entity positions hold the reference id as a key, and
 * standard otherwise. Every other position is left as it is.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.internal.quotation.StageCalculationBucket;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class StageUpdatePositionTypeCalculator extends StageUpdatePositionCalculator {

    static final int ORDERING = 1;

    static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(
        ECalculatorProperty.STANDARD,
        ECalculatorProperty.SYNC
    );

    public StageUpdatePositionTypeCalculator() {
        super(PROPERTIES, ORDERING);
    }

    @Override
    void calculateAndApply(
        @NonNull
        final StageCalculationBucket stageCalculationBucket,
        @NonNull
        final QuotationPosition position
    ) {

        final Quotation stage = stageCalculationBucket.getStage();
        final EQStageType stageType = stage.getStageType();
        final EPositionType positionType = position.getPositionType();

        //
        // Do we have to process this position?
        //
        final boolean fix = ((positionType == EPositionType.STANDARD) || (positionType == EPositionType.CHANGE_IN_QUANTITY))
            && Iterables.contains(EQStageType.ADDENDUM_TYPES, stageType);

        // Outside addendum stages, or for any other position type, the method returns without
        // changes.
        if (fix) {
            final String surrogatePositionNumber = position.getSurrogatePositionNumber();
            if (StringUtils.isNotBlank(surrogatePositionNumber)) {

                //
                // Check, if the main quotation contains the referenced position
                //
                final Multimap<Long, QuotationPosition> entityPositionsById = stageCalculationBucket.getEntityPositionsById();

                // A position without a reference position keeps its current type even when it has
                // a surrogate number.
                final QuotationPosition referencePosition = position.getReferencePosition();
                if (null != referencePosition) {

                    final Long referencePositionId = referencePosition.getId();
                    // Only the presence of the id as a key matters; how many positions the
                    // multimap holds under that key is not used.
                    final boolean mainContainsRef = entityPositionsById.containsKey(referencePositionId);

                    // The type is always overwritten here, so a change-in-quantity position whose
                    // reference is no longer among the entity positions falls back to standard.
                    if (mainContainsRef) {

                        //
                        // The main stage contains the reference position of the position
                        //
                        position.setPositionType(EPositionType.CHANGE_IN_QUANTITY);
                    } else {
                        //
                        // The main stage does not contain the reference position of the position
                        //
                        position.setPositionType(EPositionType.STANDARD);
                    }
                }
            }
        }
    }
}

/*
 * Stores two surrogate position numbers on a position, both produced by
 * SurrogatePositionNumberHelper: the full form with the flag false and the reduced form with the
 * flag true. It carries STANDARD and SYNC, so both standard() and sync() select it.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;
import de.minerel.erp.service.service.calculator.SurrogatePositionNumberHelper;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order( 0 )
public class StagePositionSurrogatePositionNumberCalculator extends StagePositionCalculator {

    // Ordering of this calculator.
    static final int ORDERING = 0;

    static final Iterable< ECalculatorProperty > PROPERTIES = ImmutableSet.of( ECalculatorProperty.STANDARD,
            ECalculatorProperty.SYNC
    );

    public StagePositionSurrogatePositionNumberCalculator() {

        super( PROPERTIES, ORDERING );
    }

    @Override
    void calculateAndApply( @NonNull final QuotationPosition quotationPosition ) {

        // The helper is called once per form, and each result goes into its own field on the same
        // position.
        final String surrogatePositionNumber =
                SurrogatePositionNumberHelper.surrogatePositionNumber( quotationPosition, false );

        quotationPosition.setSurrogatePositionNumber( surrogatePositionNumber );

        final String surrogatePositionNumberReduced =
                SurrogatePositionNumberHelper.surrogatePositionNumber( quotationPosition, true );

        quotationPosition.setSurrogatePositionNumberReduced( surrogatePositionNumberReduced );

    }

}

/*
 * Sets a position's type from marker characters: an exact "*" in the position number or any of the
 * four grouping levels makes it COMMENT, an exact "#" makes it REMARK. Without a marker, a missing
 * or UNKNOWN type becomes STANDARD, and any other existing type is kept. CHANGE_IN_QUANTITY
 * positions are never touched. It carries STANDARD and SYNC.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order( 0 )
public class StagePositionTypeCalculator extends StagePositionCalculator {

    private static final String COMMENT_INDICATOR = "*";
    private static final String REMARK_INDICATOR = "#";

    // Ordering of this calculator.
    static final int ORDERING = 1;

    static final Iterable< ECalculatorProperty > PROPERTIES = ImmutableSet.of( ECalculatorProperty.STANDARD,
            ECalculatorProperty.SYNC
    );

    public StagePositionTypeCalculator() {

        super( PROPERTIES, ORDERING );
    }

    @SuppressWarnings( "WeakerAccess" )
    @Override
    void calculateAndApply( @NonNull final QuotationPosition position ) {

        final EPositionType existingPositionType = position.getPositionType();

        if ( EPositionType.CHANGE_IN_QUANTITY == existingPositionType ) {

            // Change-in-quantity positions keep their type.
            return;
        }

        // trimToEmpty turns null into "" and strips surrounding whitespace, so " * " counts as the
        // comment marker while "*1" does not.
        final String positionNumber = StringUtils.trimToEmpty( position.getPositionNumber() );
        final String g1 = StringUtils.trimToEmpty( position.getGroupingElementLevel1() );
        final String g2 = StringUtils.trimToEmpty( position.getGroupingElementLevel2() );
        final String g3 = StringUtils.trimToEmpty( position.getGroupingElementLevel3() );
        final String g4 = StringUtils.trimToEmpty( position.getGroupingElementLevel4() );

        // The set allows equal values, such as several empty levels; contains then checks exact
        // equality against each marker.
        final Set< String > relevantGroupingElement = ImmutableSet.of( positionNumber, g4, g3, g2, g1 );

        final boolean isCommentaryRow = relevantGroupingElement.contains( COMMENT_INDICATOR );
        final boolean isRemarkRow = relevantGroupingElement.contains( REMARK_INDICATOR );

        // Precedence: comment, remark, then standard for a missing or unknown type.

        if ( isCommentaryRow ) {

            position.setPositionType( EPositionType.COMMENT );

        }
        else if ( isRemarkRow ) {

            position.setPositionType( EPositionType.REMARK );

        }
        else if ( null == position.getPositionType() || EPositionType.UNKNOWN == position.getPositionType() ) {

            position.setPositionType( EPositionType.STANDARD );
        }

    }

    @SuppressWarnings( "SameParameterValue" )
    @VisibleForTesting
    @NonNull
    static String firstNonBlank( @NonNull final String... arr ) {

        for ( final String item : arr ) {

            if ( StringUtils.isNotBlank( item ) ) {

                return item;
            }
        }

        return "";
    }


}

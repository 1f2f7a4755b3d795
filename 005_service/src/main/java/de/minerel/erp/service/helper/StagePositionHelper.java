/*
 * Checks whether a stored quotation position matches an incoming stage update, and reorders a
 * stage's positions. Matching walks grouping levels, numbers, texts, unit, percentages and prices
 * through null-tolerant overloads: strings are trimmed with null as empty, booleans read null as
 * false, and decimals compare by value with null matching zero. Reordering sorts non-remark
 * positions with the comparator the sort option builds for the stage, then inserts remarks back at
 * the slot their standard sequence number names.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.quotation.QStagePositionUpdateBucket;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StagePositionHelper {

    private static final Logger log = LogManager.getLogger( StagePositionHelper.class );

    /**
     * @return true if the position matches the update item in all compared fields; otherwise false
     */
    public static boolean changeInQuantityEquality( @NonNull final QuotationPosition position, @NonNull final QStagePositionUpdateBucket updateBucket ) {

        // Most values come from the bucket's update item; only the alternative position type is
        // read from the bucket itself.
        StagePositionUpdateItem updateItem = updateBucket.getUpdateItem();

        // Every comparison runs and is folded in with &=, so a single mismatch anywhere makes the
        // result false.
        boolean result = true;

        result &= equals( position.getGroupingElementLevel1(), updateItem.getGroupingElementLevel1() );
        result &= equals( position.getGroupingElementLevel2(), updateItem.getGroupingElementLevel2() );
        result &= equals( position.getGroupingElementLevel3(), updateItem.getGroupingElementLevel3() );
        result &= equals( position.getGroupingElementLevel4(), updateItem.getGroupingElementLevel4() );
        result &= equals( position.getPositionNumber(), updateItem.getPositionNumber() );
        result &= Objects.equals( position.getSubPositionNumber(), updateItem.getSubPositionNumber() );
        result &= Objects.equals( position.getAlternativePositionType(), updateBucket.getAlternativePositionType() );
        // Names differ between the two sides: company wage per item is paired with wage per unit,
        // and below, wholesale price including discount with material purchase price.
        result &= equals( position.getCompanyWagePerItem(), updateItem.getCompanyWagePerUnit() );
        result &= equals( position.getExternalServicePercentage(), updateItem.getExternalServicePercentage() );
        result &= equals( position.getExternalServicePurchasePricePerUnit(), updateItem.getExternalServicePurchasePricePerUnit() );
        result &= equals( position.getExternalServiceSellingPricePerUnit(), updateItem.getExternalServiceSellingPricePerUnit() );
        result &= equals( position.getFlagFeePosition(), updateItem.getFlagFeePosition() );
        result &= equals( position.getLongText(), updateItem.getLongText() );
        result &= equals( position.getMaterialPercentage(), updateItem.getMaterialPercentage() );
        result &= equals( position.getMaterialSellingPricePerUnit(), updateItem.getMaterialSellingPricePerUnit() );
        result &= equals( position.getMaterialWholesalePriceIncludingDiscountPerItem(), updateItem.getMaterialPurchasePricePerUnit() );
        result &= equals( position.getPositionNumberExternal(), updateItem.getPositionNumberExternal() );
        result &= equals( position.getPricePerUnit(), updateItem.getPricePerUnit() );
        result &= equals( position.getShortText(), updateItem.getShortText() );
        result &= equals( position.getSquadWagePerUnit(), updateItem.getSquadWagePerUnit() );
        result &= equals( position.getUnit(), updateItem.getUnit() );
        result &= equals( position.getWagePercentage(), updateItem.getWagePercentage() );

        return result;
    }

    /**
     * Null counts as equal only to null or a numerically zero value, so null against 0.00 is true
     * but null against 5 is false.
     */
    private static boolean equals( @Nullable final BigDecimal left, @Nullable final BigDecimal right ) {

        if ( left == null && right == null ) {
            return true;
        }
        // ⚠️ if left is zero but right is null then right is assumed as zero-value
        if ( left != null && right == null && left.compareTo( BigDecimal.ZERO ) == 0 ) {
            return true;
        }
        // ⚠️ if right is zero but left is null then left is assumed as zero-value
        if ( left == null && right.compareTo( BigDecimal.ZERO ) == 0 ) {
            return true;
        }
        if ( left == null || right == null ) {
            return false;
        }
        // compareTo ignores scale, so 2.5 and 2.50 match where BigDecimal.equals would not.
        return left.compareTo( right ) == 0;
    }

    private static boolean equals( @Nullable final String left, @Nullable final String right ) {
        // Trimming with null as empty makes null, "" and "  " all equal, and " a " equal to "a".
        return StringUtils.equals( StringUtils.trimToEmpty( left ), StringUtils.trimToEmpty( right ) );
    }

    private static boolean equals( @Nullable final Boolean left, @Nullable final Boolean right ) {
        // Null reads as false, so null matches FALSE but not TRUE.
        return MoreObjects.firstNonNull( left, false ) == MoreObjects.firstNonNull( right, false );
    }

    @Nonnull
    public static Iterable<QuotationPosition> automaticShuffle( @NonNull final Quotation stage, @NonNull final EQuotationPositionSortOption sortOption,
        @NonNull final Iterable<QuotationPosition> positions ) {

        // Remarks are held out of this sort; only other position types are ordered by the option's
        // comparator.
        final Comparator<QuotationPosition> comparator = sortOption.getComparator().from( stage );
        final List<QuotationPosition> sorted = IterableHelper.stream( positions )
            .filter( item -> EPositionType.REMARK != item.getPositionType() )
            .sorted( comparator )
            .collect( Collectors.toList() );
        // Remarks are ordered by ascending standard sequence number, with null as 0, so lower
        // targets are inserted first.
        final List<QuotationPosition> remarkPos = IterableHelper.stream( positions )
            .filter( item -> EPositionType.REMARK == item.getPositionType() )
            .sorted( ( l, r ) -> {
                Integer left = MoreObjects.firstNonNull( l.getSequenceNumberQuotationStandard(), 0 );
                Integer right = MoreObjects.firstNonNull( r.getSequenceNumberQuotationStandard(), 0 );
                return Ints.compare( left, right );
            } )
            .collect( Collectors.toList() );

        // remarks keep their 1-based sequence number as target index among the sorted positions
        for ( QuotationPosition remarkPo : remarkPos ) {
            Integer supposedTarget = MoreObjects.firstNonNull( remarkPo.getSequenceNumberQuotationStandard(), 1 );
            // The 1-based target is made 0-based and clamped to the current list size, which
            // counts remarks already inserted: with three sorted positions, sequence 2 lands at
            // index 1, sequence 10 is appended at index 3, and sequence 0 goes to index 0.
            sorted.add( Math.max( 0, Math.min( supposedTarget - 1, sorted.size() ) ), remarkPo );
        }

        // Returns an immutable copy of the assembled order.
        return ImmutableList.copyOf( sorted );

    }

}

/*
 * Sorts quotation positions in this order: the addendum number of their quotation, four
 * grouping-element levels, position type, an optional position number, and the quotation-standard
 * sequence number. Each step applies only when the earlier ones tie. strCmp trims values and
 * treats blanks and the placeholders in X as null, which sorts first. The position-number switch
 * is fixed when of() creates the instance, and from() returns that same instance for any
 * quotation.
 */
package de.minerel.erp.service.helper.comparator.quotation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Comparator for QuotationPositions based on Grouping Levels
 */
@Service
public class QuotationPositionGroupingLevelComparator extends QuotationPositionComparator {

    private static final Logger log = LogManager.getLogger(QuotationPositionGroupingLevelComparator.class);

    /**
     * When true, position numbers are compared after the position-type rule and before the
     * sequence number. It is set only through of().
     */
    private final boolean considerPositionNumber;

    @Override
    public int compare(@NonNull final QuotationPosition left, @NonNull final QuotationPosition right) {
        int i;

        final Quotation leftQuotation = left.getQuotation();
        final Quotation rightQuotation = right.getQuotation();
        // A missing quotation and a null addendum number both count as 0, so they sort together
        // with addendum 0.
        final long addendumNumberLeft = null != leftQuotation ? MoreObjects.firstNonNull(leftQuotation.getAddendumNumber(), 0L) : 0;
        final long addendumNumberRight = null != rightQuotation ? MoreObjects.firstNonNull(rightQuotation.getAddendumNumber(), 0L) : 0;

        i = Longs.compare(addendumNumberLeft, addendumNumberRight);
        if (i != 0) {
            return i;
        }

        // Each grouping level only breaks ties left by the level before it. For example, level-1
        // values "#" and null tie, because strCmp maps both to null.
        i = strCmp(left.getGroupingElementLevel1(), right.getGroupingElementLevel1());
        if (i != 0) {
            return i;
        }

        i = strCmp(left.getGroupingElementLevel2(), right.getGroupingElementLevel2());
        if (i != 0) {
            return i;
        }

        i = strCmp(left.getGroupingElementLevel3(), right.getGroupingElementLevel3());
        if (i != 0) {
            return i;
        }

        i = strCmp(left.getGroupingElementLevel4(), right.getGroupingElementLevel4());
        if (i != 0) {
            return i;
        }

        final EPositionType leftPositionType = left.getPositionType();
        final EPositionType rightPositionType = right.getPositionType();

        // Only a pairing of COMMENT with STANDARD or CHANGE_IN_QUANTITY is decided here. Any other
        // pair of types, such as two comments, two standards or a null type, falls through to the
        // next keys.
        if ((EPositionType.STANDARD == leftPositionType || EPositionType.CHANGE_IN_QUANTITY == leftPositionType) && (EPositionType.COMMENT == rightPositionType)) {
            // Standardpositionen nach Textpositionen (im Grouping level)
            return +1;
        } else if ((EPositionType.COMMENT == leftPositionType) && (EPositionType.STANDARD == rightPositionType || EPositionType.CHANGE_IN_QUANTITY == rightPositionType)) {
            // Standardpositionen nach Textpositionen (im Grouping level)
            return -1;
        }

        // Position numbers use the same strCmp rules, so "*", "#" and blank position numbers sort
        // before real ones.
        if (considerPositionNumber) {
            i = strCmp(left.getPositionNumber(), right.getPositionNumber());
            if (i != 0) {
                return i;
            }
        }

        // A null sequence number counts as 0. If every key ties, compare returns 0.
        final Integer leftSequenceNumber = MoreObjects.firstNonNull(left.getSequenceNumberQuotationStandard(), 0);
        final Integer rightSequenceNumber = MoreObjects.firstNonNull(right.getSequenceNumberQuotationStandard(), 0);

        return Ints.compare(leftSequenceNumber, rightSequenceNumber);
    }

    /**
     * Holds placeholder values that strCmp treats exactly like a blank entry.
     */
    static final Iterable<String> X = ImmutableSet.of("*", "#");


    /**
     * Compares the trimmed values; blank values and the placeholders "*" and "#" are sorted first
     *
     * @param leftCandidate  String
     * @param rightCandidate String
     * @return int
     */
    @VisibleForTesting
    public static int strCmp(@Nullable final String leftCandidate, @Nullable final String rightCandidate) {

        final String leftX = StringUtils.trimToNull(leftCandidate);
        final String rightX = StringUtils.trimToNull(rightCandidate);

        // The check runs after trimming, so " # " becomes "#" and then null, in the same way as ""
        // or null.
        final String left = Iterables.contains(X, leftX) ? null : leftX;
        final String right = Iterables.contains(X, rightX) ? null : rightX;

        // Passing true for nullIsLess puts null before every non-null string, and the comparison
        // is case-sensitive. For example, strCmp("*", "A") < 0 and strCmp("#", null) == 0.
        return StringUtils.compare(left, right, true);
    }

    @Override
    public QuotationPositionComparator from(@NonNull final Quotation quotation) {
        // The quotation is ignored, because the ordering is already fixed by the
        // considerPositionNumber flag.
        return this;
    }

    private QuotationPositionGroupingLevelComparator(final boolean considerPositionNumber) {
        this.considerPositionNumber = considerPositionNumber;
    }

    /**
     * Each call builds a new instance with the given flag. QuotationPositionDefaultComparator.from
     * passes true for stages not of QUANTE_V1 origin.
     */
    public static QuotationPositionGroupingLevelComparator of(final boolean considerPositionNumber) {
        return new QuotationPositionGroupingLevelComparator(considerPositionNumber);
    }

}

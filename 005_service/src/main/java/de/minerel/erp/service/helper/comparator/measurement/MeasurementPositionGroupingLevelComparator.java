/*
 * Sorts measurement positions in this order: the addendum number of their quotation, then four
 * grouping-element levels, then optionally the quotation position number, then the
 * measurement-standard sequence number. Each key is consulted only when all earlier ones tie.
 * strCmp compares the trimmed strings and sorts blank values last. The position-number switch is
 * fixed when of() creates the instance, and from() returns that same instance for any measurement.
 */
package de.minerel.erp.service.helper.comparator.measurement;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Comparator for MeasurementPositions based on Grouping Levels
 */
@Service
public class MeasurementPositionGroupingLevelComparator extends MeasurementPositionComparator {

    private static final Logger log = LogManager.getLogger(MeasurementPositionGroupingLevelComparator.class);

    /**
     * When true, the quotation position number is compared after the four grouping levels and
     * before the sequence number. It is set only through of().
     */
    private final boolean considerPositionNumber;

    @Override
    public int compare(@NonNull final MeasurementPosition left, @NonNull final MeasurementPosition right) {
        int i;

        final Quotation leftQuotation = left.getQuotation();
        final Quotation rightQuotation = right.getQuotation();
        // A missing quotation and a null addendum number both count as 0. Positions without a
        // quotation therefore sort together with those on addendum 0.
        final long addendumNumberLeft = null != leftQuotation ? MoreObjects.firstNonNull(leftQuotation.getAddendumNumber(), 0L) : 0;
        final long addendumNumberRight = null != rightQuotation ? MoreObjects.firstNonNull(rightQuotation.getAddendumNumber(), 0L) : 0;

        i = Longs.compare(addendumNumberLeft, addendumNumberRight);
        if (i != 0) {
            return i;
        }

        // Each level only breaks ties left by the level before it. For example, level-1 values "A"
        // and "A " tie after trimming, so level 2 decides.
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

        // Position numbers are compared with the same strCmp rules, so blank position numbers sort
        // after filled ones.
        if (considerPositionNumber) {
            i = strCmp(left.getQuotationPositionNumber(), right.getQuotationPositionNumber());
            if (i != 0) {
                return i;
            }
        }

        // A null sequence number counts as 0. If every key ties, compare returns 0.
        final Integer leftSequenceNumber = MoreObjects.firstNonNull(left.getSequenceNumberMeasurementStandard(), 0);
        final Integer rightSequenceNumber = MoreObjects.firstNonNull(right.getSequenceNumberMeasurementStandard(), 0);

        return Ints.compare(leftSequenceNumber, rightSequenceNumber);
    }

    /**
     * Compares the trimmed values; blank values are sorted last
     *
     * @param leftCandidate  String
     * @param rightCandidate String
     * @return int
     */
    @VisibleForTesting
    public static int strCmp(@Nullable final String leftCandidate, @Nullable final String rightCandidate) {
        // trimToNull maps null, empty and whitespace-only input to null, so all three count as the
        // same blank value.
        final String left = StringUtils.trimToNull(leftCandidate);
        final String right = StringUtils.trimToNull(rightCandidate);

        // Passing false for nullIsLess puts null after every non-null string, and the comparison
        // is case-sensitive. For example, strCmp("  ", "B") > 0, and strCmp("a", "B") > 0 because
        // 'a' (97) is greater than 'B' (66).
        return StringUtils.compare(left, right, false);
    }

    @Override
    public MeasurementPositionGroupingLevelComparator from(@NonNull final Measurement measurement) {
        // The measurement is ignored, because the ordering is already fixed by the
        // considerPositionNumber flag.
        return this;
    }

    private MeasurementPositionGroupingLevelComparator(final boolean considerPositionNumber) {
        this.considerPositionNumber = considerPositionNumber;
    }

    /**
     * Each call builds a new instance with the given flag.
     */
    public static MeasurementPositionGroupingLevelComparator of(final boolean considerPositionNumber) {
        return new MeasurementPositionGroupingLevelComparator(considerPositionNumber);
    }

}

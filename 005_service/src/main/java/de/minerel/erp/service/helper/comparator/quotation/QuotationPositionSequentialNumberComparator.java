/*
 * Orders quotation positions only by the addendum number of their quotation and then by the
 * quotation-standard sequence number. It ignores grouping levels, position types and position
 * numbers. QuotationPositionDefaultComparator.from returns it for non-QUANTE_V1 cost estimates and
 * for manually sorted stages.
 */
package de.minerel.erp.service.helper.comparator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Comparator sorting in original sequential number order
 */
@Service
public class QuotationPositionSequentialNumberComparator extends QuotationPositionComparator {
    private static final Logger log = LogManager.getLogger(QuotationPositionSequentialNumberComparator.class);

    @Override
    public int compare(@NonNull final QuotationPosition left, @NonNull final QuotationPosition right) {
        int i;

        final Quotation leftStage = left.getQuotation();
        final Quotation rightStage = right.getQuotation();
        // Unlike the grouping-level comparators, a missing quotation counts as -1 here. Such
        // positions therefore sort before any quotation whose addendum number is null or 0. For
        // example, no quotation (-1) compared with a null addendum (0) gives a negative result.
        final long addendumNumberLeft = null != leftStage ? MoreObjects.firstNonNull(leftStage.getAddendumNumber(), 0L) : -1L;
        final long addendumNumberRight = null != rightStage ? MoreObjects.firstNonNull(rightStage.getAddendumNumber(), 0L) : -1L;

        i = Longs.compare(addendumNumberLeft, addendumNumberRight);
        if (i != 0) {
            return i;
        }

        // A null sequence number counts as 0, so it sorts before positive sequence numbers within
        // the same addendum.
        final Integer leftSN = MoreObjects.firstNonNull(left.getSequenceNumberQuotationStandard(), 0);
        final Integer rightSN = MoreObjects.firstNonNull(right.getSequenceNumberQuotationStandard(), 0);

        i = Ints.compare(leftSN, rightSN);

        return i;
    }

    @Override
    public QuotationPositionComparator from(@NonNull final Quotation quotation) {
        // The quotation is ignored, because this ordering never depends on the stage.
        return this;
    }

    private QuotationPositionSequentialNumberComparator() {
    }

    /**
     * Each call builds a new instance, which holds no state.
     */
    public static QuotationPositionSequentialNumberComparator of() {
        return new QuotationPositionSequentialNumberComparator();
    }
}

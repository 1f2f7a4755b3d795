/*
 * Base type for QuotationPosition orderings, in which from(quotation) picks the comparator to
 * apply for that quotation stage.
 */
package de.minerel.erp.service.helper.comparator.quotation;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import java.util.Comparator;

import lombok.NonNull;

/**
 * QuotationPosition Comparator
 */
public abstract class QuotationPositionComparator implements Comparator<QuotationPosition> {

    public abstract QuotationPositionComparator from(@NonNull final Quotation quotation);
}

package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * The stage a merge wrote into, and each position of the source stage mapped to its copy.
 */
@Value(staticConstructor = "of")
public class StageMergeResult {

    @NonNull
    Quotation stage;

    /**
     * Keys are positions of the source stage, values their copies in stage; null for either field
     * throws in of.
     */
    @NonNull
    Map<QuotationPosition, QuotationPosition> positionMap;
}

package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * The stage a state switch left behind, the stage it copied into, and each old position mapped to
 * its copy.
 */
@Value(staticConstructor = "of")
public class StageSwitchResult {

    @NonNull
    Quotation stageOld;

    @NonNull
    Quotation stageNew;

    /**
     * Keys are positions of stageOld, values their copies in stageNew; null for any field throws
     * in of.
     */
    @NonNull
    Map<QuotationPosition, QuotationPosition> positionMap;
}

/*
 * Pairs a quotation stage with the number prefix it is filed under, so both travel together as one
 * immutable input. Instances come only from the static factory, because the constructor is
 * private.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import lombok.NonNull;

public class ER2StageInputBucket {

    @NonNull
    private final String stageOrEntityNumberPrefix;
    @NonNull
    private final Quotation stage;

    private ER2StageInputBucket(@NonNull final String stageOrEntityNumberPrefix, @NonNull final Quotation stage) {
        this.stageOrEntityNumberPrefix = stageOrEntityNumberPrefix;
        this.stage = stage;
    }

    /**
     * Lombok null-checks both arguments here and again in the constructor, so a null prefix or
     * stage throws NullPointerException before any instance exists.
     */
    public static ER2StageInputBucket of(@NonNull final String stageOrEntityNumberPrefix, @NonNull final Quotation stage) {
        return new ER2StageInputBucket(stageOrEntityNumberPrefix, stage);
    }

    @NonNull
    public String getStageOrEntityNumberPrefix() {
        return this.stageOrEntityNumberPrefix;
    }

    @NonNull
    public Quotation getStage() {
        return this.stage;
    }
}

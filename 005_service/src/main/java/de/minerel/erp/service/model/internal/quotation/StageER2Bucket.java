/*
 * Binds a stage's identity and classification (id, type, state, stage number) to a raw byte array
 * of ER2 content. It is created only through of(), and every field is final. Lombok null checks
 * guard the type, state and number. The id is a primitive long and the byte array is not checked,
 * so er2Content may be null.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import lombok.NonNull;

/**
 * Helper class for binding stage and er2 content together
 */
public class StageER2Bucket
{
    private final long              id;
    @NonNull
    private final EQStageType       stageType;
    @NonNull
    private final EQStageState      stageState;
    @NonNull
    private final String            stageNumber;
    /**
     * The array is held and returned as the same reference, not a copy, so writes made through
     * getEr2Content() or to the caller's original array show up in this bucket.
     */
    private final byte[]            er2Content;

    private StageER2Bucket(
            final long id,
            @NonNull final EQStageType stageType,
            @NonNull final EQStageState stageState,
            @NonNull final String stageNumber,
            final byte[] er2Content
    )
    {
        this.id = id;
        this.stageType = stageType;
        this.stageState = stageState;
        this.stageNumber = stageNumber;
        this.er2Content = er2Content;
    }

    public static StageER2Bucket of(
            final long id,
            @NonNull final EQStageType stageType,
            @NonNull final EQStageState stageState,
            @NonNull final String stageNumber,
            final byte[] er2Content
    )
    {
        return new StageER2Bucket( id, stageType, stageState, stageNumber, er2Content );
    }

    public long getId()
    {
        return this.id;
    }

    @NonNull
    public EQStageType getStageType()
    {
        return this.stageType;
    }

    @NonNull
    public EQStageState getStageState()
    {
        return this.stageState;
    }

    @NonNull
    public String getStageNumber()
    {
        return this.stageNumber;
    }

    public byte[] getEr2Content()
    {
        return this.er2Content;
    }
}

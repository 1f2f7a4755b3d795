/*
 * Groups a quotation stage with its positions and two lookup maps over entity positions, one keyed
 * by a Long ID and one by an SPN string, so that calculation code can receive them as one object.
 * Instances come only from of(). There are no setters, so the four references stay fixed after
 * creation.
 */
package de.minerel.erp.service.model.internal.quotation;

import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;

import lombok.NonNull;

/**
 * Contains the stage, the positions and some other data related to the stage itself
 */
public class StageCalculationBucket
{
    @NonNull private Quotation                                      stage;
    /**
     * This is typed only as Iterable, so callers can walk the positions but get no size or indexed
     * access through this type.
     */
    @NonNull private Iterable<QuotationPosition>                    stagePositions;
    /** entity positions by ID */
    @NonNull private Multimap<Long,QuotationPosition>               entityPositionsById;
    /** entity positions by SPN */
    @NonNull private Multimap<String,QuotationPosition>             entityPositionsBySPN;

    private StageCalculationBucket(
            @NonNull final Quotation stage,
            @NonNull final Iterable<QuotationPosition> stagePositions,
            @NonNull final Multimap<Long,QuotationPosition> entityPositionsById,
            @NonNull final Multimap<String,QuotationPosition> entityPositionsBySPN
        )
    {
        this.stage = stage;
        this.stagePositions = stagePositions;
        this.entityPositionsById = entityPositionsById;
        this.entityPositionsBySPN = entityPositionsBySPN;
    }

    public static StageCalculationBucket of(
            @NonNull final Quotation stage,
            @NonNull final Iterable<QuotationPosition> stagePositions,
            @NonNull final Multimap<Long,QuotationPosition> entityPositionsById,
            @NonNull final Multimap<String,QuotationPosition> entityPositionsBySPN
    )
    {
        return new StageCalculationBucket( stage, stagePositions, entityPositionsById, entityPositionsBySPN );
    }

    @NonNull
    public Quotation getStage()
    {
        return this.stage;
    }

    @NonNull
    public Iterable<QuotationPosition> getStagePositions()
    {
        return this.stagePositions;
    }

    /**
     * Returns the map as stored. Calling get on a Guava Multimap yields a collection per key,
     * which may hold several positions and is empty rather than null when the key is absent.
     */
    @NonNull
    public Multimap<Long,QuotationPosition> getEntityPositionsById()
    {
        return this.entityPositionsById;
    }

    @NonNull
    public Multimap<String,QuotationPosition> getEntityPositionsBySPN()
    {
        return this.entityPositionsBySPN;
    }
}

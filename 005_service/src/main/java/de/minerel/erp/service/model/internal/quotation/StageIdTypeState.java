/*
 * Holds a stage's ID together with its type and state as a mutable value. Lombok generates equals,
 * hashCode and toString over those three fields.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class StageIdTypeState
{
    private Long id;
    private EQStageType stageType;
    private EQStageState stageState;

    /**
     * All three fields stay null after this constructor until the setters run, so two such empty
     * instances compare equal.
     */
    @SuppressWarnings("unused")
    public StageIdTypeState()
    {

    }

    /**
     * Stores the three values without checks, and null is accepted for each of them.
     */
    public StageIdTypeState( final Long id, final EQStageType stageType, final EQStageState stageState )
    {
        this.id = id;
        this.stageType = stageType;
        this.stageState = stageState;
    }

    public Long getId()
    {
        return this.id;
    }

    public EQStageType getStageType()
    {
        return this.stageType;
    }

    public EQStageState getStageState()
    {
        return this.stageState;
    }

    public void setId( final Long id )
    {
        this.id = id;
    }

    public void setStageType( final EQStageType stageType )
    {
        this.stageType = stageType;
    }

    public void setStageState( final EQStageState stageState )
    {
        this.stageState = stageState;
    }
}

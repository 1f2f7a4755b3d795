/*
 * JPA entity for a row of STAGE_PROPAGATION that links a source and a target Quotation, carries a
 * batch number and a processing state, and owns a list of StagePropagationItem rows. The items
 * point back through their stagePropagation field, which holds the foreign key. Cascading makes
 * the items follow this entity through persist, merge and remove.
 */
package de.minerel.erp.service.model.jpa.quotation;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.queue.EProcessingState;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;

@Entity( name = "StagePropagation" )
@Table( name = "STAGE_PROPAGATION" )
public class StagePropagation
        extends EntityBase {

    /**
     * Ids come from STAGE_PROPAGATION_SEQ one value per insert, because allocationSize 1 makes the
     * provider read the sequence for every new row.
     */
    @Id
    @GeneratedValue( strategy = GenerationType.SEQUENCE, generator = "STAGE_PROPAGATION_SEQ" )
    @SequenceGenerator( sequenceName = "STAGE_PROPAGATION_SEQ", allocationSize = 1,
                        name = "STAGE_PROPAGATION_SEQ" )
    private Long id;

    @Column( name = "batch" )
    private Long batch;

    /**
     * Stored as the constant name, so renaming a constant of EProcessingState leaves rows already
     * written unreadable.
     */
    @Enumerated( EnumType.STRING )
    @Column( name = "processing_state" )
    private EProcessingState processingState;

    @JoinColumn( name = "stage_from_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private Quotation stageFrom;

    @JoinColumn( name = "stage_to_id" )
    @ManyToOne( fetch = FetchType.LAZY )
    private Quotation stageTo;

    /**
     * Inverse side of StagePropagationItem.stagePropagation: adding to this list alone writes no
     * foreign key, so each item also needs setStagePropagation pointing here; CascadeType.ALL then
     * saves and deletes the items together with this row.
     */
    @OneToMany( fetch = FetchType.LAZY, mappedBy = "stagePropagation", cascade = CascadeType.ALL)
    private List<StagePropagationItem> items;

    public Long getId() {
        return this.id;
    }

    public Long getBatch() {
        return this.batch;
    }

    public EProcessingState getProcessingState() {
        return this.processingState;
    }

    public Quotation getStageFrom() {
        return this.stageFrom;
    }

    public Quotation getStageTo() {
        return this.stageTo;
    }

    public List<StagePropagationItem> getItems() {
        return this.items;
    }

    public void setId( final Long id ) {
        this.id = id;
    }

    public void setBatch( final Long batch ) {
        this.batch = batch;
    }

    public void setProcessingState( final EProcessingState processingState ) {
        this.processingState = processingState;
    }

    public void setStageFrom( final Quotation stageFrom ) {
        this.stageFrom = stageFrom;
    }

    public void setStageTo( final Quotation stageTo ) {
        this.stageTo = stageTo;
    }

    public void setItems( final List<StagePropagationItem> items ) {
        this.items = items;
    }

    /**
     * Leaves out stageFrom, stageTo and items, so logging an instance does not touch the lazy
     * associations.
     */
    public String toString() {
        return "StagePropagation(super=" + super.toString() + ", id=" + this.getId() + ", batch=" + this.getBatch() + ", processingState=" + this.getProcessingState() + ")";
    }
}

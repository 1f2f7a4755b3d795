/*
 * JPA entity for one STAGE_NUMBER row. It pairs an entity number and a stage number type with a
 * current numeric value. No method in the class reads or advances currentValue; that is left to
 * callers, and ids are drawn one at a time from STAGE_NUMBER_SEQ.
 */
package de.minerel.erp.service.model.jpa.invoice;

import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.quotation.EQStageNumberType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "StageNumber")
@Table(name = "STAGE_NUMBER")
public class StageNumber extends EntityBase
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "STAGE_NUMBER_SEQ")
    @SequenceGenerator(sequenceName = "STAGE_NUMBER_SEQ", allocationSize = 1, name = "STAGE_NUMBER_SEQ")
    private Long id;

    @Column(name = "entity_number")
    private String entityNumber;

    /**
     * Stored by constant name, so renaming a constant in EQStageNumberType breaks rows already
     * written.
     */
    @Column(name = "stage_number_type")
    @Enumerated(value = EnumType.STRING)
    private EQStageNumberType stageNumberType;

    /**
     * Long wrapper, so an unset row holds null rather than zero.
     */
    @Column(name = "current_value")
    private Long currentValue;

    /**
     * Id-based equality with proxy unwrapping; two unsaved rows with null ids are never equal
     * unless they are the same instance.
     */
    @Override
    public boolean equals(final Object o)
    {
	if (this == o)
	{
	    return true;
	}
	if ((o == null) || (Hibernate.getClass(this) != Hibernate.getClass(o)))
	{
	    return false;
	}
	StageNumber that = (StageNumber) o;
	return ((null != this.id) && Objects.equals(this.id, that.getId()));
    }

    /**
     * Class-constant hash keeps a row in the same bucket before and after its id is assigned.
     */
    @Override
    public int hashCode()
    {
	return this.getClass().hashCode();
    }
}

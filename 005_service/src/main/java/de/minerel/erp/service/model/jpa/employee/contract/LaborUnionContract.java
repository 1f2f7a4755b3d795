/*
 * Persists a labor union tariff contract together with the rows that belong to it: configuration
 * entries, wage groups and payroll item types. Each of the three collections is mapped by a
 * laborUnionContract field on the child, so the child's reference is what writes the foreign key.
 * Saving or deleting the contract cascades to all three collections, and a child removed from a
 * set is deleted. Equality uses the database id only and looks through Hibernate proxies.
 */
package de.minerel.erp.service.model.jpa.employee.contract;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.generic.EFederalState;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "LaborUnionContract")
@Table(name = "LABOR_UNION_CONTRACT")
@Getter
@Setter
@ToString(callSuper = true)
public class LaborUnionContract extends EntityBase
{
    /**
     * Unique ID representation of this contract
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "LABOR_UNION_CONTRACT_SEQ")
    @SequenceGenerator(sequenceName = "LABOR_UNION_CONTRACT_SEQ", allocationSize = 1, name = "LABOR_UNION_CONTRACT_SEQ")
    private Long id;

    /**
     * Reference external identifier
     */
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    /**
     * Name of the contract
     */
    @Column(name = "name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String name;

    /**
     * Description of the contract
     */
    @Column(name = "description", length = 250)
    @Convert(converter = NullStringConverter.class)
    private String description;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable as
     * that value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "federal_state", length = 250)
    private EFederalState federalState;

    /**
     * A Boolean wrapper, so the column can also hold null besides true and false.
     */
    @Column(name = "flag_bad_weather_logging")
    private Boolean flagBadWeatherLogging;

    /**
     * orphanRemoval means that removing a config from this set deletes its row on flush; the
     * child's laborUnionContract must point here for the link to persist.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "laborUnionContract", cascade = CascadeType.ALL, orphanRemoval = true)
    @ToString.Exclude
    private Set<LaborUnionContractConfig> configs;

    /**
     * Each wage group is owned by this contract, so it is saved and deleted with it.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "laborUnionContract", cascade = CascadeType.ALL, orphanRemoval = true)
    @ToString.Exclude
    private Set<LaborUnionWageGroup> wageGroups;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "laborUnionContract", cascade = CascadeType.ALL, orphanRemoval = true)
    @ToString.Exclude
    private Set<PayrollItemType> payrollItemTypes;

    /**
     * A transient contract with a null id equals only itself, even against another unsaved
     * contract with identical fields.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        } else if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o))
        {
            return false;
        } else
        {
            final LaborUnionContract that = (LaborUnionContract) o;
            return null != this.id && Objects.equals(this.id, that.getId());
        }
    }

    /**
     * Returns the class hash so the value does not change when persisting assigns an id.
     */
    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }
}

/*
 * Persists one configuration entry of a labor union contract. An entry carries an optional month
 * and validity dates, plus two parallel sets of working-time settings: one normal set and one for
 * Fridays, each with begin, end, break and working duration. It also holds a weekly hours
 * duration. Each entry belongs to a contract, which saves and deletes its entries by cascade.
 * Equality follows the database id.
 */
package de.minerel.erp.service.model.jpa.employee.contract;

import de.minerel.erp.service.helper.NullStringConverter;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.generic.EMonth;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.Hibernate;

@Entity(name = "LaborUnionContractConfig")
@Table(name = "LABOR_UNION_CONTRACT_CONFIG")
@Getter
@Setter
@ToString(callSuper = true)
public class LaborUnionContractConfig extends EntityBase
{
    /**
     * Unique ID representation of this contract config entry
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "LABOR_UNION_CONTRACT_CONF_SEQ")
    @SequenceGenerator(sequenceName = "LABOR_UNION_CONTRACT_CONF_SEQ", allocationSize = 1, name = "LABOR_UNION_CONTRACT_CONF_SEQ")
    private Long id;

    /**
     * Owning side of the contract's configs collection; setting this field is what stores the
     * foreign key.
     */
    @JoinColumn(name = "labor_union_contract_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @ToString.Exclude
    private LaborUnionContract laborUnionContract;

    /**
     * Reference external identifier
     */
    @Column(name = "reference_id", length = 50)
    private String referenceId;

    /**
     * Name of the config entry
     */
    @Column(name = "name", length = 50)
    @Convert(converter = NullStringConverter.class)
    private String name;

    /**
     * Saved by constant name in a column of at most 50 characters.
     */
    @Column(name = "month", length = 50)
    @Enumerated(EnumType.STRING)
    private EMonth month;

    /**
     * If set: Defines at which date this config is valid.
     */
    @Column(name = "VALID_BEGIN")
    private LocalDate validBegin;

    /**
     * If set: Defines to which date this config is valid.
     */
    @Column(name = "VALID_END")
    private LocalDate validEnd;


    /**
     * Start of the normal working time; the Friday fields below hold a separate set of the same
     * four values.
     */
    @Column(name = "NORMAL_WORKING_HOURS_BEGIN")
    private LocalTime normalWorkingBegin;

    @Column(name = "NORMAL_WORKING_HOURS_END")
    private LocalTime normalWorkingEnd;

    @Column(name = "NORMAL_BREAK_DURATION")
    private Duration normalBreakDuration;

    /**
     * Stored as its own column instead of being computed from begin, end and break, so all of them
     * must be kept consistent when edited.
     */
    @Column(name = "NORMAL_WORKING_HOURS_DURATION")
    private Duration normalWorkingHoursDuration;


    /**
     * Kept apart from the normal fields, so Friday hours can differ from the other days.
     */
    @Column(name = "FRIDAY_WORKING_HOURS_BEGIN")
    private LocalTime fridayWorkingBegin;

    @Column(name = "FRIDAY_WORKING_HOURS_END")
    private LocalTime fridayWorkingEnd;

    @Column(name = "FRIDAY_BREAK_DURATION")
    private Duration fridayBreakDuration;

    @Column(name = "FRIDAY_WORKING_HOURS_DURATION")
    private Duration fridayWorkingHoursDuration;


    /**
     * A duration for the whole week, held separately from the daily normal and Friday durations.
     */
    @Column(name = "HOURS_PER_WEEK_DURATION")
    private Duration hoursPerWeekDuration;


    /**
     * A lazy proxy of this entry equals the loaded entry with the same id; entries without an id
     * match only themselves.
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
            final LaborUnionContractConfig that = (LaborUnionContractConfig) o;
            return null != this.id && Objects.equals(this.id, that.getId());
        }
    }

    /**
     * Constant per class, so entries keep their place in a HashSet such as the contract's configs
     * after the id is assigned.
     */
    @Override
    public int hashCode()
    {
        return this.getClass().hashCode();
    }
}

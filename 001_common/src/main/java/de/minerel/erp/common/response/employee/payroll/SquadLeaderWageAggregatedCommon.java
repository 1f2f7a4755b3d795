/*
 * Adds a cost center and an amount to a ListCommon of squad leader wages. Lombok generates
 * accessors, and its toString and equality include the ListCommon part.
 */
package de.minerel.erp.common.response.employee.payroll;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The squad leader wages coming from one cost center with their amount.
 */
@Schema(description = "Squad Leader Wages of a Cost Center")
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SquadLeaderWageAggregatedCommon extends ListCommon<SquadLeaderWageCommon> {

    private String fromEmployeeCostCenter;
    /**
     * Passed in by the caller; nothing here sums it from the items.
     */
    private BigDecimal squadLeaderAmount;

    /**
     * Leaves both extra fields null.
     */
    public SquadLeaderWageAggregatedCommon() {
        super();
    }

    public SquadLeaderWageAggregatedCommon(final int size, final List<SquadLeaderWageCommon> items,
                                           final String fromEmployeeCostCenter, final BigDecimal squadLeaderAmount) {
        // The superclass receives count and items before the two extra fields are set.
        super(size, items);
        this.fromEmployeeCostCenter = fromEmployeeCostCenter;
        this.squadLeaderAmount = squadLeaderAmount;
    }
}

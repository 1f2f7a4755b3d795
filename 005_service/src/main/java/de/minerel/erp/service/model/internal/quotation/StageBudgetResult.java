/*
 * Pairs two collections of StageBudget, one for stages and one for measurements, into a single
 * return value built through of(). The Iterables are stored as given and can be replaced later
 * through the setters.
 */
package de.minerel.erp.service.model.internal.quotation;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality delegates to each Iterable's own equals, so two results compare equal by content only
 * when those collection types define equality by content.
 */
@EqualsAndHashCode
@ToString
public class StageBudgetResult
{
    private Iterable<StageBudget>   stageBudgets;
    private Iterable<StageBudget>   measurementBudgets;

    private StageBudgetResult(
            final Iterable<StageBudget> stageBudgets,
            final Iterable<StageBudget> measurementBudgets
    )
    {
        this.stageBudgets = stageBudgets;
        this.measurementBudgets = measurementBudgets;
    }

    public static StageBudgetResult of(
            final Iterable<StageBudget> stageBudgets,
            final Iterable<StageBudget> measurementBudgets
    )
    {
        return new StageBudgetResult( stageBudgets, measurementBudgets );
    }

    public Iterable<StageBudget> getStageBudgets()
    {
        return this.stageBudgets;
    }

    public Iterable<StageBudget> getMeasurementBudgets()
    {
        return this.measurementBudgets;
    }

    public void setStageBudgets( final Iterable<StageBudget> stageBudgets )
    {
        this.stageBudgets = stageBudgets;
    }

    public void setMeasurementBudgets( final Iterable<StageBudget> measurementBudgets )
    {
        this.measurementBudgets = measurementBudgets;
    }
}

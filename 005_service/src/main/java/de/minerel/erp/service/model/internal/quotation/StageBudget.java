/*
 * Carries one stage's budget figures as a mutable holder: identifiers and classification (id,
 * version, type, state), two flags, and four BigDecimal amounts for the order value, its estimate,
 * and an allowed overdraft given both as a percentage and as an absolute value. It is filled
 * either in one go through the ten-argument constructor or field by field through the no-argument
 * constructor and the setters. Nothing is computed here. Lombok generates equals, hashCode and
 * toString over all ten fields.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Generated equality compares the BigDecimal fields with BigDecimal.equals, so scale counts: an
 * orderValue of 10.0 and one of 10.00 make two budgets unequal. Since hashCode reads mutable
 * fields, calling a setter after the object is placed in a hash-based collection leaves it filed
 * under its old hash.
 */
@EqualsAndHashCode
@ToString
public class StageBudget
{
    private Long            stageId;
    private Integer         version;
    private EQStageType     stageType;
    private EQStageState    stageState;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and readers of it need
     * to handle all three cases.
     */
    private Boolean         flagBudgetRelevant;
    private Boolean         flagCrossVersionOrderValue;
    private BigDecimal      orderValue;
    private BigDecimal      orderValueEstimate;
    /**
     * The overdraft is held both as a percentage and as an absolute amount. The class neither
     * derives one from the other nor checks that they agree.
     */
    private BigDecimal      budgetAllowedOverdraftPercent;
    private BigDecimal      budgetAllowedOverdraftValue;

    /**
     * Leaves every field null, so each getter returns null until its matching setter has run.
     */
    @SuppressWarnings("unused")
    public StageBudget()
    {

    }

    /**
     * Parameters are taken in field order and stored without null or range checks. Swapping the
     * two Boolean flags or any two of the adjacent BigDecimal arguments still compiles, because
     * they share a type.
     */
    public StageBudget(
            final Long stageId,
            final Integer version,
            final EQStageType stageType,
            final EQStageState stageState,
            final Boolean flagBudgetRelevant,
            final Boolean flagCrossVersionOrderValue,
            final BigDecimal orderValue,
            final BigDecimal orderValueEstimate,
            final BigDecimal budgetAllowedOverdraftPercent,
            final BigDecimal budgetAllowedOverdraftValue
    )
    {
        this.stageId = stageId;
        this.version = version;
        this.stageType = stageType;
        this.stageState = stageState;
        this.flagBudgetRelevant = flagBudgetRelevant;
        this.flagCrossVersionOrderValue = flagCrossVersionOrderValue;
        this.orderValue = orderValue;
        this.orderValueEstimate = orderValueEstimate;
        this.budgetAllowedOverdraftPercent = budgetAllowedOverdraftPercent;
        this.budgetAllowedOverdraftValue = budgetAllowedOverdraftValue;
    }

    public Long getStageId()
    {
        return this.stageId;
    }

    public Integer getVersion()
    {
        return this.version;
    }

    public EQStageType getStageType()
    {
        return this.stageType;
    }

    public EQStageState getStageState()
    {
        return this.stageState;
    }

    public Boolean getFlagBudgetRelevant()
    {
        return this.flagBudgetRelevant;
    }

    public Boolean getFlagCrossVersionOrderValue()
    {
        return this.flagCrossVersionOrderValue;
    }

    public BigDecimal getOrderValue()
    {
        return this.orderValue;
    }

    public BigDecimal getOrderValueEstimate()
    {
        return this.orderValueEstimate;
    }

    public BigDecimal getBudgetAllowedOverdraftPercent()
    {
        return this.budgetAllowedOverdraftPercent;
    }

    public BigDecimal getBudgetAllowedOverdraftValue()
    {
        return this.budgetAllowedOverdraftValue;
    }

    public void setStageId( final Long stageId )
    {
        this.stageId = stageId;
    }

    public void setVersion( final Integer version )
    {
        this.version = version;
    }

    public void setStageType( final EQStageType stageType )
    {
        this.stageType = stageType;
    }

    public void setStageState( final EQStageState stageState )
    {
        this.stageState = stageState;
    }

    public void setFlagBudgetRelevant( final Boolean flagBudgetRelevant )
    {
        this.flagBudgetRelevant = flagBudgetRelevant;
    }

    public void setFlagCrossVersionOrderValue( final Boolean flagCrossVersionOrderValue )
    {
        this.flagCrossVersionOrderValue = flagCrossVersionOrderValue;
    }

    public void setOrderValue( final BigDecimal orderValue )
    {
        this.orderValue = orderValue;
    }

    public void setOrderValueEstimate( final BigDecimal orderValueEstimate )
    {
        this.orderValueEstimate = orderValueEstimate;
    }

    public void setBudgetAllowedOverdraftPercent( final BigDecimal budgetAllowedOverdraftPercent )
    {
        this.budgetAllowedOverdraftPercent = budgetAllowedOverdraftPercent;
    }

    public void setBudgetAllowedOverdraftValue( final BigDecimal budgetAllowedOverdraftValue )
    {
        this.budgetAllowedOverdraftValue = budgetAllowedOverdraftValue;
    }
}

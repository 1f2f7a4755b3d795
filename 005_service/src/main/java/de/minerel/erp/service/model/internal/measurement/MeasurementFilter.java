/*
 * Holds a fixed set of measurement search criteria: three boolean flags, two strings, several id
 * and state collections, a Pageable and three LocalDate ranges. The static factory of checks that
 * none of the reference arguments is null and then calls the private constructor, which checks the
 * same arguments again before storing them. Each field is final and read only through its getter;
 * nothing in this class filters data itself. equals, hashCode and toString cover all nineteen
 * fields in declaration order, so two filters count as equal only when every flag, string,
 * collection, page request and range is equal.
 */
package de.minerel.erp.service.model.internal.measurement;

import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.StringSearchFilter;
import de.minerel.erp.service.model.internal.costcenter.CostCenterFilter;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;

import java.time.LocalDate;

import lombok.NonNull;

import org.springframework.data.domain.Pageable;

/**
 * The class is not final, so subclasses are possible; that is why equals also asks the other
 * object through canEqual before comparing fields.
 */
public class MeasurementFilter
{

    /**
     * The three boolean fields are primitives, so neither the constructor nor of checks them, and
     * every combination of true and false is accepted.
     */
    private final boolean restrictEmptyAssigned;

    private final boolean flagInvoiceDateLaterThanProjectExecutionBegin;

    private final boolean flagNAL;

    /**
     * Must be non-null; an empty string passes the checks, because only null is rejected.
     */
    @NonNull
    private final String text;

    @NonNull
    private final String positionNumber;

    /**
     * Each Iterable field keeps the exact reference passed in, with no copy. Changing the caller's
     * collection afterwards changes what this filter holds and what equals and hashCode return.
     */
    @NonNull
    private final Iterable<Long> measurementIds;

    @NonNull
    private final Iterable<String> quotationNumbers;

    @NonNull
    private final Iterable<CostCenterFilter> costCenters;

    /**
     * Holds StringSearchFilter objects, while positionNumber above is a single String; the two are
     * stored and compared separately.
     */
    @NonNull
    private final Iterable<StringSearchFilter> positionNumbers;

    @NonNull
    private final Iterable<Long> entityIds;

    @NonNull
    private final Iterable<Long> stageIds;

    @NonNull
    private final Iterable<Long> projectIds;

    /**
     * Part of the value, so two filters that differ only in page number, page size or sort are not
     * equal.
     */
    @NonNull
    private final Pageable pageable;

    @NonNull
    private final Iterable<Long> assignedUserIds;

    /**
     * Guava Range values; an unbounded Range.all() or an empty range is accepted, since only null
     * is rejected.
     */
    @NonNull
    private final Range<LocalDate> accountingMonth;

    @NonNull
    private final Range<LocalDate> projectExecution;

    @NonNull
    private final Range<LocalDate> updatedOn;

    @NonNull
    private final Iterable<EntityState> entityStates;

    @NonNull
    private final Iterable<EMeasurementState> measurementStates;

    /**
     * Private, so instances are made only through of inside this class.
     */
    private MeasurementFilter(final boolean restrictEmptyAssigned,
                              final boolean flagInvoiceDateLaterThanProjectExecutionBegin,
                              final boolean flagNAL,
                              @NonNull final String text,
                              @NonNull final String positionNumber,
                              @NonNull final Iterable<Long> measurementIds,
                              @NonNull final Iterable<String> quotationNumbers,
                              @NonNull final Iterable<CostCenterFilter> costCenters,
                              @NonNull final Iterable<StringSearchFilter> positionNumbers,
                              @NonNull final Iterable<Long> entityIds,
                              @NonNull final Iterable<Long> stageIds,
                              @NonNull final Iterable<Long> projectIds,
                              @NonNull final Pageable pageable,
                              @NonNull final Iterable<Long> assignedUserIds,
                              @NonNull final Range<LocalDate> accountingMonth,
                              @NonNull final Range<LocalDate> projectExecution,
                              @NonNull final Range<LocalDate> updatedOn,
                              @NonNull final Iterable<EntityState> entityStates,
                              @NonNull final Iterable<EMeasurementState> measurementStates)
    {
        // The checks run in parameter order and stop at the first null. If both text and pageable
        // are null, the exception names text, not pageable. The boolean parameters are never
        // checked.
        if (text == null)
        {
            throw new NullPointerException("text is marked non-null but is null");
        }
        else if (positionNumber == null)
        {
            throw new NullPointerException("positionNumber is marked non-null but is null");
        }
        else if (measurementIds == null)
        {
            throw new NullPointerException("measurementIds is marked non-null but is null");
        }
        else if (quotationNumbers == null)
        {
            throw new NullPointerException("quotationNumbers is marked non-null but is null");
        }
        else if (costCenters == null)
        {
            throw new NullPointerException("costCenters is marked non-null but is null");
        }
        else if (positionNumbers == null)
        {
            throw new NullPointerException("positionNumbers is marked non-null but is null");
        }
        else if (entityIds == null)
        {
            throw new NullPointerException("entityIds is marked non-null but is null");
        }
        else if (stageIds == null)
        {
            throw new NullPointerException("stageIds is marked non-null but is null");
        }
        else if (projectIds == null)
        {
            throw new NullPointerException("projectIds is marked non-null but is null");
        }
        else if (pageable == null)
        {
            throw new NullPointerException("pageable is marked non-null but is null");
        }
        else if (assignedUserIds == null)
        {
            throw new NullPointerException("assignedUserIds is marked non-null but is null");
        }
        else if (accountingMonth == null)
        {
            throw new NullPointerException("accountingMonth is marked non-null but is null");
        }
        else if (projectExecution == null)
        {
            throw new NullPointerException("projectExecution is marked non-null but is null");
        }
        else if (updatedOn == null)
        {
            throw new NullPointerException("updatedOn is marked non-null but is null");
        }
        else if (entityStates == null)
        {
            throw new NullPointerException("entityStates is marked non-null but is null");
        }
        else if (measurementStates == null)
        {
            throw new NullPointerException("measurementStates is marked non-null but is null");
        }
        else
        {
            // Fields are assigned only after every check has passed, so a NullPointerException
            // never leaves a partly built object behind.
            this.restrictEmptyAssigned = restrictEmptyAssigned;
            this.flagInvoiceDateLaterThanProjectExecutionBegin = flagInvoiceDateLaterThanProjectExecutionBegin;
            this.flagNAL = flagNAL;
            this.text = text;
            this.positionNumber = positionNumber;
            this.measurementIds = measurementIds;
            this.quotationNumbers = quotationNumbers;
            this.costCenters = costCenters;
            this.positionNumbers = positionNumbers;
            this.entityIds = entityIds;
            this.stageIds = stageIds;
            this.projectIds = projectIds;
            this.pageable = pageable;
            this.assignedUserIds = assignedUserIds;
            this.accountingMonth = accountingMonth;
            this.projectExecution = projectExecution;
            this.updatedOn = updatedOn;
            this.entityStates = entityStates;
            this.measurementStates = measurementStates;
        }
    }

    /**
     * The only public way to build a filter; the arguments are passed straight to the private
     * constructor in the same order.
     */
    public static MeasurementFilter of(final boolean restrictEmptyAssigned,
                                       final boolean flagInvoiceDateLaterThanProjectExecutionBegin,
                                       final boolean flagNAL,
                                       @NonNull final String text,
                                       @NonNull final String positionNumber,
                                       @NonNull final Iterable<Long> measurementIds,
                                       @NonNull final Iterable<String> quotationNumbers,
                                       @NonNull final Iterable<CostCenterFilter> costCenters,
                                       @NonNull final Iterable<StringSearchFilter> positionNumbers,
                                       @NonNull final Iterable<Long> entityIds,
                                       @NonNull final Iterable<Long> stageIds,
                                       @NonNull final Iterable<Long> projectIds,
                                       @NonNull final Pageable pageable,
                                       @NonNull final Iterable<Long> assignedUserIds,
                                       @NonNull final Range<LocalDate> accountingMonth,
                                       @NonNull final Range<LocalDate> projectExecution,
                                       @NonNull final Range<LocalDate> updatedOn,
                                       @NonNull final Iterable<EntityState> entityStates,
                                       @NonNull final Iterable<EMeasurementState> measurementStates)
    {
        // Repeats the constructor's null checks in the same order and with the same messages, so a
        // caller sees the same exception whether it comes from here or from the constructor.
        if (text == null)
        {
            throw new NullPointerException("text is marked non-null but is null");
        }
        else if (positionNumber == null)
        {
            throw new NullPointerException("positionNumber is marked non-null but is null");
        }
        else if (measurementIds == null)
        {
            throw new NullPointerException("measurementIds is marked non-null but is null");
        }
        else if (quotationNumbers == null)
        {
            throw new NullPointerException("quotationNumbers is marked non-null but is null");
        }
        else if (costCenters == null)
        {
            throw new NullPointerException("costCenters is marked non-null but is null");
        }
        else if (positionNumbers == null)
        {
            throw new NullPointerException("positionNumbers is marked non-null but is null");
        }
        else if (entityIds == null)
        {
            throw new NullPointerException("entityIds is marked non-null but is null");
        }
        else if (stageIds == null)
        {
            throw new NullPointerException("stageIds is marked non-null but is null");
        }
        else if (projectIds == null)
        {
            throw new NullPointerException("projectIds is marked non-null but is null");
        }
        else if (pageable == null)
        {
            throw new NullPointerException("pageable is marked non-null but is null");
        }
        else if (assignedUserIds == null)
        {
            throw new NullPointerException("assignedUserIds is marked non-null but is null");
        }
        else if (accountingMonth == null)
        {
            throw new NullPointerException("accountingMonth is marked non-null but is null");
        }
        else if (projectExecution == null)
        {
            throw new NullPointerException("projectExecution is marked non-null but is null");
        }
        else if (updatedOn == null)
        {
            throw new NullPointerException("updatedOn is marked non-null but is null");
        }
        else if (entityStates == null)
        {
            throw new NullPointerException("entityStates is marked non-null but is null");
        }
        else if (measurementStates == null)
        {
            throw new NullPointerException("measurementStates is marked non-null but is null");
        }
        else
        {
            // Reached only when all seventeen reference arguments are non-null; the constructor
            // then checks them a second time before storing them.
            return new MeasurementFilter(restrictEmptyAssigned,
                                         flagInvoiceDateLaterThanProjectExecutionBegin,
                                         flagNAL,
                                         text,
                                         positionNumber,
                                         measurementIds,
                                         quotationNumbers,
                                         costCenters,
                                         positionNumbers,
                                         entityIds,
                                         stageIds,
                                         projectIds,
                                         pageable,
                                         assignedUserIds,
                                         accountingMonth,
                                         projectExecution,
                                         updatedOn,
                                         entityStates,
                                         measurementStates);
        }
    }

    /**
     * The flag getters return the stored primitives unchanged.
     */
    public boolean isRestrictEmptyAssigned()
    {
        return this.restrictEmptyAssigned;
    }

    public boolean isFlagInvoiceDateLaterThanProjectExecutionBegin()
    {
        return this.flagInvoiceDateLaterThanProjectExecutionBegin;
    }

    public boolean isFlagNAL()
    {
        return this.flagNAL;
    }

    /**
     * The getters return the stored references themselves. A caller that changes a returned
     * mutable collection changes this filter's state as well.
     */
    @NonNull
    public String getText()
    {
        return this.text;
    }

    @NonNull
    public String getPositionNumber()
    {
        return this.positionNumber;
    }

    @NonNull
    public Iterable<Long> getMeasurementIds()
    {
        return this.measurementIds;
    }

    @NonNull
    public Iterable<String> getQuotationNumbers()
    {
        return this.quotationNumbers;
    }

    @NonNull
    public Iterable<CostCenterFilter> getCostCenters()
    {
        return this.costCenters;
    }

    @NonNull
    public Iterable<StringSearchFilter> getPositionNumbers()
    {
        return this.positionNumbers;
    }

    @NonNull
    public Iterable<Long> getEntityIds()
    {
        return this.entityIds;
    }

    @NonNull
    public Iterable<Long> getStageIds()
    {
        return this.stageIds;
    }

    @NonNull
    public Iterable<Long> getProjectIds()
    {
        return this.projectIds;
    }

    @NonNull
    public Pageable getPageable()
    {
        return this.pageable;
    }

    @NonNull
    public Iterable<Long> getAssignedUserIds()
    {
        return this.assignedUserIds;
    }

    @NonNull
    public Range<LocalDate> getAccountingMonth()
    {
        return this.accountingMonth;
    }

    @NonNull
    public Range<LocalDate> getProjectExecution()
    {
        return this.projectExecution;
    }

    @NonNull
    public Range<LocalDate> getUpdatedOn()
    {
        return this.updatedOn;
    }

    @NonNull
    public Iterable<EntityState> getEntityStates()
    {
        return this.entityStates;
    }

    @NonNull
    public Iterable<EMeasurementState> getMeasurementStates()
    {
        return this.measurementStates;
    }

    /**
     * Compares the three flags first, then every reference field in declaration order, and returns
     * false at the first difference. A field that fails to match stops the walk before the later
     * getters are called.
     */
    @Override
    public boolean equals(final Object o)
    {
        // Same-instance shortcut: a filter always equals itself without the seventeen field
        // comparisons.
        if (o == this)
        {
            return true;
        }
        // Rejects null and any object that is not a MeasurementFilter or a subclass.
        if (!(o instanceof MeasurementFilter))
        {
            return false;
        }
        final MeasurementFilter other = (MeasurementFilter) o;
        // Calls canEqual on the other object, not on this one. A subclass that overrides canEqual
        // to accept only its own type keeps the comparison symmetric: base.equals(sub) and
        // sub.equals(base) then both return false.
        if (!other.canEqual(this))
        {
            return false;
        }
        // Booleans are compared with != directly, so a true flag on one side and false on the
        // other makes the filters unequal.
        if (this.isRestrictEmptyAssigned() != other.isRestrictEmptyAssigned())
        {
            return false;
        }
        if (this.isFlagInvoiceDateLaterThanProjectExecutionBegin() != other.isFlagInvoiceDateLaterThanProjectExecutionBegin())
        {
            return false;
        }
        if (this.isFlagNAL() != other.isFlagNAL())
        {
            return false;
        }
        // Each reference field is compared null-safely. The constructor rejects null, so for
        // objects built through of the check always ends in equals on the stored values.
        final Object thisText = this.getText();
        final Object otherText = other.getText();
        if (thisText == null ? otherText != null : !thisText.equals(otherText))
        {
            return false;
        }
        final Object thisPositionNumber = this.getPositionNumber();
        final Object otherPositionNumber = other.getPositionNumber();
        if (thisPositionNumber == null ? otherPositionNumber != null : !thisPositionNumber.equals(otherPositionNumber))
        {
            return false;
        }
        // Iterables compare by their own equals. Under the java.util List contract, an ArrayList
        // [1, 2] equals a LinkedList [1, 2], but [2, 1] does not equal [1, 2], and a List never
        // equals a Set with the same elements. The same holds for every collection field below.
        final Object thisMeasurementIds = this.getMeasurementIds();
        final Object otherMeasurementIds = other.getMeasurementIds();
        if (thisMeasurementIds == null ? otherMeasurementIds != null : !thisMeasurementIds.equals(otherMeasurementIds))
        {
            return false;
        }
        final Object thisQuotationNumbers = this.getQuotationNumbers();
        final Object otherQuotationNumbers = other.getQuotationNumbers();
        if (thisQuotationNumbers == null ? otherQuotationNumbers != null : !thisQuotationNumbers.equals(otherQuotationNumbers))
        {
            return false;
        }
        final Object thisCostCenters = this.getCostCenters();
        final Object otherCostCenters = other.getCostCenters();
        if (thisCostCenters == null ? otherCostCenters != null : !thisCostCenters.equals(otherCostCenters))
        {
            return false;
        }
        final Object thisPositionNumbers = this.getPositionNumbers();
        final Object otherPositionNumbers = other.getPositionNumbers();
        if (thisPositionNumbers == null ? otherPositionNumbers != null : !thisPositionNumbers.equals(otherPositionNumbers))
        {
            return false;
        }
        final Object thisEntityIds = this.getEntityIds();
        final Object otherEntityIds = other.getEntityIds();
        if (thisEntityIds == null ? otherEntityIds != null : !thisEntityIds.equals(otherEntityIds))
        {
            return false;
        }
        final Object thisStageIds = this.getStageIds();
        final Object otherStageIds = other.getStageIds();
        if (thisStageIds == null ? otherStageIds != null : !thisStageIds.equals(otherStageIds))
        {
            return false;
        }
        final Object thisProjectIds = this.getProjectIds();
        final Object otherProjectIds = other.getProjectIds();
        if (thisProjectIds == null ? otherProjectIds != null : !thisProjectIds.equals(otherProjectIds))
        {
            return false;
        }
        // Uses Pageable's own equals, so page index, size and sort all take part in filter
        // equality.
        final Object thisPageable = this.getPageable();
        final Object otherPageable = other.getPageable();
        if (thisPageable == null ? otherPageable != null : !thisPageable.equals(otherPageable))
        {
            return false;
        }
        final Object thisAssignedUserIds = this.getAssignedUserIds();
        final Object otherAssignedUserIds = other.getAssignedUserIds();
        if (thisAssignedUserIds == null ? otherAssignedUserIds != null : !thisAssignedUserIds.equals(otherAssignedUserIds))
        {
            return false;
        }
        // Guava Range equality compares both endpoints and their bound types, so the closed range
        // [1 Jan, 31 Jan] is not equal to the half-open range [1 Jan, 31 Jan).
        final Object thisAccountingMonth = this.getAccountingMonth();
        final Object otherAccountingMonth = other.getAccountingMonth();
        if (thisAccountingMonth == null ? otherAccountingMonth != null : !thisAccountingMonth.equals(otherAccountingMonth))
        {
            return false;
        }
        final Object thisProjectExecution = this.getProjectExecution();
        final Object otherProjectExecution = other.getProjectExecution();
        if (thisProjectExecution == null ? otherProjectExecution != null : !thisProjectExecution.equals(otherProjectExecution))
        {
            return false;
        }
        final Object thisUpdatedOn = this.getUpdatedOn();
        final Object otherUpdatedOn = other.getUpdatedOn();
        if (thisUpdatedOn == null ? otherUpdatedOn != null : !thisUpdatedOn.equals(otherUpdatedOn))
        {
            return false;
        }
        final Object thisEntityStates = this.getEntityStates();
        final Object otherEntityStates = other.getEntityStates();
        if (thisEntityStates == null ? otherEntityStates != null : !thisEntityStates.equals(otherEntityStates))
        {
            return false;
        }
        final Object thisMeasurementStates = this.getMeasurementStates();
        final Object otherMeasurementStates = other.getMeasurementStates();
        if (thisMeasurementStates == null ? otherMeasurementStates != null : !thisMeasurementStates.equals(otherMeasurementStates))
        {
            return false;
        }
        // Reached only when all nineteen fields matched.
        return true;
    }

    /**
     * Part of the equals pattern: a subclass can override this so that base instances refuse to
     * equal it, which keeps equals symmetric across the type hierarchy.
     */
    protected boolean canEqual(final Object other)
    {
        return other instanceof MeasurementFilter;
    }

    @Override
    public int hashCode()
    {
        // Folds each field into the result as result = result * 59 + fieldHash, in the same field
        // order that equals uses. Any two filters that equals reports as equal therefore get the
        // same hash.
        final int PRIME = 59;
        int result = 1;
        // A true flag adds 79 and a false flag adds 97. With restrictEmptyAssigned true and the
        // next two flags false: 1 * 59 + 79 = 138, then 138 * 59 + 97 = 8239, then 8239 * 59 + 97
        // = 486198, before any reference field is added.
        result = result * PRIME + (this.isRestrictEmptyAssigned() ? 79 : 97);
        result = result * PRIME + (this.isFlagInvoiceDateLaterThanProjectExecutionBegin() ? 79 : 97);
        result = result * PRIME + (this.isFlagNAL() ? 79 : 97);
        // A null field would add 43. The constructor rejects null, so each hash actually added
        // here comes from the field's own hashCode.
        final Object $text = this.getText();
        result = result * PRIME + ($text == null ? 43 : $text.hashCode());
        final Object $positionNumber = this.getPositionNumber();
        result = result * PRIME + ($positionNumber == null ? 43 : $positionNumber.hashCode());
        // A collection's hash depends on its current contents. Changing a stored list after the
        // filter has been placed in a HashSet or used as a HashMap key leaves it in the wrong
        // bucket, and lookups then fail.
        final Object $measurementIds = this.getMeasurementIds();
        result = result * PRIME + ($measurementIds == null ? 43 : $measurementIds.hashCode());
        final Object $quotationNumbers = this.getQuotationNumbers();
        result = result * PRIME + ($quotationNumbers == null ? 43 : $quotationNumbers.hashCode());
        final Object $costCenters = this.getCostCenters();
        result = result * PRIME + ($costCenters == null ? 43 : $costCenters.hashCode());
        final Object $positionNumbers = this.getPositionNumbers();
        result = result * PRIME + ($positionNumbers == null ? 43 : $positionNumbers.hashCode());
        final Object $entityIds = this.getEntityIds();
        result = result * PRIME + ($entityIds == null ? 43 : $entityIds.hashCode());
        final Object $stageIds = this.getStageIds();
        result = result * PRIME + ($stageIds == null ? 43 : $stageIds.hashCode());
        final Object $projectIds = this.getProjectIds();
        result = result * PRIME + ($projectIds == null ? 43 : $projectIds.hashCode());
        // Pageable's hash is included, so filters for different pages of the same search hash
        // differently.
        final Object $pageable = this.getPageable();
        result = result * PRIME + ($pageable == null ? 43 : $pageable.hashCode());
        final Object $assignedUserIds = this.getAssignedUserIds();
        result = result * PRIME + ($assignedUserIds == null ? 43 : $assignedUserIds.hashCode());
        final Object $accountingMonth = this.getAccountingMonth();
        result = result * PRIME + ($accountingMonth == null ? 43 : $accountingMonth.hashCode());
        final Object $projectExecution = this.getProjectExecution();
        result = result * PRIME + ($projectExecution == null ? 43 : $projectExecution.hashCode());
        final Object $updatedOn = this.getUpdatedOn();
        result = result * PRIME + ($updatedOn == null ? 43 : $updatedOn.hashCode());
        final Object $entityStates = this.getEntityStates();
        result = result * PRIME + ($entityStates == null ? 43 : $entityStates.hashCode());
        final Object $measurementStates = this.getMeasurementStates();
        result = result * PRIME + ($measurementStates == null ? 43 : $measurementStates.hashCode());
        // int multiplication wraps around on overflow without error. The result stays
        // deterministic for equal field values, so the hash remains consistent with equals.
        return result;
    }

    @Override
    public String toString()
    {
        // Prints every field in declaration order using each value's own toString. Collections,
        // the Pageable and the ranges appear in their library formats, and the full text string is
        // included without shortening.
        return "MeasurementFilter(restrictEmptyAssigned=" + this.isRestrictEmptyAssigned() + ", flagInvoiceDateLaterThanProjectExecutionBegin=" + this.isFlagInvoiceDateLaterThanProjectExecutionBegin() + ", flagNAL=" + this.isFlagNAL() + ", text=" + this.getText() + ", positionNumber=" + this.getPositionNumber() + ", measurementIds=" + this.getMeasurementIds() + ", quotationNumbers=" + this.getQuotationNumbers() + ", costCenters=" + this.getCostCenters() + ", positionNumbers=" + this.getPositionNumbers() + ", entityIds=" + this.getEntityIds() + ", stageIds=" + this.getStageIds() + ", projectIds=" + this.getProjectIds() + ", pageable=" + this.getPageable() + ", assignedUserIds=" + this.getAssignedUserIds() + ", accountingMonth=" + this.getAccountingMonth() + ", projectExecution=" + this.getProjectExecution() + ", updatedOn=" + this.getUpdatedOn() + ", entityStates=" + this.getEntityStates() + ", measurementStates=" + this.getMeasurementStates() + ")";
    }
}

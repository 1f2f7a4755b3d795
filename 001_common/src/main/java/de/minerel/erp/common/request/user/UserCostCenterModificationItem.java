/*
 * Describes one period, from a begin date, in which a user is assigned to a cost center given as a
 * string, with a leadership flag and an optional remark. It is abstract, so concrete update items
 * reuse it. It holds values only, and a validator checks its constraints.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import javax.annotation.Nullable;

/**
 * The suppression names have no effect on runtime behavior.
 */
@Schema ( description = "User Cost Center Relation Details" )
@SuppressWarnings ( {
                    "FieldCanBeLocal",
                    "unused"
} )
public abstract class UserCostCenterModificationItem extends UpdateItem
{

    // Nullable. The schema text links a set id to updating an existing relation.
    @Schema ( description = "Id, if updating",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private Long       id;
    // Only a begin date is carried, unlike the business unit item, which also has an optional end
    // date.
    @Schema ( description = "the begin date of this relation",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private LocalDate  validBegin;
    @Schema ( description = "description / remarks - future use",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private String     remarks;
    // @NotNull makes the user id required, whatever the schema text says.
    @Schema ( description = "the user in the relation (optional)",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private Long       userId;
    // Must be non-null, but no size constraint is declared, so an empty string passes.
    @Schema ( description = "the cost center",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private String     costCenter;
    // A boxed Boolean, so a missing value is caught by @NotNull instead of defaulting to false.
    @Schema ( description = "flag leadership, true = yes - the user manages this cost center in this period",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private Boolean    flagLead;

    @Nullable
    public Long getId ()
    {
        return this.id;
    }

    public LocalDate getValidBegin ()
    {
        return this.validBegin;
    }

    @Nullable
    public String getRemarks ()
    {
        return this.remarks;
    }

    public Long getUserId ()
    {
        return this.userId;
    }

    public String getCostCenter ()
    {
        return this.costCenter;
    }

    public Boolean getFlagLead ()
    {
        return this.flagLead;
    }

    public void setId ( @Nullable
                        final Long id )
    {
        this.id = id;
    }

    public void setValidBegin ( final LocalDate validBegin )
    {
        this.validBegin = validBegin;
    }

    public void setRemarks ( @Nullable
                             final String remarks )
    {
        this.remarks = remarks;
    }

    public void setUserId ( final Long userId )
    {
        this.userId = userId;
    }

    public void setCostCenter ( final String costCenter )
    {
        this.costCenter = costCenter;
    }

    public void setFlagLead ( final Boolean flagLead )
    {
        this.flagLead = flagLead;
    }
}

/*
 * Describes one period in which a user belongs to a business unit, from a required begin date to
 * an optional end date, with a leadership flag and an optional remark and share. It is abstract,
 * so concrete item types reuse the fields. It only holds values and declares the constraints a
 * validator checks.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import javax.annotation.Nullable;

@Schema ( description = "User Business Unit Relation Details" )
public abstract class UserBusinessUnitModificationItem extends UpdateItem
{

    // Nullable. The schema text links a set id to updating an existing relation.
    @Schema ( description = "Id, if updating",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private Long       id;
    @Schema ( description = "the begin date of this relation",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private LocalDate  validBegin;
    // May be null, which leaves the period without an end date. The shown code does not check that
    // it falls on or after validBegin.
    @Schema ( description = "the end date of this relation",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private LocalDate  validEnd;
    // A boxed Boolean, so @NotNull can catch a missing value, where a primitive would silently
    // default to false.
    @Schema ( description = "flag leadership, true = yes - the user manages this organizational unit in this period",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private Boolean    flagLead;
    // Optional free text with no length constraint declared.
    @Schema ( description = "description / remarks - future use",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    private String     remarks;
    // Null passes. When set, the value must be 0 or more, and no upper bound is declared, so for
    // example 150 is accepted.
    @Schema ( description = "percentage of this belonging (if a users is assigned to several departments) - future use",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Nullable
    @Min ( 0 )
    private Integer    percent;
    // @NotNull makes the user id required, and validation fails when it is null.
    @Schema ( description = "the user in the relation (optional)",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private Long       userId;
    // Required business unit id. Whether it exists is not checked here.
    @Schema ( description = "the business unit id",
              accessMode = Schema.AccessMode.READ_WRITE )
    @NotNull
    private Long       businessUnitId;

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
    public LocalDate getValidEnd ()
    {
        return this.validEnd;
    }

    public Boolean getFlagLead ()
    {
        return this.flagLead;
    }

    @Nullable
    public String getRemarks ()
    {
        return this.remarks;
    }

    @Nullable
    public Integer getPercent ()
    {
        return this.percent;
    }

    public Long getUserId ()
    {
        return this.userId;
    }

    public Long getBusinessUnitId ()
    {
        return this.businessUnitId;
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

    public void setValidEnd ( @Nullable
                              final LocalDate validEnd )
    {
        this.validEnd = validEnd;
    }

    public void setFlagLead ( final Boolean flagLead )
    {
        this.flagLead = flagLead;
    }

    public void setRemarks ( @Nullable
                             final String remarks )
    {
        this.remarks = remarks;
    }

    public void setPercent ( @Nullable
                             final Integer percent )
    {
        this.percent = percent;
    }

    public void setUserId ( final Long userId )
    {
        this.userId = userId;
    }

    public void setBusinessUnitId ( final Long businessUnitId )
    {
        this.businessUnitId = businessUnitId;
    }
}

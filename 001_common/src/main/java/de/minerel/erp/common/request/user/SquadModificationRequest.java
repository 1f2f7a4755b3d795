/*
 * Holds the editable fields of a squad as a request body, with Bean Validation limits on text
 * lengths and on the forward accounting amount. Every field is declared non-null, yet most string
 * fields still accept an empty value because their minimum length is 0. Besides extending
 * UpdateRequest, it adds only plain fields with getters and setters.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

/**
 * Abstract and package-private, so only types in this package can extend it, and only a subclass
 * can be instantiated.
 */
abstract
class SquadModificationRequest extends UpdateRequest
{

    @Schema ( description = "Name of the Squad" )
    @Size ( max = 50 )
    @NotBlank
    private String name;
    @Schema ( description = "Number of the Squad" )
    @NotNull
    private Integer squadNumber;
    @Schema ( description = "Quante Manager Reference Id" )
    @NotNull
    @Size ( min = 0, max = 50 )
    private String  managerReferenceId;
    /**
     * Capped at 12 characters, the tightest string limit in this class.
     */
    @Schema ( description = "Cost Center Internal" )
    @NotNull
    @Size ( min = 0, max = 12 )
    private String  costCenterInternal;
    @Schema ( description = "Phone" )
    @NotNull
    @Size ( min = 0, max = 20 )
    private String  phone;
    /**
     * Phone and cellular both allow up to 20 characters, and no format check applies.
     */
    @Schema ( description = "Cellular Phone" )
    @NotNull
    @Size ( min = 0, max = 20 )
    private String  cellular;
    @Schema ( description = "Payscale Type" )
    @NotNull
    @Size ( min = 0, max = 50 )
    private String  payScaleType;
    @Schema ( description = "Social Security Number" )
    @NotNull
    @Size ( min = 0, max = 50 )
    private String  socialSecurityNumber;
    /**
     * A primitive boolean cannot hold null and starts as false until it is set.
     */
    @Schema ( description = "Squad Leader Flag" )
    @NotNull
    private boolean flagSquadLeader;

    @Schema ( description = "Forward Accounting Year Amount (10,2)",
              allowableValues = "range[0.00, 99999999.99]" )
    @DecimalMin ( value = "0.000" )
    @DecimalMax ( value = "99999999.99" )
    @NotNull
    private BigDecimal forwardAccountingYearAmount;

    public String getName ()
    {
        return this.name;
    }

    public Integer getSquadNumber ()
    {
        return this.squadNumber;
    }

    public String getManagerReferenceId ()
    {
        return this.managerReferenceId;
    }

    public String getCostCenterInternal ()
    {
        return this.costCenterInternal;
    }

    public String getPhone ()
    {
        return this.phone;
    }

    public String getCellular ()
    {
        return this.cellular;
    }

    public String getPayScaleType ()
    {
        return this.payScaleType;
    }

    public String getSocialSecurityNumber ()
    {
        return this.socialSecurityNumber;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean, following the JavaBean accessor
     * convention.
     */
    public boolean isFlagSquadLeader ()
    {
        return this.flagSquadLeader;
    }

    public BigDecimal getForwardAccountingYearAmount ()
    {
        return this.forwardAccountingYearAmount;
    }

    public void setName ( final String name )
    {
        this.name = name;
    }

    public void setSquadNumber ( final Integer squadNumber )
    {
        this.squadNumber = squadNumber;
    }

    public void setManagerReferenceId ( final String managerReferenceId )
    {
        this.managerReferenceId = managerReferenceId;
    }

    public void setCostCenterInternal ( final String costCenterInternal )
    {
        this.costCenterInternal = costCenterInternal;
    }

    public void setPhone ( final String phone )
    {
        this.phone = phone;
    }

    public void setCellular ( final String cellular )
    {
        this.cellular = cellular;
    }

    public void setPayScaleType ( final String payScaleType )
    {
        this.payScaleType = payScaleType;
    }

    public void setSocialSecurityNumber ( final String socialSecurityNumber )
    {
        this.socialSecurityNumber = socialSecurityNumber;
    }

    public void setFlagSquadLeader ( final boolean flagSquadLeader )
    {
        this.flagSquadLeader = flagSquadLeader;
    }

    public void setForwardAccountingYearAmount ( final BigDecimal forwardAccountingYearAmount )
    {
        this.forwardAccountingYearAmount = forwardAccountingYearAmount;
    }
}

/*
 * Holds the editable fields of a user as a request body: login, names, contact data, cost center,
 * squad references and wage account settings, with Bean Validation limits on lengths and numeric
 * ranges. Only the username is declared non-null. Every other field may be left null, since size,
 * min and max constraints pass null values. Besides extending UpdateRequest, it adds only fields
 * with plain getters and setters, and it is abstract, so concrete request types reuse them.
 */
package de.minerel.erp.common.request.user;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * Public and abstract, so only a subclass can be instantiated.
 */
public abstract
class UserModificationRequest extends UpdateRequest
{

    @Schema ( description = "User Name / Login of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 50 )
    @NotNull
    @SuppressWarnings ( "JpaAttributeTypeInspection" )
    private String  username;
    @Schema ( description = "Personal Number of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Min ( 0 )
    @Max ( 1000000000 )
    private Integer personalNumber;
    /**
     * Deprecated, so compilers warn where the field's accessors are used. It is still carried and
     * capped at 50 characters.
     */
    @Deprecated
    @Schema ( description = "Title of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 50 )
    private String  title;
    /**
     * Capped at 25 characters, a tighter limit than the name fields.
     */
    @Schema ( description = "Authority to Sign",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 25 )
    private String  authorityToSign;
    @Schema ( description = "Salutation of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 50 )
    private String  salutation;
    /**
     * First and last name take up to 50 characters each, short name 20 and full name 100. No check
     * ties the full name to the first and last name.
     */
    @Schema ( description = "First-Name of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 50 )
    private String  firstName;
    @Schema ( description = "Last-Name of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 50 )
    private String  lastName;
    @Schema ( description = "Short Name of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 20 )
    private String  shortName;
    @Schema ( description = "Full-Name of the Employee",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( max = 100 )
    private String  fullName;
    /**
     * Accepts 0 to 100000 inclusive. Null passes, so the sequence number is optional.
     */
    @Schema ( description = "Sequence Number of the User",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Min ( 0 )
    @Max ( 100000 )
    private Integer sequenceNumber;
    /**
     * Contact fields may be null or empty. Phone, cellular and fax take up to 20 characters and
     * email up to 100, and none of them gets a format check.
     */
    @Schema ( description = "Phone",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 20 )
    private String  phone;
    @Schema ( description = "Cellular",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 20 )
    private String  cellular;
    @Schema ( description = "Fax",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 20 )
    private String  fax;
    @Schema ( description = "Email",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 100 )
    private String  email;
    /**
     * Location, cost center, pay scale type and social security number each allow up to 250
     * characters. The squad request caps its pay scale type and social security number at 50.
     */
    @Schema ( description = "Location",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 250 )
    private String  location;
    @Schema ( description = "Cost Center",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 250 )
    private String  costCenter;
    @Schema ( description = "Pay Scale Type",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 250 )
    private String  payScaleType;
    @Schema ( description = "Social Security Number",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 250 )
    private String  socialSecurityNumber;
    /**
     * Squad reference and name take up to 50 characters. The shown code does not check that they
     * match squadNumber or an existing squad.
     */
    @Schema ( description = "Squad Reference Id",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 50 )
    private String  squadReferenceId;
    @Schema ( description = "Squad Name",
              accessMode = Schema.AccessMode.READ_WRITE )
    @Size ( min = 0, max = 50 )
    private String  squadName;
    /**
     * No range or non-null constraint is declared, so any Integer or null passes, whereas the
     * squad request requires its number.
     */
    @Schema ( description = "Squad Number",
              accessMode = Schema.AccessMode.READ_WRITE )
    private Integer squadNumber;
    @Schema( description = "Wage Account Settings (if null, default values / no update will be applied)",
             accessMode = Schema.AccessMode.READ_WRITE )
    private WageAccountModificationItem wageAccount;

    public String getUsername ()
    {
        return this.username;
    }

    public Integer getPersonalNumber ()
    {
        return this.personalNumber;
    }

    @Deprecated
    public String getTitle ()
    {
        return this.title;
    }

    public String getAuthorityToSign ()
    {
        return this.authorityToSign;
    }

    public String getSalutation ()
    {
        return this.salutation;
    }

    public String getFirstName ()
    {
        return this.firstName;
    }

    public String getLastName ()
    {
        return this.lastName;
    }

    public String getShortName ()
    {
        return this.shortName;
    }

    public String getFullName ()
    {
        return this.fullName;
    }

    public Integer getSequenceNumber ()
    {
        return this.sequenceNumber;
    }

    public String getPhone ()
    {
        return this.phone;
    }

    public String getCellular ()
    {
        return this.cellular;
    }

    public String getFax ()
    {
        return this.fax;
    }

    public String getEmail ()
    {
        return this.email;
    }

    public String getLocation ()
    {
        return this.location;
    }

    public String getCostCenter ()
    {
        return this.costCenter;
    }

    public String getPayScaleType ()
    {
        return this.payScaleType;
    }

    public String getSocialSecurityNumber ()
    {
        return this.socialSecurityNumber;
    }

    public String getSquadReferenceId ()
    {
        return this.squadReferenceId;
    }

    public String getSquadName ()
    {
        return this.squadName;
    }

    public Integer getSquadNumber ()
    {
        return this.squadNumber;
    }

    public WageAccountModificationItem getWageAccount()
    {
        return this.wageAccount;
    }

    public void setUsername ( final String username )
    {
        this.username = username;
    }

    public void setPersonalNumber ( final Integer personalNumber )
    {
        this.personalNumber = personalNumber;
    }

    @Deprecated
    public void setTitle ( final String title )
    {
        this.title = title;
    }

    public void setAuthorityToSign ( final String authorityToSign )
    {
        this.authorityToSign = authorityToSign;
    }

    public void setSalutation ( final String salutation )
    {
        this.salutation = salutation;
    }

    public void setFirstName ( final String firstName )
    {
        this.firstName = firstName;
    }

    public void setLastName ( final String lastName )
    {
        this.lastName = lastName;
    }

    public void setShortName ( final String shortName )
    {
        this.shortName = shortName;
    }

    public void setFullName ( final String fullName )
    {
        this.fullName = fullName;
    }

    public void setSequenceNumber ( final Integer sequenceNumber )
    {
        this.sequenceNumber = sequenceNumber;
    }

    public void setPhone ( final String phone )
    {
        this.phone = phone;
    }

    public void setCellular ( final String cellular )
    {
        this.cellular = cellular;
    }

    public void setFax ( final String fax )
    {
        this.fax = fax;
    }

    public void setEmail ( final String email )
    {
        this.email = email;
    }

    public void setLocation ( final String location )
    {
        this.location = location;
    }

    public void setCostCenter ( final String costCenter )
    {
        this.costCenter = costCenter;
    }

    public void setPayScaleType ( final String payScaleType )
    {
        this.payScaleType = payScaleType;
    }

    public void setSocialSecurityNumber ( final String socialSecurityNumber )
    {
        this.socialSecurityNumber = socialSecurityNumber;
    }

    public void setSquadReferenceId ( final String squadReferenceId )
    {
        this.squadReferenceId = squadReferenceId;
    }

    public void setSquadName ( final String squadName )
    {
        this.squadName = squadName;
    }

    public void setSquadNumber ( final Integer squadNumber )
    {
        this.squadNumber = squadNumber;
    }

    /**
     * Stores the reference as given, so later changes to that item object are seen through this
     * request.
     */
    public void setWageAccount ( final WageAccountModificationItem wageAccount )
    {
        this.wageAccount = wageAccount;
    }
}

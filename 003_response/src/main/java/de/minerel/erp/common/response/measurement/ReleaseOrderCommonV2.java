/*
 * Holds a read-only view of a release order for API responses. It carries the release order's link
 * to a measurement, its stage and order numbers, a block of PSX-prefixed identifiers, numbers and
 * states for a construction site or release order, and the user assigned in the referenced
 * measurement. Values enter only through the public setters and leave through the getters, which
 * store and return them unchanged; nothing here derives one field from another. The Schema
 * annotations shape the generated OpenAPI document, while the Bean Validation annotations take
 * effect only when a validator checks a filled instance. equals and hashCode read every field
 * through its getter and fold in the parent type's result, while toString lists only this class's
 * fields.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * No constructor is declared, so Java supplies the no-argument one and every field starts null; a
 * caller builds an instance empty and fills it through the setters, and the Schema description
 * labels the type in the generated OpenAPI document.
 */
@Schema( description = "Release Order Details" )
public class ReleaseOrderCommonV2 extends EntityBaseCommon
{
  /**
   * Every property here is marked READ_ONLY, which in OpenAPI means it appears in responses and is
   * not expected in requests; the flag only documents the API and does not stop the setter from
   * being called.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Measurement, this Release Order is assigned to" )
  private Long    measurementId;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Number, this Release Order is assigned to" )
  private String  measurementNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the Release Order" )
  @NotNull
  @Size( min = 0, max = 250 )
  private String  name;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Internal Id for the Quotation" )
  private Long    stageId;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Unique Numeric Key for the Quotation" )
  @Size( max = 50 )
  private String  stageNumber;

  /**
   * orderNumber is stored and compared independently of psxReleaseOrderOrderNumber further down;
   * no code here copies one into the other or checks that they match.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "ReleaseOrder.orderNumber" )
  @Size( max = 250 )
  private String  orderNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: Entity ID" )
  private Long    psxEntityId;

  /**
   * allowableValues becomes an enum list in the schema only; the field is a plain String and
   * nothing in this class rejects a value outside RELEASE_ORDER or CONSTRUCTION_SITE.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: Entity Type", allowableValues = { "RELEASE_ORDER", "CONSTRUCTION_SITE" } )
  @Size( max = 50 )
  private String  psxEntityType;

  /**
   * The three PSX number fields are separate strings: this one for the primary entity, then one
   * per source kind, and only the next-but-two field is described as a choice between the sources.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: PsxNumber of the primary entity" )
  @Size( max = 50 )
  private String  psxNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: PsxNumber of the ConstructionSite (if CS)" )
  @Size( max = 50 )
  private String  psxConstructionSitePsxNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: PsxNumber of the ReleaseOrder (if RO OR CS)" )
  @Size( max = 50 )
  private String  psxReleaseOrderPsxNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated: FirstNonBlank(CS.psxNumber, RO.psxNumber)" )
  @NotNull
  @Size( max = 50 )
  private String  psxEffectivePsxNumber;

  /**
   * Reference ids are Strings of up to 250 characters, unlike the numeric psxEntityId, so equals
   * compares them as exact text.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: CS ReferenceId (DB: constructionSite.id of PSX)" )
  @Size( max = 250 )
  private String  psxConstructionSiteReferenceId;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: RO ReferenceId (DB: releaseOrder.id of PSX)" )
  @Size( max = 250 )
  private String  psxReleaseOrderReferenceId;

  /**
   * psxProjectNumber holds the primary entity's project number, while the two fields after it keep
   * each source's number separately; nothing here checks that the first equals one of them.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ProjectNumber of primary entity (CS OR RO)" )
  @Size( max = 250 )
  private String  psxProjectNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ProjectNumber of ConstructionSite (if CS)" )
  @Size( max = 250 )
  private String  psxConstructionSiteProjectNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ProjectNumber of ReleaseOrder (if CS OR RO)" )
  @Size( max = 250 )
  private String  psxReleaseOrderProjectNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ReleaseOrder.orderNumber" )
  @Size( max = 250 )
  private String  psxReleaseOrderOrderNumber;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ConstructionSite.location (calculated)" )
  @Size( max = 250 )
  private String  psxConstructionSiteLocation;

  /**
   * The construction site state list includes every release order value plus OUTAGE, FINISHED and
   * SENT, and the effective state list further down is the same as this one, so any state of
   * either source is an allowed effective value.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ConstructionSite.state (if CS)", allowableValues = { "UNKNOWN", "PLANNED", "NEW",
          "IN_PROGRESS",
          "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" } )
  @Size( max = 250 )
  private String  psxConstructionSiteStateName;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "PSX: ReleaseOrder.state  (if CS OR RO)" ,
      allowableValues = { "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "ARCHIVED", "CANCELLED", "DELETED" } )
  @Size( max = 250 )
  private String  psxReleaseOrderStateName;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Effective State of the PSX Entity firstNonNull(CS // RO)" ,
      allowableValues = { "UNKNOWN", "PLANNED", "NEW", "IN_PROGRESS", "OUTAGE", "FINISHED", "SENT", "CANCELLED", "ARCHIVED", "DELETED" } )
  @Size( max = 250 )
  @NotEmpty
  private String  psxEffectiveStateName;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Flag whether the Value can be used" )
  @NotNull
  private Boolean psxFlagDisabled;

  /**
   * The four measurementAssigned fields describe one user but are independent fields with no
   * validation annotations, so any of them may be null and nothing keeps them consistent with each
   * other.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Id in the referenced Measurement" )
  private Long    measurementAssignedUserId;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Firstname in the referenced Measurement" )
  private String  measurementAssignedUserFirstName;

  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Lastname in the referenced Measurement" )
  private String  measurementAssignedUserLastName;

  /**
   * Integer rather than Long; Integer.hashCode is the int value itself, so personal number 1234
   * adds 1234 at its step in hashCode.
   */
  @Schema( accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Personal Number in the referenced Measurement" )
  private Integer measurementAssignedUserPersonalNumber;

  /**
   * Getters return the stored reference unchanged; equals, hashCode and toString read fields
   * through them, so a subclass overriding a getter changes those results as well.
   */
  public Long getMeasurementId( )
  {
    return measurementId;
  }

  public String getMeasurementNumber( )
  {
    return measurementNumber;
  }

  public String getName( )
  {
    return name;
  }

  public Long getStageId( )
  {
    return stageId;
  }

  public String getStageNumber( )
  {
    return stageNumber;
  }

  public String getOrderNumber( )
  {
    return orderNumber;
  }

  public Long getPsxEntityId( )
  {
    return psxEntityId;
  }

  public String getPsxEntityType( )
  {
    return psxEntityType;
  }

  public String getPsxNumber( )
  {
    return psxNumber;
  }

  public String getPsxConstructionSitePsxNumber( )
  {
    return psxConstructionSitePsxNumber;
  }

  public String getPsxReleaseOrderPsxNumber( )
  {
    return psxReleaseOrderPsxNumber;
  }

  public String getPsxEffectivePsxNumber( )
  {
    return psxEffectivePsxNumber;
  }

  public String getPsxConstructionSiteReferenceId( )
  {
    return psxConstructionSiteReferenceId;
  }

  public String getPsxReleaseOrderReferenceId( )
  {
    return psxReleaseOrderReferenceId;
  }

  public String getPsxProjectNumber( )
  {
    return psxProjectNumber;
  }

  public String getPsxConstructionSiteProjectNumber( )
  {
    return psxConstructionSiteProjectNumber;
  }

  public String getPsxReleaseOrderProjectNumber( )
  {
    return psxReleaseOrderProjectNumber;
  }

  public String getPsxReleaseOrderOrderNumber( )
  {
    return psxReleaseOrderOrderNumber;
  }

  public String getPsxConstructionSiteLocation( )
  {
    return psxConstructionSiteLocation;
  }

  public String getPsxConstructionSiteStateName( )
  {
    return psxConstructionSiteStateName;
  }

  public String getPsxReleaseOrderStateName( )
  {
    return psxReleaseOrderStateName;
  }

  public String getPsxEffectiveStateName( )
  {
    return psxEffectiveStateName;
  }

  public Boolean getPsxFlagDisabled( )
  {
    return psxFlagDisabled;
  }

  public Long getMeasurementAssignedUserId( )
  {
    return measurementAssignedUserId;
  }

  public String getMeasurementAssignedUserFirstName( )
  {
    return measurementAssignedUserFirstName;
  }

  public String getMeasurementAssignedUserLastName( )
  {
    return measurementAssignedUserLastName;
  }

  public Integer getMeasurementAssignedUserPersonalNumber( )
  {
    return measurementAssignedUserPersonalNumber;
  }

  /**
   * Setters assign without any check, so length limits, non-null rules and allowed values are
   * enforced only if a Bean Validation validator is run on the filled instance.
   */
  public void setMeasurementId( final Long measurementId )
  {
    this.measurementId = measurementId;
  }

  public void setMeasurementNumber( final String measurementNumber )
  {
    this.measurementNumber = measurementNumber;
  }

  public void setName( final String name )
  {
    this.name = name;
  }

  public void setStageId( final Long stageId )
  {
    this.stageId = stageId;
  }

  public void setStageNumber( final String stageNumber )
  {
    this.stageNumber = stageNumber;
  }

  public void setOrderNumber( final String orderNumber )
  {
    this.orderNumber = orderNumber;
  }

  public void setPsxEntityId( final Long psxEntityId )
  {
    this.psxEntityId = psxEntityId;
  }

  public void setPsxEntityType( final String psxEntityType )
  {
    this.psxEntityType = psxEntityType;
  }

  public void setPsxNumber( final String psxNumber )
  {
    this.psxNumber = psxNumber;
  }

  public void setPsxConstructionSitePsxNumber( final String psxConstructionSitePsxNumber )
  {
    this.psxConstructionSitePsxNumber = psxConstructionSitePsxNumber;
  }

  public void setPsxReleaseOrderPsxNumber( final String psxReleaseOrderPsxNumber )
  {
    this.psxReleaseOrderPsxNumber = psxReleaseOrderPsxNumber;
  }

  public void setPsxEffectivePsxNumber( final String psxEffectivePsxNumber )
  {
    this.psxEffectivePsxNumber = psxEffectivePsxNumber;
  }

  public void setPsxConstructionSiteReferenceId( final String psxConstructionSiteReferenceId )
  {
    this.psxConstructionSiteReferenceId = psxConstructionSiteReferenceId;
  }

  public void setPsxReleaseOrderReferenceId( final String psxReleaseOrderReferenceId )
  {
    this.psxReleaseOrderReferenceId = psxReleaseOrderReferenceId;
  }

  public void setPsxProjectNumber( final String psxProjectNumber )
  {
    this.psxProjectNumber = psxProjectNumber;
  }

  public void setPsxConstructionSiteProjectNumber( final String psxConstructionSiteProjectNumber )
  {
    this.psxConstructionSiteProjectNumber = psxConstructionSiteProjectNumber;
  }

  public void setPsxReleaseOrderProjectNumber( final String psxReleaseOrderProjectNumber )
  {
    this.psxReleaseOrderProjectNumber = psxReleaseOrderProjectNumber;
  }

  public void setPsxReleaseOrderOrderNumber( final String psxReleaseOrderOrderNumber )
  {
    this.psxReleaseOrderOrderNumber = psxReleaseOrderOrderNumber;
  }

  public void setPsxConstructionSiteLocation( final String psxConstructionSiteLocation )
  {
    this.psxConstructionSiteLocation = psxConstructionSiteLocation;
  }

  public void setPsxConstructionSiteStateName( final String psxConstructionSiteStateName )
  {
    this.psxConstructionSiteStateName = psxConstructionSiteStateName;
  }

  public void setPsxReleaseOrderStateName( final String psxReleaseOrderStateName )
  {
    this.psxReleaseOrderStateName = psxReleaseOrderStateName;
  }

  public void setPsxEffectiveStateName( final String psxEffectiveStateName )
  {
    this.psxEffectiveStateName = psxEffectiveStateName;
  }

  public void setPsxFlagDisabled( final Boolean psxFlagDisabled )
  {
    this.psxFlagDisabled = psxFlagDisabled;
  }

  public void setMeasurementAssignedUserId( final Long measurementAssignedUserId )
  {
    this.measurementAssignedUserId = measurementAssignedUserId;
  }

  public void setMeasurementAssignedUserFirstName( final String measurementAssignedUserFirstName )
  {
    this.measurementAssignedUserFirstName = measurementAssignedUserFirstName;
  }

  public void setMeasurementAssignedUserLastName( final String measurementAssignedUserLastName )
  {
    this.measurementAssignedUserLastName = measurementAssignedUserLastName;
  }

  public void setMeasurementAssignedUserPersonalNumber( final Integer measurementAssignedUserPersonalNumber )
  {
    this.measurementAssignedUserPersonalNumber = measurementAssignedUserPersonalNumber;
  }

  /**
   * Equality requires the other object to be a ReleaseOrderCommonV2, its canEqual to accept this
   * one, the parent's equals to hold, and all 27 fields to match, with null equal only to null.
   */
  @Override
  public boolean equals( final Object o )
  {
    // The same reference returns at once, skipping the parent check and every field comparison.
    if( o == this )
    {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false here without a separate null
    // check.
    if( ! ( o instanceof ReleaseOrderCommonV2 ) )
    {
      return false;
    }
    final ReleaseOrderCommonV2 other = (ReleaseOrderCommonV2) o;
    // Asking other.canEqual(this) lets a subclass that adds fields override canEqual to refuse
    // plain ReleaseOrderCommonV2 instances, so a.equals(b) and b.equals(a) give the same answer.
    if( !other.canEqual( this ) )
    {
      return false;
    }
    // The parent's equals covers whatever EntityBaseCommon holds; a mismatch there ends the
    // comparison before any field of this class is read.
    if( !super.equals( o ) )
    {
      return false;
    }
    // The Long, Boolean and Integer fields are compared first, then the String fields in
    // declaration order; comparison uses equals on the boxed values, so two distinct Long objects
    // holding 5 match.
    final Object this$measurementId = this.getMeasurementId( );
    final Object other$measurementId = other.getMeasurementId( );
    // The ternary treats two nulls as equal and a null against a value as unequal, so null against
    // 7 returns false; every following block uses the same pattern.
    if( this$measurementId == null ? other$measurementId != null : !this$measurementId.equals( other$measurementId ) )
    {
      return false;
    }
    final Object this$stageId = this.getStageId( );
    final Object other$stageId = other.getStageId( );
    if( this$stageId == null ? other$stageId != null : !this$stageId.equals( other$stageId ) )
    {
      return false;
    }
    final Object this$psxEntityId = this.getPsxEntityId( );
    final Object other$psxEntityId = other.getPsxEntityId( );
    if( this$psxEntityId == null ? other$psxEntityId != null : !this$psxEntityId.equals( other$psxEntityId ) )
    {
      return false;
    }
    final Object this$psxFlagDisabled = this.getPsxFlagDisabled( );
    final Object other$psxFlagDisabled = other.getPsxFlagDisabled( );
    if( this$psxFlagDisabled == null ? other$psxFlagDisabled != null : !this$psxFlagDisabled.equals( other$psxFlagDisabled ) )
    {
      return false;
    }
    final Object this$measurementAssignedUserId = this.getMeasurementAssignedUserId( );
    final Object other$measurementAssignedUserId = other.getMeasurementAssignedUserId( );
    if( this$measurementAssignedUserId == null ? other$measurementAssignedUserId != null
            : !this$measurementAssignedUserId.equals( other$measurementAssignedUserId ) )
    {
      return false;
    }
    final Object this$measurementAssignedUserPersonalNumber = this.getMeasurementAssignedUserPersonalNumber( );
    final Object other$measurementAssignedUserPersonalNumber = other.getMeasurementAssignedUserPersonalNumber( );
    if( this$measurementAssignedUserPersonalNumber == null ? other$measurementAssignedUserPersonalNumber != null
            : !this$measurementAssignedUserPersonalNumber.equals( other$measurementAssignedUserPersonalNumber ) )
    {
      return false;
    }
    // String comparison is case-sensitive, so values differing only in case, such as NEW and new,
    // make the objects unequal.
    final Object this$measurementNumber = this.getMeasurementNumber( );
    final Object other$measurementNumber = other.getMeasurementNumber( );
    if( this$measurementNumber == null ? other$measurementNumber != null : !this$measurementNumber.equals( other$measurementNumber ) )
    {
      return false;
    }
    final Object this$name = this.getName( );
    final Object other$name = other.getName( );
    if( this$name == null ? other$name != null : !this$name.equals( other$name ) )
    {
      return false;
    }
    final Object this$stageNumber = this.getStageNumber( );
    final Object other$stageNumber = other.getStageNumber( );
    if( this$stageNumber == null ? other$stageNumber != null : !this$stageNumber.equals( other$stageNumber ) )
    {
      return false;
    }
    final Object this$orderNumber = this.getOrderNumber( );
    final Object other$orderNumber = other.getOrderNumber( );
    if( this$orderNumber == null ? other$orderNumber != null : !this$orderNumber.equals( other$orderNumber ) )
    {
      return false;
    }
    final Object this$psxEntityType = this.getPsxEntityType( );
    final Object other$psxEntityType = other.getPsxEntityType( );
    if( this$psxEntityType == null ? other$psxEntityType != null : !this$psxEntityType.equals( other$psxEntityType ) )
    {
      return false;
    }
    final Object this$psxNumber = this.getPsxNumber( );
    final Object other$psxNumber = other.getPsxNumber( );
    if( this$psxNumber == null ? other$psxNumber != null : !this$psxNumber.equals( other$psxNumber ) )
    {
      return false;
    }
    final Object this$psxConstructionSitePsxNumber = this.getPsxConstructionSitePsxNumber( );
    final Object other$psxConstructionSitePsxNumber = other.getPsxConstructionSitePsxNumber( );
    if( this$psxConstructionSitePsxNumber == null ? other$psxConstructionSitePsxNumber != null
            : !this$psxConstructionSitePsxNumber.equals( other$psxConstructionSitePsxNumber ) )
    {
      return false;
    }
    final Object this$psxReleaseOrderPsxNumber = this.getPsxReleaseOrderPsxNumber( );
    final Object other$psxReleaseOrderPsxNumber = other.getPsxReleaseOrderPsxNumber( );
    if( this$psxReleaseOrderPsxNumber == null ? other$psxReleaseOrderPsxNumber != null
            : !this$psxReleaseOrderPsxNumber.equals( other$psxReleaseOrderPsxNumber ) )
    {
      return false;
    }
    final Object this$psxEffectivePsxNumber = this.getPsxEffectivePsxNumber( );
    final Object other$psxEffectivePsxNumber = other.getPsxEffectivePsxNumber( );
    if( this$psxEffectivePsxNumber == null ? other$psxEffectivePsxNumber != null
            : !this$psxEffectivePsxNumber.equals( other$psxEffectivePsxNumber ) )
    {
      return false;
    }
    final Object this$psxConstructionSiteReferenceId = this.getPsxConstructionSiteReferenceId( );
    final Object other$psxConstructionSiteReferenceId = other.getPsxConstructionSiteReferenceId( );
    if( this$psxConstructionSiteReferenceId == null ? other$psxConstructionSiteReferenceId != null
            : !this$psxConstructionSiteReferenceId.equals( other$psxConstructionSiteReferenceId ) )
    {
      return false;
    }
    final Object this$psxReleaseOrderReferenceId = this.getPsxReleaseOrderReferenceId( );
    final Object other$psxReleaseOrderReferenceId = other.getPsxReleaseOrderReferenceId( );
    if( this$psxReleaseOrderReferenceId == null ? other$psxReleaseOrderReferenceId != null
            : !this$psxReleaseOrderReferenceId.equals( other$psxReleaseOrderReferenceId ) )
    {
      return false;
    }
    final Object this$psxProjectNumber = this.getPsxProjectNumber( );
    final Object other$psxProjectNumber = other.getPsxProjectNumber( );
    if( this$psxProjectNumber == null ? other$psxProjectNumber != null : !this$psxProjectNumber.equals( other$psxProjectNumber ) )
    {
      return false;
    }
    final Object this$psxConstructionSiteProjectNumber = this.getPsxConstructionSiteProjectNumber( );
    final Object other$psxConstructionSiteProjectNumber = other.getPsxConstructionSiteProjectNumber( );
    if( this$psxConstructionSiteProjectNumber == null ? other$psxConstructionSiteProjectNumber != null
            : !this$psxConstructionSiteProjectNumber.equals( other$psxConstructionSiteProjectNumber ) )
    {
      return false;
    }
    final Object this$psxReleaseOrderProjectNumber = this.getPsxReleaseOrderProjectNumber( );
    final Object other$psxReleaseOrderProjectNumber = other.getPsxReleaseOrderProjectNumber( );
    if( this$psxReleaseOrderProjectNumber == null ? other$psxReleaseOrderProjectNumber != null
            : !this$psxReleaseOrderProjectNumber.equals( other$psxReleaseOrderProjectNumber ) )
    {
      return false;
    }
    final Object this$psxReleaseOrderOrderNumber = this.getPsxReleaseOrderOrderNumber( );
    final Object other$psxReleaseOrderOrderNumber = other.getPsxReleaseOrderOrderNumber( );
    if( this$psxReleaseOrderOrderNumber == null ? other$psxReleaseOrderOrderNumber != null
            : !this$psxReleaseOrderOrderNumber.equals( other$psxReleaseOrderOrderNumber ) )
    {
      return false;
    }
    final Object this$psxConstructionSiteLocation = this.getPsxConstructionSiteLocation( );
    final Object other$psxConstructionSiteLocation = other.getPsxConstructionSiteLocation( );
    if( this$psxConstructionSiteLocation == null ? other$psxConstructionSiteLocation != null
            : !this$psxConstructionSiteLocation.equals( other$psxConstructionSiteLocation ) )
    {
      return false;
    }
    final Object this$psxConstructionSiteStateName = this.getPsxConstructionSiteStateName( );
    final Object other$psxConstructionSiteStateName = other.getPsxConstructionSiteStateName( );
    if( this$psxConstructionSiteStateName == null ? other$psxConstructionSiteStateName != null
            : !this$psxConstructionSiteStateName.equals( other$psxConstructionSiteStateName ) )
    {
      return false;
    }
    final Object this$psxReleaseOrderStateName = this.getPsxReleaseOrderStateName( );
    final Object other$psxReleaseOrderStateName = other.getPsxReleaseOrderStateName( );
    if( this$psxReleaseOrderStateName == null ? other$psxReleaseOrderStateName != null
            : !this$psxReleaseOrderStateName.equals( other$psxReleaseOrderStateName ) )
    {
      return false;
    }
    final Object this$psxEffectiveStateName = this.getPsxEffectiveStateName( );
    final Object other$psxEffectiveStateName = other.getPsxEffectiveStateName( );
    if( this$psxEffectiveStateName == null ? other$psxEffectiveStateName != null
            : !this$psxEffectiveStateName.equals( other$psxEffectiveStateName ) )
    {
      return false;
    }
    final Object this$measurementAssignedUserFirstName = this.getMeasurementAssignedUserFirstName( );
    final Object other$measurementAssignedUserFirstName = other.getMeasurementAssignedUserFirstName( );
    if( this$measurementAssignedUserFirstName == null ? other$measurementAssignedUserFirstName != null
            : !this$measurementAssignedUserFirstName.equals( other$measurementAssignedUserFirstName ) )
    {
      return false;
    }
    final Object this$measurementAssignedUserLastName = this.getMeasurementAssignedUserLastName( );
    final Object other$measurementAssignedUserLastName = other.getMeasurementAssignedUserLastName( );
    if( this$measurementAssignedUserLastName == null ? other$measurementAssignedUserLastName != null
            : !this$measurementAssignedUserLastName.equals( other$measurementAssignedUserLastName ) )
    {
      return false;
    }
    // Reached only when the parent and all 27 fields agree.
    return true;
  }

  /**
   * Returns true for this type and any subclass; a subclass must override it together with equals
   * for the two-way check in equals to stay in agreement.
   */
  protected boolean canEqual( final Object other )
  {
    return other instanceof ReleaseOrderCommonV2;
  }

  /**
   * Folds the same 27 fields as equals, in the same order, into one int, so equal objects produce
   * equal hashes; changing any field after using an instance as a HashSet element or HashMap key
   * changes its hash and can make it unfindable there.
   */
  @Override
  public int hashCode( )
  {
    // Each step multiplies the running value by 59 and adds the field's hash, while null adds the
    // constant 43; int arithmetic wraps on overflow without error.
    final int PRIME = 59;
    // Starting from the parent's hash keeps EntityBaseCommon in the result, matching the
    // super.equals call. Example: with a parent hash of 1, a null measurementId gives 1 * 59 + 43
    // = 102, while measurementId 2 (Long.hashCode gives 2) gives 1 * 59 + 2 = 61.
    int result = super.hashCode( );
    final Object $measurementId = this.getMeasurementId( );
    result = result * PRIME + ( $measurementId == null ? 43 : $measurementId.hashCode( ) );
    final Object $stageId = this.getStageId( );
    result = result * PRIME + ( $stageId == null ? 43 : $stageId.hashCode( ) );
    final Object $psxEntityId = this.getPsxEntityId( );
    result = result * PRIME + ( $psxEntityId == null ? 43 : $psxEntityId.hashCode( ) );
    final Object $psxFlagDisabled = this.getPsxFlagDisabled( );
    // Boolean.hashCode gives 1231 for TRUE and 1237 for FALSE, so the flag still changes the hash
    // when all other fields match.
    result = result * PRIME + ( $psxFlagDisabled == null ? 43 : $psxFlagDisabled.hashCode( ) );
    final Object $measurementAssignedUserId = this.getMeasurementAssignedUserId( );
    result = result * PRIME + ( $measurementAssignedUserId == null ? 43 : $measurementAssignedUserId.hashCode( ) );
    final Object $measurementAssignedUserPersonalNumber = this.getMeasurementAssignedUserPersonalNumber( );
    result = result * PRIME + ( $measurementAssignedUserPersonalNumber == null ? 43 : $measurementAssignedUserPersonalNumber.hashCode( ) );
    final Object $measurementNumber = this.getMeasurementNumber( );
    // String.hashCode depends only on the characters, so two separately built strings with the
    // same text hash alike, as equals requires.
    result = result * PRIME + ( $measurementNumber == null ? 43 : $measurementNumber.hashCode( ) );
    final Object $name = this.getName( );
    result = result * PRIME + ( $name == null ? 43 : $name.hashCode( ) );
    final Object $stageNumber = this.getStageNumber( );
    result = result * PRIME + ( $stageNumber == null ? 43 : $stageNumber.hashCode( ) );
    final Object $orderNumber = this.getOrderNumber( );
    result = result * PRIME + ( $orderNumber == null ? 43 : $orderNumber.hashCode( ) );
    final Object $psxEntityType = this.getPsxEntityType( );
    result = result * PRIME + ( $psxEntityType == null ? 43 : $psxEntityType.hashCode( ) );
    final Object $psxNumber = this.getPsxNumber( );
    result = result * PRIME + ( $psxNumber == null ? 43 : $psxNumber.hashCode( ) );
    final Object $psxConstructionSitePsxNumber = this.getPsxConstructionSitePsxNumber( );
    result = result * PRIME + ( $psxConstructionSitePsxNumber == null ? 43 : $psxConstructionSitePsxNumber.hashCode( ) );
    final Object $psxReleaseOrderPsxNumber = this.getPsxReleaseOrderPsxNumber( );
    result = result * PRIME + ( $psxReleaseOrderPsxNumber == null ? 43 : $psxReleaseOrderPsxNumber.hashCode( ) );
    final Object $psxEffectivePsxNumber = this.getPsxEffectivePsxNumber( );
    result = result * PRIME + ( $psxEffectivePsxNumber == null ? 43 : $psxEffectivePsxNumber.hashCode( ) );
    final Object $psxConstructionSiteReferenceId = this.getPsxConstructionSiteReferenceId( );
    result = result * PRIME + ( $psxConstructionSiteReferenceId == null ? 43 : $psxConstructionSiteReferenceId.hashCode( ) );
    final Object $psxReleaseOrderReferenceId = this.getPsxReleaseOrderReferenceId( );
    result = result * PRIME + ( $psxReleaseOrderReferenceId == null ? 43 : $psxReleaseOrderReferenceId.hashCode( ) );
    final Object $psxProjectNumber = this.getPsxProjectNumber( );
    result = result * PRIME + ( $psxProjectNumber == null ? 43 : $psxProjectNumber.hashCode( ) );
    final Object $psxConstructionSiteProjectNumber = this.getPsxConstructionSiteProjectNumber( );
    result = result * PRIME + ( $psxConstructionSiteProjectNumber == null ? 43 : $psxConstructionSiteProjectNumber.hashCode( ) );
    final Object $psxReleaseOrderProjectNumber = this.getPsxReleaseOrderProjectNumber( );
    result = result * PRIME + ( $psxReleaseOrderProjectNumber == null ? 43 : $psxReleaseOrderProjectNumber.hashCode( ) );
    final Object $psxReleaseOrderOrderNumber = this.getPsxReleaseOrderOrderNumber( );
    result = result * PRIME + ( $psxReleaseOrderOrderNumber == null ? 43 : $psxReleaseOrderOrderNumber.hashCode( ) );
    final Object $psxConstructionSiteLocation = this.getPsxConstructionSiteLocation( );
    result = result * PRIME + ( $psxConstructionSiteLocation == null ? 43 : $psxConstructionSiteLocation.hashCode( ) );
    final Object $psxConstructionSiteStateName = this.getPsxConstructionSiteStateName( );
    result = result * PRIME + ( $psxConstructionSiteStateName == null ? 43 : $psxConstructionSiteStateName.hashCode( ) );
    final Object $psxReleaseOrderStateName = this.getPsxReleaseOrderStateName( );
    result = result * PRIME + ( $psxReleaseOrderStateName == null ? 43 : $psxReleaseOrderStateName.hashCode( ) );
    final Object $psxEffectiveStateName = this.getPsxEffectiveStateName( );
    result = result * PRIME + ( $psxEffectiveStateName == null ? 43 : $psxEffectiveStateName.hashCode( ) );
    final Object $measurementAssignedUserFirstName = this.getMeasurementAssignedUserFirstName( );
    result = result * PRIME + ( $measurementAssignedUserFirstName == null ? 43 : $measurementAssignedUserFirstName.hashCode( ) );
    final Object $measurementAssignedUserLastName = this.getMeasurementAssignedUserLastName( );
    result = result * PRIME + ( $measurementAssignedUserLastName == null ? 43 : $measurementAssignedUserLastName.hashCode( ) );
    return result;
  }

  /**
   * Lists all 27 fields by name in declaration order, and string concatenation prints null for
   * unset ones; the parent's toString is not included, so EntityBaseCommon's values do not appear
   * even though equals and hashCode use them.
   */
  @Override
  public String toString( )
  {
    return "ReleaseOrderCommonV2(measurementId=" + this.getMeasurementId( ) + ", measurementNumber=" + this.getMeasurementNumber( ) + ", name=" + this.getName( ) + ", stageId=" + this.getStageId( )
            + ", stageNumber=" + this.getStageNumber( ) + ", orderNumber=" + this.getOrderNumber( ) + ", psxEntityId=" + this.getPsxEntityId( ) + ", psxEntityType=" + this.getPsxEntityType( )
            + ", psxNumber=" + this.getPsxNumber( ) + ", psxConstructionSitePsxNumber=" + this.getPsxConstructionSitePsxNumber( ) + ", psxReleaseOrderPsxNumber=" + this.getPsxReleaseOrderPsxNumber( )
            + ", psxEffectivePsxNumber=" + this.getPsxEffectivePsxNumber( ) + ", psxConstructionSiteReferenceId=" + this.getPsxConstructionSiteReferenceId( ) + ", psxReleaseOrderReferenceId="
            + this.getPsxReleaseOrderReferenceId( ) + ", psxProjectNumber=" + this.getPsxProjectNumber( ) + ", psxConstructionSiteProjectNumber=" + this.getPsxConstructionSiteProjectNumber( )
            + ", psxReleaseOrderProjectNumber=" + this.getPsxReleaseOrderProjectNumber( ) + ", psxReleaseOrderOrderNumber=" + this.getPsxReleaseOrderOrderNumber( ) + ", psxConstructionSiteLocation="
            + this.getPsxConstructionSiteLocation( ) + ", psxConstructionSiteStateName=" + this.getPsxConstructionSiteStateName( ) + ", psxReleaseOrderStateName=" + this.getPsxReleaseOrderStateName( )
            + ", psxEffectiveStateName=" + this.getPsxEffectiveStateName( ) + ", psxFlagDisabled=" + this.getPsxFlagDisabled( ) + ", measurementAssignedUserId=" + this.getMeasurementAssignedUserId( )
            + ", measurementAssignedUserFirstName=" + this.getMeasurementAssignedUserFirstName( ) + ", measurementAssignedUserLastName=" + this.getMeasurementAssignedUserLastName( )
            + ", measurementAssignedUserPersonalNumber=" + this.getMeasurementAssignedUserPersonalNumber( ) + ")";
  }
}

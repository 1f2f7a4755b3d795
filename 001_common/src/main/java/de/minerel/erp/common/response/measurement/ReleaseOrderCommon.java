/*
 * Describes one release order to API clients, combining its own keys and state with values copied
 * from the measurement it is assigned to, including that measurement's assigned user. Every one of
 * the fourteen fields has an explicit getter and setter, so Lombok's @Data generates none of those
 * and contributes equals, hashCode and toString. Because of callSuper = true, equals and hashCode
 * also consult the EntityBaseCommon versions. @ToString without callSuper prints only the fields
 * declared here. The setters do no checking, and the constraints act only when a validator runs.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * <p>
 * "Externally" visible DTO for the Release Order
 */
@Schema(
        description = "Release Order Details"
)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ReleaseOrderCommon
        extends EntityBaseCommon
{
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "Northwind RO Reference Id"
    )
    @Size ( min = 0, max = 50 )
    private String referenceId;

    /**
     * No constraint applies, so validation accepts null here and in measurementNumber below.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Measurement, this Release Order is assigned to"
    )
    private Long measurementId;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Number, this Release Order is assigned to"
    )
    private String measurementNumber;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Short Name of the Release Order"
    )
    @NotEmpty
    @Size ( min = 0, max = 250 )
    private String name;

    /**
     * required = true only marks the property as required in the OpenAPI schema. Without a jakarta
     * constraint a null quotationId still validates, and the same holds for the other required
     * fields below.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Internal Id for the Quotation"
    )
    private Long quotationId;

    /**
     * Held as a String capped at 13 characters, so leading zeros and non-digit characters stay as
     * given; orderNumber below has the same cap.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Unique Numeric Key for the Quotation"
    )
    @Size ( max = 13 )
    private String quotationNumber;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "Short Name of the Release Order"
    )
    @Size( max = 13 )
    private String orderNumber;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "DEPRECATED: PSS Release Order id (Reference to PSS Release Order Entity)"
    )
    @Deprecated
    private Long pssReleaseOrderId;

    /**
     * Kept apart from pssReleaseOrderId; no shown code copies one into the other, so each has to
     * be set on its own.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            required = true,
            description = "External PSS Release Order id"
    )
    private Long externalPssReleaseOrderId;

    /**
     * Free text with no length cap and no allowed-value list, unlike the measurement state
     * strings, so any value, or null, passes validation.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "State of the PSS Release Order"
    )
    private String state;

    /**
     * These four fields mirror the assigned user of the referenced measurement. Each is set
     * independently, so whoever fills the DTO must set all four together to keep them consistent.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Assigned User Id in the referenced Measurement"
    )
    private Long measurementAssignedUserId;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Assigned User Firstname in the referenced Measurement"
    )
    private String measurementAssignedUserFirstName;

    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Assigned User Lastname in the referenced Measurement"
    )
    private String measurementAssignedUserLastName;

    /**
     * Declared as Integer rather than int, so a missing personal number stays null instead of
     * becoming 0.
     */
    @Schema(
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Assigned User Personal Number in the referenced Measurement"
    )
    private Integer measurementAssignedUserPersonalNumber;

    /**
     * @return the referenceId
     */
    public String getReferenceId ()
    {
        return referenceId;
    }

    /**
     * @return the measurementId
     */
    public Long getMeasurementId ()
    {
        return measurementId;
    }

    /**
     * @return the measurementNumber
     */
    public String getMeasurementNumber ()
    {
        return measurementNumber;
    }

    /**
     * @return the name
     */
    public String getName ()
    {
        return name;
    }

    /**
     * @return the quotationId
     */
    public Long getQuotationId ()
    {
        return quotationId;
    }

    /**
     * @return the quotationNumber
     */
    public String getQuotationNumber ()
    {
        return quotationNumber;
    }

    /**
     * @return the orderNumber
     */
    public String getOrderNumber ()
    {
        return orderNumber;
    }

    /**
     * @return the pssReleaseOrderId
     * @deprecated
     */
    @Deprecated
    public Long getPssReleaseOrderId ()
    {
        return pssReleaseOrderId;
    }

    /**
     * @return the externalPssReleaseOrderId
     */
    public Long getExternalPssReleaseOrderId ()
    {
        return externalPssReleaseOrderId;
    }

    /**
     * @return the state
     */
    public String getState ()
    {
        return state;
    }

    /**
     * @return the measurementAssignedUserId
     */
    public Long getMeasurementAssignedUserId ()
    {
        return measurementAssignedUserId;
    }

    /**
     * @return the measurementAssignedUserFirstName
     */
    public String getMeasurementAssignedUserFirstName ()
    {
        return measurementAssignedUserFirstName;
    }

    /**
     * @return the measurementAssignedUserLastName
     */
    public String getMeasurementAssignedUserLastName ()
    {
        return measurementAssignedUserLastName;
    }

    /**
     * @return the measurementAssignedUserPersonalNumber
     */
    public Integer getMeasurementAssignedUserPersonalNumber ()
    {
        return measurementAssignedUserPersonalNumber;
    }

    /**
     * @param par_referenceId the referenceId to set
     */
    public void setReferenceId ( final String par_referenceId )
    {
        this.referenceId = par_referenceId;
    }

    /**
     * @param par_measurementId the measurementId to set
     */
    public void setMeasurementId ( final Long par_measurementId )
    {
        this.measurementId = par_measurementId;
    }

    /**
     * @param par_measurementNumber the measurementNumber to set
     */
    public void setMeasurementNumber ( final String par_measurementNumber )
    {
        this.measurementNumber = par_measurementNumber;
    }

    /**
     * @param par_name the name to set
     */
    public void setName ( final String par_name )
    {
        // No check here: a blank or 300-character name is stored and fails only if a validator
        // later inspects the object.
        this.name = par_name;
    }

    /**
     * @param par_quotationId the quotationId to set
     */
    public void setQuotationId ( final Long par_quotationId )
    {
        this.quotationId = par_quotationId;
    }

    /**
     * @param par_quotationNumber the quotationNumber to set
     */
    public void setQuotationNumber ( final String par_quotationNumber )
    {
        this.quotationNumber = par_quotationNumber;
    }

    /**
     * @param par_orderNumber the orderNumber to set
     */
    public void setOrderNumber ( final String par_orderNumber )
    {
        this.orderNumber = par_orderNumber;
    }

    /**
     * @param par_pssReleaseOrderId id of the PSS Release Order (deprecated)
     * @deprecated
     */
    @Deprecated
    public void setPssReleaseOrderId ( final Long par_pssReleaseOrderId )
    {
        this.pssReleaseOrderId = par_pssReleaseOrderId;
    }

    /**
     * @param par_externalPssReleaseOrderId id of the PSS Release Order (externally maintained)
     */
    public void setExternalPssReleaseOrderId ( final Long par_externalPssReleaseOrderId )
    {
        this.externalPssReleaseOrderId = par_externalPssReleaseOrderId;
    }

    /**
     * @param par_state state of the PSS Release Order
     */
    public void setState ( final String par_state )
    {
        // Any string is stored; nothing here compares it against a fixed set of states.
        this.state = par_state;
    }

    /**
     * @param par_measurementAssignedUserId the measurementAssignedUserId to set
     */
    public void setMeasurementAssignedUserId ( final Long par_measurementAssignedUserId )
    {
        this.measurementAssignedUserId = par_measurementAssignedUserId;
    }

    /**
     * @param par_measurementAssignedUserFirstName the measurementAssignedUserFirstName to set
     */
    public void setMeasurementAssignedUserFirstName ( final String par_measurementAssignedUserFirstName )
    {
        this.measurementAssignedUserFirstName = par_measurementAssignedUserFirstName;
    }

    /**
     * @param par_measurementAssignedUserLastName the measurementAssignedUserLastName to set
     */
    public void setMeasurementAssignedUserLastName ( final String par_measurementAssignedUserLastName )
    {
        this.measurementAssignedUserLastName = par_measurementAssignedUserLastName;
    }

    /**
     * @param par_measurementAssignedUserPersonalNumber the measurementAssignedUserPersonalNumber to set
     */
    public void setMeasurementAssignedUserPersonalNumber ( final Integer par_measurementAssignedUserPersonalNumber )
    {
        // Stores the boxed value as given; passing null clears the personal number.
        this.measurementAssignedUserPersonalNumber = par_measurementAssignedUserPersonalNumber;
    }
}

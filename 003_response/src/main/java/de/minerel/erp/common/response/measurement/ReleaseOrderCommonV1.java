/*
 * Describes a release order as nested in a measurement response: its reference ids, the
 * measurement it belongs to, quotation and order numbers, state and a copy of the measurement's
 * assigned-user details. Lombok's @Data generates the getters, setters, toString, equals and
 * hashCode. @EqualsAndHashCode(callSuper = true) also folds the superclass's equals and hashCode
 * into the comparison, so two instances match only when the inherited part matches too.
 */
package de.minerel.erp.common.response.measurement;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Schema(description = "Release Order Details")
@Data
@EqualsAndHashCode(callSuper = true)
public class ReleaseOrderCommonV1 extends EntityBaseCommon
{
    /**
     * min = 0 adds nothing, since a length can't be negative. Null passes as well, so only text
     * over 50 characters fails.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Acme RO Reference Id")
    @Size(min = 0, max = 50)
    private String  referenceId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Measurement, this Release Order is assigned to")
    private Long    measurementId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Number, this Release Order is assigned to")
    private String  measurementNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Short Name of the Release Order")
    @NotEmpty
    @Size(min = 0, max = 250)
    private String  name;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Internal Id for the Quotation")
    private Long    quotationId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Unique Numeric Key for the Quotation")
    @Size(max = 13)
    private String  quotationNumber;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "Short Name of the Release Order")
    @Size(max = 13)
    private String  orderNumber;
    @Deprecated
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "DEPRECATED: PSS Release Order id (Reference to PSS Release Order Entity)")
    private Long    pssReleaseOrderId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED, description = "External PSS Release Order id")
    private Long    externalPssReleaseOrderId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "State of the PSS Release Order")
    private String  state;
    /**
     * These four fields repeat the measurement's assigned-user details, and nothing in this class
     * keeps them in step with that measurement.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Id in the referenced Measurement")
    private Long    measurementAssignedUserId;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Firstname in the referenced Measurement")
    private String  measurementAssignedUserFirstName;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Lastname in the referenced Measurement")
    private String  measurementAssignedUserLastName;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Assigned User Personal Number in the referenced Measurement")
    private Integer measurementAssignedUserPersonalNumber;
}

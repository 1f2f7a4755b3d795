/*
 * Carries one entry of the measurement autocomplete list used when building invoices. Each entry
 * holds the identification, stage, assigned user, state and type of a measurement, plus whether it
 * may go on a new invoice and which invoice blocks it. Lombok's @Data generates the accessors,
 * equals, hashCode and toString. Swagger annotations shape the documented schema, and the Jakarta
 * constraints take effect whenever the object is validated.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.measurement.IMeasurementAPIDocumentation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * equals and hashCode compare only the fields declared here because callSuper is false, while
 * toString prepends the superclass toString output because callSuper is true.
 */
@Schema(description = "An Autocomplete Item for Measurements used in Invoices")
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class InvoiceMeasurementAutoCompleteItemCommon implements IMeasurementAPIDocumentation {

    /**
     * Read-only in the documented schema, so clients are not expected to send it; no constraint is
     * attached, so a null id passes validation.
     */
    @Schema(required = true, accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Entity")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Number (Text)")
    @Size(max = 50)
    @NotBlank
    private String measurementNumber;

    @Schema(required = true, description = "DEPRECATED - use stageId; Quotation Id of the Measurement")
    @NotNull
    @Deprecated
    private Long quotationId;

    /**
     * The limit of 12 fits the example format, which is 10 characters long; a longer quotation
     * number fails validation.
     */
    @Schema(required = true, example = "35/345/345", description = "Quotation Number of the Measurement")
    @Size(max = 12)
    @NotBlank
    @Deprecated
    private String quotationNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage Id of the Measurement")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage qentityNumber of the Measurement")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage Alias of the Measurement")
    private String alias;

    @Schema(required = true, description = "Assigned User Id")
    @NotNull
    @Positive
    private Long assignedUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the assigned Employee")
    @Size(max = 100)
    @NotBlank
    private String assignedUserFullName;

    /**
     * Only null is rejected here, so unlike the full-name field an empty cost center passes
     * validation.
     */
    @Schema(required = true, description = "Assigned User Cost Center (based on Project Begin)")
    @NotNull
    private String assignedUserCostCenter;

    /**
     * Kept as a plain String limited to 50 characters, so the listed allowableValues appear only
     * in the documentation and are not enforced by validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "UNKNOWN,TEMPORARY,WAITING_FOR_APPROVAL,APPROVED,IN_ACCOUNTING,ACCOUNTED,CLOSED,DELETED", description = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema")
    @Size(max = 50)
    @NotBlank
    private String measurementState;

    @Schema(required = true, allowableValues = "NONE,PARTIAL,MAIN", description = "Part of Measurement (Partial Measurement, End Measurement)")
    @Size(max = 50)
    @NotBlank
    private String measurementType;

    /**
     * A Boolean wrapper rather than a primitive, so the value can be null as well as true or
     * false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Measurement can be assigned to a new Invoice")
    private Boolean available;

    /**
     * This field and blockedByInvoiceNumber stay null when no invoice blocks the measurement; the
     * number is empty while the blocking invoice is IN_ACCOUNTING and has no number yet.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Invoice State of the Invoice blocking usage in a new invoice")
    @Size(max = 50)
    private String blockedByInvoiceState;

    /**
     * Its limit matches the state field, and with no lower bound on length the empty number
     * described above passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Invoice Number of the Invoice blocking usage in a new invoice")
    @Size(max = 50)
    private String blockedByInvoiceNumber;

}

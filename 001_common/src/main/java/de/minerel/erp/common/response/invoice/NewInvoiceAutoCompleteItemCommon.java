package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.measurement.IInvoiceAPIDocumentation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.ToString;

/**
 * "DeprecatedIsStillUsed" is suppressed because quotationId and quotationNumber stay in the
 * payload for existing clients.
 */
@SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
@Schema(description = "An Autocomplete Item for New Invoice Suggestions")
@Data
@ToString(callSuper = true)
public class NewInvoiceAutoCompleteItemCommon implements IInvoiceAPIDocumentation {

    /**
     * the database Id for this entity
     */
    @NotNull
    @Schema(required = true, description = "The database Id for this Entity")
    private Long measurementId;

    /**
     * measurement number (as label)
     */
    @Size(max = 50)
    @NotBlank
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Number (Text)")
    private String measurementNumber;

    /**
     * the Id of the Quotation Header
     */
    @Deprecated
    @Schema(required = true, description = "DEPRECATED - use stageId, Quotation Id")
    @NotNull
    private Long quotationId;

    /**
     * the Number of the Quotation Header
     */
    @Deprecated
    @Schema(required = true, example = "35/345/345", description = "DEPRECATED - use qentityNumber, Quotation Number")
    @Size(max = 12)
    @NotBlank
    private String quotationNumber;

    /**
     * The Stage Id of the Measurement
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage Id of the Measurement")
    private Long stageId;

    /**
     * The Stage qentityNumber of the Measurement
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage qentityNumber of the Measurement")
    private String qentityNumber;

    /**
     * The Stage Alias of the Measurement
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Stage Alias of the Measurement")
    private String alias;

    /**
     * This information is the short text to be shown
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The text to be shown")
    private String text;

}

/*
 * Holds one row of a measurement search result: the measurement's id and number plus optional
 * links to quotation, purchase, invoice, delivery note and assigned user, the construction site,
 * execution dates and state. Lombok's Data generates getters, setters, equals, hashCode and
 * toString over all fields; the primitive measurementId defaults to 0, every other field to null.
 */
package de.minerel.erp.common.response.measurement;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import lombok.Data;

@Data
public class MeasurementSearchResultItemCommon {

    @Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Id" )
    private long measurementId;

    /**
     * NotBlank rejects null, empty and whitespace-only numbers on validation.
     */
    @Schema( accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Number (Text)" )
    @Size( max = 20 )
    @NotBlank
    private String measurementNumber;

    private String constructionSite;

    private String remarks;

    private Long quotationId;

    private String quotationNumber;

    private Long purchaseId;

    private String purchaseNumber;

    private Long invoiceId;

    private String invoiceNumber;

    private Integer deliveryNoteId;

    private String deliveryNoteNumber;

    private Long assignedUserId;

    private String assignedUserFullName;

    private LocalDate projectExecutionStartDate;

    private LocalDate projectExecutionEndDate;

    private String measurementState;
}

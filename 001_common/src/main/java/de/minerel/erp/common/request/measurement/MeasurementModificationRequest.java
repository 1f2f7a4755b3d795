/*
 * Head fields of a measurement shared by its concrete create or update requests. At the validation
 * level every field is optional: strings carry only length caps, and the dates have no constraint
 * at all.
 */
package de.minerel.erp.common.request.measurement;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * The CU-Request-Object for the head data of a Measurement<br/>
 */
@Getter
@Setter
public abstract class MeasurementModificationRequest extends UpdateRequest {

    /**
     * allowableValues only documents the choices in the API schema; bean validation checks just
     * the 50-character length, so an unlisted value such as OTHER passes here, and the same holds
     * for the two view fields below.
     */
    @Schema(allowableValues = "NONE,PARTIAL,MAIN", description = "Part of Measurement (Partial Measurement, End Measurement)")
    @Size(max = 50)
    private String measurementType;

    @Schema(allowableValues = "DEFAULT, COMMISSION", description = "View Mode of Measurement")
    @Size(max = 50)
    private String costUnitCeViewMode;

    @Schema(allowableValues = "STANDARD,TRANSPOSED", description = "Measurement Position View Type (Standard / Transposed)")
    @Size(max = 50)
    private String measurementViewType;

    @Schema(description = "Freeform Comments / Remarks")
    @Size(max = 250)
    private String remarks;

    @Schema(description = "Freeform Comments / Remarks for Internal Use")
    @Size(max = 250)
    private String remarksInternal;

    @Schema(description = "The Construction Site")
    @Size(max = 200)
    private String constructionSite;

    @Schema(description = "Customer Area")
    @Size(max = 50)
    private String customerArea;

    @Schema(description = "Person responsible at Customer")
    @Size(max = 250)
    private String personResponsibleAtCustomer;

    /**
     * Typed as LocalDate though it names a month; nothing here constrains which day of the month
     * is sent.
     */
    @Schema(type = "String (ISO-DATE)", description = "The Month for Accounting this Measurement")
    private LocalDate accountingMonth;

    @Schema(type = "String (ISO-DATE)", description = "The planned Month for Accounting this Measurement")
    private LocalDate accountingMonthPlanned;

    /**
     * Start and end are independent fields; either may be null, and nothing here checks that the
     * end is not before the start.
     */
    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work starts")
    private LocalDate projectExecutionStartDate;

    @Schema(type = "String (ISO-DATE)", description = "When the actual execution / work ends")
    private LocalDate projectExecutionEndDate;
}

/*
 * Describes a measurement in full detail for the invoice context. It carries identity inherited
 * from EntityBaseCommon, deprecated quotation references with their stage replacements, and the
 * assigned user. It also holds project dates, the accounting month, state, type and view type,
 * site text fields, aggregated money totals, and a nested release order and position list. Lombok
 * adds only getters and setters, so equality and toString come from the superclass chain. Swagger
 * annotations shape the documented schema, and the Jakarta constraints apply when the object is
 * validated.
 */
package de.minerel.erp.common.response.invoice;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.measurement.IMeasurementAPIDocumentation;
import de.minerel.erp.common.response.measurement.MeasurementPositionCommon;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

@Schema(description = "Invoice Measurement Details")
@Getter
@Setter
public class InvoiceMeasurementCommon extends EntityBaseCommon implements IMeasurementAPIDocumentation {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Measurement Number (Text)")
    @Size(max = 50)
    @NotBlank
    private String measurementNumber;

    /**
     * Validated as required even though deprecated; stageId and qentityNumber are the read-only
     * replacements.
     */
    @Schema(required = true, description = "DEPERECATED - USE stageId: Quotation Id, required while creating")
    @NotNull
    @Deprecated
    private Long quotationId;

    @Schema(required = true, example = "35/345/345", description = "DEPRECATED - use qentityNumber: Quotation Number, required while creating")
    @Size(max = 12)
    @NotBlank
    @Deprecated
    private String quotationNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The stage Id")
    private Long stageId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The stage QNumber")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Stage Alias")
    private String alias;

    @Schema(required = true, description = "Assigned User Id")
    @NotNull
    @Positive
    private Long assignedUserId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Fullname of the assigned Employee")
    @Size(max = 100)
    @NotBlank
    private String assignedUserFullName;

    @Schema(required = true, description = "Assigned User Cost Center (based on Project Begin)")
    @NotNull
    private String assignedUserCostCenter;

    /**
     * Both project dates are read-only and carry no constraint, so either may be null and they are
     * not checked against each other.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Project / Construction-Site Execution Time Start")
    private LocalDate projectExecutionStartDate;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Project / Construction-Site Execution Time End")
    private LocalDate projectExecutionEndDate;

    /**
     * Stored as a full LocalDate although it stands for a month, and no annotation here constrains
     * the day part.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, required = true, description = "Accounting Month when the Measurement is accounted (e.g. wages)")
    @NotNull
    private LocalDate accountingMonth;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, allowableValues = "UNKNOWN,TEMPORARY,WAITING_FOR_APPROVAL,APPROVED,IN_ACCOUNTING,ACCOUNTED,CLOSED,DELETED", description = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema")
    @Size(max = 50)
    @NotBlank
    private String measurementState;

    /**
     * Validation checks only length and non-blankness, so the listed values serve as documentation
     * and are not enforced.
     */
    @Schema(required = true, allowableValues = "NONE, PARTIAL, MAIN", description = "Part of Measurement (Partial Measurement, End Measurement)")
    @Size(max = 50)
    @NotBlank
    private String measurementType;

    /**
     * Chooses whether positions are presented standard or transposed, and like the other string
     * states only its length and non-blankness are validated.
     */
    @Schema(required = true, allowableValues = "STANDARD,TRANSPOSED", description = "Measurement Position View Type (Standard / Transposed)")
    @Size(max = 50)
    @NotBlank
    private String measurementViewType;

    @Schema(required = true, description = "Freeform Comments / Remarks")
    @Size(max = 250)
    private String remarks;

    @Schema(required = true, description = "The Construction Site")
    @Size(max = 200)
    private String constructionSite;

    @Schema(required = true, description = "Person responsible at Customer")
    @Size(max = 250)
    private String personResponsibleAtCustomer;

    @Schema(description = "Customer Area")
    @Size(max = 200)
    private String customerArea;

    /**
     * The overall totals are read-only sums over persisted positions, so unsaved entries in
     * measurementPositions do not count. For example, persisted positions with wageAggregated
     * 100.00 and 50.50 give a wageOverall of 150.50, and BigDecimal keeps the two-digit scale.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.wageAggregated")
    private BigDecimal wageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.squadWageAggregated")
    private BigDecimal squadWageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.priceAggregated")
    private BigDecimal valueOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.companyWageAggregated")
    private BigDecimal companyWageOverall;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Calculated SUM of all (persisted) Positions.materialPurchasePriceAggregated")
    private BigDecimal materialPurchasePriceOverall;

    @Schema(description = "Release Order assigned to this Measurement")
    private ReleaseOrderCommon releaseOrder;

    @Schema(description = "The Measurement Positions")
    private List<MeasurementPositionCommon> measurementPositions;

}

/*
 * Mutable bean with the data for recording a QStage's commission: addendum number, flags,
 * commission type, order number and values, dates, project, customer, contact person and
 * responsible users. Lombok's @Data generates getters, setters, equals, hashCode and toString over
 * all fields, and since no field is final the generated constructor takes no arguments. Unlike the
 * other request classes here, it extends nothing. Only orderNumber and orderDescriptionCustomer
 * carry @Size; nothing else is validated.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

/**
 * The CU-Request-Object for updating a QStageState ( Commission )<br/>
 */
@Data
public class QStageStateCommissionUpdateItem {

    @Schema(description = "Numeric 'Key' for an Addendum (Several Offers with the same Offer Number)")
    private Long addendumNumber;
    /**
     * The Boolean flags are boxed, so each may be true, false or null; allowableValues only
     * documents them.
     */
    @Schema(description = "Flag to indicate, whether the quotation is accepted as is",
            allowableValues = "true | false")
    private Boolean flagCommissionIdenticalToQuotation;
    @Schema(description = "Flag to indicate, whether the addendum is budget relevant",
            allowableValues = "true | false")
    private Boolean flagBudgetRelevant;
    /**
     * No size cap here, unlike the matching field of QEntityModificationRequest; the listed values
     * are documentation only.
     */
    @Schema(type = "String (EQEntityCommissionType)",
            description = "Commission Type",
            allowableValues = {
                    "UNKNOWN",
                    "FRAMEWORK_CONTRACT",
                    "ORDER",
                    "INTERNAL",
                    "SUBCONTRACTOR",
                    "RELEASE_ORDER_CONTRACT"
            })
    private String commissionType;
    @Schema(description = "Order Number, given the Offer was accepted")
    @Size(max = 30)
    private String orderNumber;
    /**
     * BigDecimal keeps exact decimal amounts; no sign, scale or precision constraint is applied to
     * either value.
     */
    @Schema(description = "the value in the contract")
    private BigDecimal orderValue;
    @Schema(description = "the estimated value in the contract")
    private BigDecimal orderValueEstimate;
    @Schema(type = "String (ISO-DATE, YYYY-MM-DD)",
            description = "Commission Date")
    private LocalDate commissionDate;
    @Schema(type = "String (ISO-DATE)",
            description = "When the actual execution / work ends")
    private LocalDate projectExecutionEndDate;
    @Schema(description = "custom Flag to indicate, whether this stage is B2B",
            allowableValues = "true | false")
    private Boolean flagB2B;
    @Schema(description = "ID of the Project")
    @Nullable
    private Long projectId;
    @Schema(description = "The Order Description from the Customer")
    @Size(max = 250)
    private String orderDescriptionCustomer;
    @Schema(description = "ID of the Customer if changed")
    @Nullable
    private Long customerId;
    @Schema(description = "ID of the Customer-Person")
    @Nullable
    private Long contactPersonId;
    /**
     * The generated equals and hashCode compare this list by content, so two items with equal id
     * lists and equal other fields compare equal.
     */
    @Schema(description = "IDs of Users to be responsible on this QStage")
    private List<Long> responsibleUserIds;


}

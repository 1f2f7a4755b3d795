/*
 * Data-carrying response object for a quotation entity. Lombok generates accessors, equals,
 * hashCode and toString, and the Swagger annotations document the fields for the API schema. Six
 * remarks fields carry Bean Validation length limits.
 */
package de.minerel.erp.common.response.quotation;

import de.minerel.erp.common.response.EntityBaseCommon;
import de.minerel.erp.common.response.project.ProjectCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * With callSuper set to true, equals and hashCode also compare the inherited base fields, so two
 * objects that differ only there are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EntityCommon extends EntityBaseCommon {
	private String qentityNumber;
	private String alias;
	private String qentityState;
	/**
	 * This is kept as a plain String. The listed values only describe the API schema, and nothing
	 * in this class rejects other values.
	 */
	@Schema(type = "String (EQEntityCommissionType)", description = "Commission Type",
			allowableValues = {"UNKNOWN", "FRAMEWORK_CONTRACT", "ORDER", "INTERNAL", "SUBCONTRACTOR",
			                   "RELEASE_ORDER_CONTRACT"})
	private String commissionType;
	private Long customerId;
	private String customerName;
	private BigDecimal valueAggregated;
	private BigDecimal degreeOfFulfilment;
	private LocalDate projectExecutionStartDate;
	private LocalDate projectExecutionEndDate;
	private Long responsibleUserId;
	private String responsibleUserFullName;
	private Long qStagePrimaryId;
	private String qStagePrimaryAlias;
	private String qStagePrimaryQEntityNumber;
	private ProjectCommon project;

	@Schema(description = "Remarks for Inquiry")
	@Size(max = 4000)
	private String remarksInquiry;

	@Schema(description = "Remarks for Calculation")
	@Size(max = 4000)
	private String remarksCalculation;

	@Schema(description = "Remarks for Quotation")
	@Size(max = 4000)
	private String remarksQuotation;

	@Schema(description = "Remarks for Commission")
	@Size(max = 4000)
	private String remarksCommission;

	@Schema(description = "Remarks for Addendum")
	@Size(max = 4000)
	private String remarksAddendum;

	@Schema(description = "Remarks for Cost Estimate")
	@Size(max = 4000)
	private String remarksCostEstimate;
}

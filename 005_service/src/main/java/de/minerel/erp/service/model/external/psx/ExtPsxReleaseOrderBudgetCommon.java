/*
 * Holds the budget view of one release order: its database id, the three strings that identify it
 * and its order value, with Lombok getters and setters and the implicit public no-args
 * constructor.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@Schema(
	description = "PSX Order Number"
)
public class ExtPsxReleaseOrderBudgetCommon {

	/**
	 * Marked as required only in the schema; no validation annotation rejects null here.
	 */
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_ONLY,
		description = "The database generated Id for this Entity"
	)
	private Long       id;
	@Schema(
		accessMode = READ_ONLY,
		description = "PSX Stage Reference Id"
	)
	@NotNull
	@Size(max = 250)
	private String     stageReferenceId;
	@Schema(
		accessMode = READ_ONLY,
		description = "PSX Number of the Release Order"
	)
	@NotNull
	@Size(max = 250)
	private String     psxNumber;
	@Schema(
		accessMode = READ_ONLY,
		description = "PSX ReleaseOrder.orderNumber"
	)
	@NotNull
	@Size(max = 250)
	private String     orderNumber;
	/**
	 * Has no constraints, so it may be null; BigDecimal keeps the exact decimal amount.
	 */
	@Schema(
		accessMode = READ_ONLY,
		description = "release order order value"
	)
	private BigDecimal orderValue;

}

/*
 * Holds the three strings that name one PSX order, with Lombok getters and setters and the
 * implicit public no-args constructor.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@Schema(
	description = "All PSX Order Numbers"
)
public class ExtPsxOrderNumberCommon {

	@Schema(
		accessMode = READ_ONLY,
		description = "PSX Stage Reference Id"
	)
	@NotNull
	@Size(max = 250)
	private String stageReferenceId;
	@Schema(
		accessMode = READ_ONLY,
		description = "PSX RO.psxNumber"
	)
	@NotNull
	@Size(max = 250)
	private String psxNumber;
	@Schema(
		accessMode = READ_ONLY,
		description = "PSX ReleaseOrder.orderNumber"
	)
	@NotNull
	@Size(max = 250)
	private String orderNumber;

}

/*
 * Presents one release order with its stage, entity, project and current state flattened into
 * plain fields, so a reader needs no nested objects. These fields extend the inherited base
 * through Lombok getters and setters, and the class has only the implicit public no-args
 * constructor, so callers fill it by setters. Validation annotations take effect only where a
 * validator checks the object, and the schema settings only shape the API description.
 */
package de.minerel.erp.service.model.external.psx;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Getter
@Setter
@Schema(
	description = "All PSX Release Order Details"
)
public class ExtPsxReleaseOrderCommon
	extends EntityBaseCommon {

	@Schema(
		accessMode = READ_ONLY,
		description = "PSX Number of the Release Order"
	)
	@NotNull
	@Size(max = 250)
	private String        psxNumber;
	@Schema(
		accessMode = READ_ONLY,
		description = "Type of the Release Order"
	)
	@NotNull
	@Size(max = 250)
	private String        releaseOrderType;
	@Schema(
		accessMode = READ_ONLY,
		description = "date/time when the release order was imported"
	)
	private LocalDateTime receiveDateTime;
	@Schema(
		accessMode = READ_ONLY,
		description = "date/time when the release order ended"
	)
	private LocalDateTime endDateTime;
	@Schema(
		accessMode = READ_ONLY,
		description = "release order order number"
	)
	@NotNull
	@Size(max = 250)
	private String        orderNumber;
	/**
	 * No constraint, so the value may be null.
	 */
	@Schema(
		accessMode = READ_ONLY,
		description = "release order order value"
	)
	private BigDecimal    orderValue;
	/**
	 * Allows up to 4000 characters, far more than the 250 of the other text fields, but still
	 * rejects null.
	 */
	@Schema(
		accessMode = READ_ONLY,
		description = "release order remarks"
	)
	@NotNull
	@Size(max = 4000)
	private String        remarks;
	@Schema(
		accessMode = READ_ONLY,
		description = "contact person - on site (not related to contact person of customer)"
	)
	@NotNull
	@Size(max = 250)
	private String        contactPersonOnSite;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage Id"
	)
	@NotNull
	private Long          stageId;
	@Schema(
		accessMode = READ_ONLY,
		description = "ROG stage reference id (from appq)"
	)
	@NotNull
	private String        stageReferenceId;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage number (from appq)"
	)
	@NotNull
	private String        stageNumber;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage alias (from appq)"
	)
	@NotNull
	private String        stageAlias;
	@Schema(
		accessMode = READ_ONLY,
		description = "entity Id"
	)
	@NotNull
	private Long          entityId;
	@Schema(
		accessMode = READ_ONLY,
		description = "entity number (from appq)"
	)
	@NotNull
	private String        entityNumber;
	@Schema(
		accessMode = READ_ONLY,
		description = "entity alias (from appq)"
	)
	@NotNull
	private String        entityAlias;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage.project.Id"
	)
	@NotNull
	private Long          stageProjectId;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage.project.name (from appq)"
	)
	@NotNull
	private String        stageProjectName;
	@Schema(
		accessMode = READ_ONLY,
		description = "stage.project.referenceId (from appq)"
	)
	@NotNull
	private String        stageProjectReferenceId;
	/**
	 * The state fields together give the current state, when it was entered and who switched it;
	 * only the name has a length limit.
	 */
	@Schema(
		accessMode = READ_ONLY,
		description = "state Id"
	)
	@NotNull
	private Long          releaseOrderStateId;
	@Schema(
		accessMode = READ_ONLY,
		description = "state name"
	)
	@Size(max = 250)
	@NotNull
	private String        releaseOrderStateName;
	@Schema(
		accessMode = READ_ONLY,
		description = "state since date/time"
	)
	@NotNull
	private LocalDateTime releaseOrderStateSince;
	@Schema(
		accessMode = READ_ONLY,
		description = "state switched by"
	)
	@NotNull
	private String        releaseOrderStateBy;

}

/*
 * Returns the outcome of a notify call: a success flag, the database id of the entity and the type
 * and reference id of the origin. It is built through the static factory with all four values, or
 * empty and then filled by setters. @Data adds getters (isSuccess for the flag), equals, hashCode
 * and toString.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

@Data
public class ExtPsxNotifyResponse {

	/**
	 * Primitive, so an instance made by the no-args constructor reports false until the flag is
	 * set.
	 */
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_ONLY,
		description = "HTTP 200 IS OK / true",
		allowableValues = {"true", "false"}
	)
	private boolean   success;
	/**
	 * A Long, so it can stay null when no id is supplied.
	 */
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_ONLY,
		description = "The Entity ID of the DB entity"
	)
	private Long      entityId;
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_ONLY,
		description = "The Entity Type of the Origin within PSX",
		allowableValues = {"PROJECT_TEAM", "ENTITY", "STAGE", "PROJECT"}
	)
	@NotBlank
	@Size(max = 250)
	private String    entityType;
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_ONLY,
		description = "Origin Id for the Notify Entity (PSX.*.referenceId)"
	)
	@NotBlank
	@Size(max = 250)
	private String    entityReferenceId;

	private ExtPsxNotifyResponse(
		final boolean success,
		final Long entityId,
		final String entityType,
		final String entityReferenceId
	) {
		this.success = success;
		this.entityId = entityId;
		this.entityType = entityType;
		this.entityReferenceId = entityReferenceId;
	}

	public static ExtPsxNotifyResponse of(
		final boolean success,
		final Long entityId,
		final String entityType,
		final String entityReferenceId
	) {
		return new ExtPsxNotifyResponse(
			success,
			entityId,
			entityType,
			entityReferenceId
		);
	}

	public ExtPsxNotifyResponse() {
		// empty no-args constructor
	}

}

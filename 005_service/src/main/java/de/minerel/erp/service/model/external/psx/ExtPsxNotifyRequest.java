/*
 * Carries the two strings that identify an origin entity in a notify call, its type and its
 * reference id. Instances come from the static factory or from the no-args constructor followed by
 * setters, and @Data also supplies getters, equals, hashCode and toString over both fields.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_WRITE;

@Data
public class ExtPsxNotifyRequest {

	/**
	 * allowableValues only documents the four types in the OpenAPI schema; the constraints below
	 * accept any non-blank string of at most 250 characters.
	 */
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_WRITE,
		description = "The Entity Type of the Origin within PSX",
		allowableValues = {"PROJECT_TEAM", "ENTITY", "STAGE", "PROJECT"}
	)
	@NotBlank
	@Size(max = 250)
	private String    entityType;
	@Schema(
		requiredMode = Schema.RequiredMode.REQUIRED,
		accessMode = READ_WRITE,
		description = "Origin Id for the Notify Entity (PSX.*.referenceId)"
	)
	@NotBlank
	@Size(max = 250)
	private String    entityReferenceId;

	private ExtPsxNotifyRequest(
		final String entityType,
		final String entityReferenceId
	) {
		this.entityType = entityType;
		this.entityReferenceId = entityReferenceId;
	}

	public static ExtPsxNotifyRequest of(
		final String entityType,
		final String entityReferenceId
	) {
		return new ExtPsxNotifyRequest(
			entityType,
			entityReferenceId
		);
	}

	public ExtPsxNotifyRequest() {
		// empty no-args constructor
	}

}

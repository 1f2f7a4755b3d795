/*
 * Concrete project update payload; all fields and constraints come from ProjectModificationItem.
 */
package de.minerel.erp.common.request.project;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "All Update Details for the Project")
public class ProjectUpdateRequest extends ProjectModificationItem {
}

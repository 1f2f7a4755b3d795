/*
 * Concrete sub-project update payload; all fields and constraints come from
 * SubProjectModificationItem.
 */
package de.minerel.erp.common.request.project;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "All Update Details for the SubProject")
public class SubProjectUpdateRequest extends SubProjectModificationItem {
}

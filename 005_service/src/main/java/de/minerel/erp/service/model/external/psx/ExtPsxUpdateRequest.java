/*
 * Abstract base for PSX update requests that gives every subclass the entity row version the
 * client last saw.
 */
package de.minerel.erp.service.model.external.psx;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ExtPsxUpdateRequest {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The current Version of this Entity; Used for (safe) Update Operations")
    @Min(value = 0)
    @NotNull
    private int rowVersion;


}

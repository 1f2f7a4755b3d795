/*
 * Abstract update payload for a sub-project that carries only its name, read and written through a
 * plain getter and setter.
 */
package de.minerel.erp.common.request.project;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@Schema(description = "All Update Details for the SubProject")
public abstract class SubProjectModificationItem extends UpdateRequest {
    /**
     * Must contain a non-whitespace character and have at most 250 characters, so e.g. "   " fails
     * validation.
     */
    @Schema(required = true,
            accessMode = Schema.AccessMode.READ_ONLY,
            description = "the Name of the SubProject")
    @NotBlank
    @Size(min = 0, max = 250
    )
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }


}

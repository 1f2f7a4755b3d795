/*
 * Autocomplete entry pairing a project id with display text. @Data gives accessors, equals,
 * hashCode, toString and a public no-args constructor.
 */
package de.minerel.erp.common.response.project;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "A Project Autocomplete Item")
public class ProjectAutoCompleteItemCommon {

    /**
     * A boxed Long, so the id may be null.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Project")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the AutoComplete Item")
    private String text;
}

/*
 * Autocomplete entry for a QEntity that carries its id, display text, number and alias. @Data adds
 * accessors, equals, hashCode, toString and a public no-args constructor.
 */
package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "A QEntity Autocomplete Item")
public class QEntityAutoCompleteItemCommon {

    /**
     * Named entityId, not id as in the project autocomplete item, so the JSON property names
     * differ between the two.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the QEntity")
    private Long entityId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the AutoComplete Item")
    private String text;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Number of the QEntity")
    private String qentityNumber;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Alias of the QEntity")
    private String alias;
}

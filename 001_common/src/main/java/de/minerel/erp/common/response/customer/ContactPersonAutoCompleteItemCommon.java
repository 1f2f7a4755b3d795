/*
 * Carries one contact person suggestion for an autocomplete: the person's id, the owning
 * customer's id, a display text and the name and role parts, with accessors and equality from
 * @Data.
 */
package de.minerel.erp.common.response.customer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "A Contact Person Autocomplete Item")
public class ContactPersonAutoCompleteItemCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Contact Person")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the Customer")
    private Long customerId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the AutoComplete Item")
    private String text;

    /**
     * These parts have no schema annotation, so unlike the fields above they are not documented as
     * read-only.
     */
    private String department;
    private String position;
    private String firstName;
    private String lastName;
}

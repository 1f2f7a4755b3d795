/*
 * Carries one address suggestion for an autocomplete: the address id, the owning customer's id, a
 * display text and the separate address parts. Lombok's @Data supplies a no-arg constructor,
 * accessors and field-wise equality.
 */
package de.minerel.erp.common.response.customer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "An Address Autocomplete Item")
public class AddressAutoCompleteItemCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id for this Address")
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The database Id of the Customer")
    private Long customerId;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the AutoComplete Item")
    private String text;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Address Type")
    private String addressType;

    /**
     * Unlike the four fields above, the address parts have no schema annotation, so the API docs
     * do not mark them read-only.
     */
    private String name;
    private String addressSuffix;
    private String poBox;
    private String street;
    private String streetNo;
    private String zipCode;
    private String city;
}

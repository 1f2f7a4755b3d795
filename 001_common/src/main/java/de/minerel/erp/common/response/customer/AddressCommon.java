/*
 * Carries one customer address as a response object by adding postal, contact, validity and
 * customer-link fields to those inherited from EntityBaseCommon. Lombok generates the getters and
 * setters and a toString that also prints the inherited fields. Every field is marked read-only in
 * the OpenAPI schema, and the size limits take effect only when the object is run through Bean
 * Validation.
 */
package de.minerel.erp.common.response.customer;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.LocalDate;

@Setter
@Getter
@ToString ( callSuper = true )

@SuppressWarnings({ "ClassCanBeRecord", "SpellCheckingInspection" })
public class AddressCommon extends EntityBaseCommon {

    // This is the only field that must be non-blank. Bean Validation's @Size treats null as valid,
    // so every other field here may be null.
    @Size ( max = 250 )
    @NotBlank
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "Text of the AutoComplete Item" )
    private String text;

    // The listed values only document the schema; validation checks nothing but the 50-character
    // length, so any string that short passes.
    @Size ( max = 50 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              allowableValues = "[PRIMARY,SECONDARY,AGENT,INVOICE,QUOTATION]",
              description = "address type" )
    private String addressType;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "name of the address" )
    private String name;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "address suffix / appendix of the address" )
    private String addressSuffix;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "pobox / appendix of the address" )
    private String poBox;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "street of the address" )
    private String street;

    @Size ( max = 50 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "street no of the address" )
    private String streetNo;

    // The limit is 10 characters: "12345" passes, while an 11-character value fails validation.
    @Size ( max = 10 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "zip code of the address" )
    private String zipCode;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "city of the address" )
    private String city;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "email of the address" )
    private String email;

    // Allows 1000 characters, four times the 250 used by most text fields here.
    @Size ( max = 1000 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "portal data the address" )
    private String portal;

    @Size ( max = 250 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "remarks of the address" )
    private String remarks;

    // LocalDate holds no time or zone, and the schema documents it as a plain ISO date such as
    // 2021-12-31.
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              type = "ISO DATE (YYYY-MM-DD)",
              example = "2021-12-31",
              description = "valid begin date of the address" )
    private LocalDate validBegin;

    // Nothing here relates validEnd to validBegin, and either date may be null.
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              type = "ISO DATE (YYYY-MM-DD)",
              example = "2021-12-31",
              description = "valid end date of the address" )
    private LocalDate validEnd;

    // Holds only the customer's numeric id, not a customer object, and has no constraint, so it
    // may be null.
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "customer id of the address" )
    private Long customerId;
}

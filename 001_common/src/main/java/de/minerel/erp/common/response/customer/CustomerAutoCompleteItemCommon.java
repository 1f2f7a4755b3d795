/*
 * Holds one customer entry for an autocomplete list: display text, identifying fields, state and
 * type, and two accounting flags. Lombok's @Data generates getters, setters, equals and hashCode
 * over all fields, and @NoArgsConstructor lets the object be created empty and filled through
 * setters.
 */
package de.minerel.erp.common.response.customer;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import javax.annotation.Nonnull;

@Data
@NoArgsConstructor
@ToString ( callSuper = true )

@SuppressWarnings ( { "ClassCanBeRecord", "SpellCheckingInspection" } )

@Schema ( description = "An Customer Autocomplete Item" )
public class CustomerAutoCompleteItemCommon {

    // Has no constraint, so it may be null, and equals compares it like every other field.
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "The database Id for this Entity" )
    private Long id;

    @Size ( max = 250 )
    @NotBlank
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "Text of the AutoComplete Item" )
    private String text;

    // Capped at 30 characters, while text allows 250.
    @Size ( max = 30 )
    @NotBlank
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "Name of the Customer" )
    private String name;

    @Size ( max = 250 )
    @NotBlank
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "Debot Account Number of the Customer" )
    private String debtorAccountNumber;

    // @NotBlank means a customer with empty or whitespace-only remarks fails validation.
    @Size ( max = 4000 )
    @NotBlank
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              description = "Remarks for the Customer" )
    private String remarks;

    // Bean Validation checks only the 50-character limit here; the listed values are schema
    // documentation.
    @Nonnull
    @Size ( max = 50 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              allowableValues = "[UNKNOWN,TEMPORARY,ACTIVE,ARCHIVED]",
              description = "Customer State" )
    private String customerState;

    @Nonnull
    @Size ( max = 50 )
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              allowableValues = "[UNKNOWN,EXTERN,INTERN,SUBCONTRACTOR]",
              description = "Customer Type" )
    private String customerType;

    // The Boolean wrapper can hold null, which @NotNull rejects during validation, and REQUIRED
    // marks the field as required in the schema.
    @NotNull
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              requiredMode = Schema.RequiredMode.REQUIRED,
              example = "true",
              description = "Treat SubContractor as External Service in Accounting" )
    private Boolean flagSubContractorAsExternalServiceAccounting;

    @NotNull
    @Schema ( accessMode = Schema.AccessMode.READ_ONLY,
              requiredMode = Schema.RequiredMode.REQUIRED,
              example = "true",
              description = "Treat customer belongs to the company group" )
    private Boolean flagCompanyGroup;
}

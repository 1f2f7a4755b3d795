/*
 * Describes a customer as an API response: name, state, type, accounting flags, remarks, addresses
 * and contact persons, on top of the fields inherited from EntityBaseCommon. Lombok generates the
 * accessors, toString, a no-argument constructor and equals/hashCode. Swagger marks every field
 * read-only in the schema, and the jakarta constraints apply only when a validator runs.
 */
package de.minerel.erp.common.response.customer;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Because equals calls the superclass version, two instances with the same customer fields but
 * different inherited fields are not equal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CustomerCommon
        extends EntityBaseCommon
{

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Short Name of a Customer")
    @Nonnull
    @Size(max = 250)
    private String name;

    /**
     * NotBlank rejects null, empty and whitespace-only values, so this is the only String field a
     * validator requires to have content.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Text of the AutoComplete Item")
    @Size(max = 250)
    @NotBlank
    private String text;

    /**
     * Stored as a plain String, so the listed values only document the schema and the code checks
     * just the 50-character limit.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Customer State",
            allowableValues = "[UNKNOWN,TEMPORARY,ACTIVE,ARCHIVED]")
    @Nonnull
    @Size(max = 50)
    private String customerState;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Customer Type",
            allowableValues = "[UNKNOWN,EXTERN,INTERN,SUBCONTRACTOR]")
    @Nonnull
    @Size(max = 50)
    private String customerType;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Debtor Account Number of a Customer")
    @Nonnull
    @Size(max = 50)
    private String debtorAccountNumber;

    /**
     * A boxed Boolean lets a missing value stay null so NotNull can report it, whereas a primitive
     * would silently default to false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "true",
            description = "Security Retention")
    @NotNull
    private Boolean flagSecurityRetention;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "true",
            description = "Treat SubContractor as External Service in Accounting")
    @NotNull
    private Boolean flagSubContractorAsExternalServiceAccounting;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "true",
            description = "Treat customer belongs to the company group")
    @NotNull
    private Boolean flagCompanyGroup;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Remarks")
    @Nonnull
    @Size(max = 4000)
    private String remarks;

    /**
     * Bean Validation does not check Nonnull, so a null list still passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Addresses for this Customer")
    @Nonnull
    private List<AddressCommon> addresses;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Contact Persons for this Customer")
    @Nonnull
    private List<ContactPersonCommon> contactPersons;

}

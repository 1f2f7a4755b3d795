/*
 * Carries the full set of editable customer fields for an update request, on top of whatever
 * CustomerModificationRequest holds. Lombok generates the getters, setters and toString, plus
 * equals and hashCode that also compare the superclass state. The @Size limits are checked by Bean
 * Validation, while @Schema only shapes the generated OpenAPI description.
 */
package de.minerel.erp.common.request.customer.v2;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class CustomerUpdateRequest extends CustomerModificationRequest {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Short Name of a Customer")
    @Size(max = 250)
    @Nonnull
    private String name;

    /**
     * A plain String: allowableValues only documents the choices, so any value of up to 50
     * characters passes validation.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Customer Type",
            allowableValues = "[UNKNOWN,EXTERN,INTERN,SUBCONTRACTOR")
    @Size(max = 50)
    @Nonnull
    private String customerType;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Debtor Number of a Customer")
    @Size(max = 250)
    @Nonnull
    private String debtorAccountNumber;

    /**
     * Boxed Boolean, so a missing value stays null instead of defaulting to false; the same holds
     * for the two flags below.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Security Retention",
            example = "true")
    @Nullable
    private Boolean flagSecurityRetention;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Treat SubContractor as External Service in Accounting",
            example = "true")
    @Nullable
    private Boolean flagSubContractorAsExternalServiceAccounting;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Treat customer belongs to the company group",
            example = "true")
    @Nullable
    private Boolean flagCompanyGroup;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Remarks")
    @Size(max = 4000)
    @Nonnull
    private String remarks;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Addresses for this Customer")
    @Nonnull
    private List<AddressUpdateItem> addresses;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Contact Persons for this Customer")
    @Nonnull
    private List<ContactPersonUpdateItem> contactPersons;
}

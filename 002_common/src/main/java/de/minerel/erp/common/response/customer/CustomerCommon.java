package de.minerel.erp.common.response.customer;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Customer Common
 */
@Setter
@Getter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
public class CustomerCommon extends EntityBaseCommon {

    /**
     * Name of the Customer
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Short Name of a Customer")
    @Size(max = 250)
    @Nonnull String name;

    /**
     * AutoCompleteItem Text
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Text of the AutoComplete Item")
    @Size(max = 250)
    @NotBlank String text;

    /**
     * Customer State
     *
     * @see CustomerCommon#customerState
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Customer State",
            allowableValues = "[UNKNOWN,TEMPORARY,ACTIVE,ARCHIVED]"
    )
    @Size(max = 50)
    @Nonnull String customerState;

    /**
     * Customer Type
     *
     * @see CustomerCommon#customerType
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Customer Type",
            allowableValues = "[UNKNOWN,EXTERN,INTERN,SUBCONTRACTOR]"
    )
    @Size(max = 50)
    @Nonnull String customerType;

    /**
     * The Debtor Account Number of the Customer
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Debtor Account Number of a Customer")
    @Size(max = 50)
    @Nonnull String debtorAccountNumber;

    /**
     * Security Retention
     *
     * @see CustomerCommon#flagSecurityRetention
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Security Retention", example = "true")
    @NotNull Boolean flagSecurityRetention;

    /**
     * Treat SubContractor as External Service in Accounting
     *
     * @see CustomerCommon#flagSubContractorAsExternalServiceAccounting
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Treat SubContractor as External Service in Accounting", example = "true")
    @NotNull Boolean flagSubContractorAsExternalServiceAccounting;

    /**
     * Treat customer belongs to the company group
     *
     * @see CustomerCommon#flagCompanyGroup
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Treat customer belongs to the company group", example = "true")
    @NotNull
    Boolean flagCompanyGroup;

    /**
     * Remarks
     *
     * @see CustomerCommon#remarks
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Remarks")
    @Size(max = 4000)
    @Nonnull String remarks;

    /**
     * The Sharepoint Connection State
     *
     * @see CustomerCommon#sharepointState
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Sync State")
    @Size(min = 0, max = 50)
    @NotNull String sharepointState;

    /**
     * The Sharepoint Browser URL
     *
     * @see CustomerCommon#sharepointUrl
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Browser URL")
    @Size(min = 0, max = 500)
    @NotNull String sharepointUrl;

    /**
     * The Sharepoint Site ID
     *
     * @see CustomerCommon#sharepointSiteId
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Site Id")
    @Size(min = 0, max = 250)
    @NotNull String sharepointSiteId;

    /**
     * The Sharepoint Drive ID
     *
     * @see CustomerCommon#sharepointDriveId
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Drive Id")
    @Size(min = 0, max = 250)
    @NotNull String sharepointDriveId;

    /**
     * The Sharepoint Drive Item ID
     *
     * @see CustomerCommon#sharepointDriveItemId
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Drive Item Id")
    @Size(min = 0, max = 250)
    @NotNull String sharepointDriveItemId;

    /**
     * Address List of this Customer
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Addresses for this Customer")
    @Nonnull List<AddressCommon> addresses;
    /**
     * ContactPerson List of this Customer
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "Contact Persons for this Customer")
    @Nonnull List<ContactPersonCommon> contactPersons;
}

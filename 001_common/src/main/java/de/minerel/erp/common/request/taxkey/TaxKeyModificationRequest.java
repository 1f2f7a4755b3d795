/*
 * Shared base for tax key update payloads, holding names, a VAT rate, account numbers and two
 * accounting flags. @Data generates accessors and an equals/hashCode that also covers
 * UpdateRequest's fields through callSuper. Concrete subclasses inherit every bean validation rule
 * declared here.
 */
package de.minerel.erp.common.request.taxkey;

import de.minerel.erp.common.request.UpdateRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;

@EqualsAndHashCode(callSuper = true)
@Data
public abstract class TaxKeyModificationRequest extends UpdateRequest {

    @Size(max = 50)
    @NotBlank
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            Name of the Tax Key""")
    private String name;

    @Size(max = 50)
    @NotBlank
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            Invoice Type of the Tax Key""")
    private String invoiceType;

    @NotNull
    @Size(max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            The Tax key used in accounting""")
    private String taxKey;

    /**
     * Only presence is checked, with no bound on scale or range, so a negative or very large VAT
     * value passes validation.
     */
    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            The VAT behind the Tax Key""")
    private BigDecimal vat;

    @NotNull
    @Size(max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            the accounting Number""")
    private String account;

    @NotNull
    @Size(max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            the counter accounting Number""")
    private String counterAccount;

    @NotNull
    @Size(max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            the warranty security retention accounting Number""")
    private String warrantySecurityRetentionAccount;

    @NotNull
    @Size(max = 50)
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, requiredMode = Schema.RequiredMode.REQUIRED, description = """
            the fulfilment security retention accounting Number""")
    private String fulfillmentSecurityRetentionAccount;

    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = """
                    Treat SubContractor as External Service in Accounting""",
            example = "true")
    private Boolean flagSubContractorAsExternalServiceAccounting;

    /**
     * Same null check as above; callers must send true or false explicitly.
     */
    @NotNull
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = """
                    Treat customer belongs to the company group""",
            example = "true")
    private Boolean flagCompanyGroup;

}

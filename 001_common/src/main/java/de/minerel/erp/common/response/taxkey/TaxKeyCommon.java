/*
 * Tax key record with its invoice type, VAT rate, accounts and two flags. Lombok's toString and
 * equals/hashCode also include the EntityBaseCommon parts.
 */
package de.minerel.erp.common.response.taxkey;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "A Tax Key")
public class TaxKeyCommon extends EntityBaseCommon {

    private String name;

    @Schema(description = "Invoice Type the Tax Key applies to")
    private String invoiceType;

    private String taxKey;

    /**
     * A percentage, not a fraction: 19.00 stands for nineteen percent, not 0.19.
     */
    @Schema(description = "VAT in percent")
    private BigDecimal vat;

    private String account;
    private String counterAccount;
    private String warrantySecurityRetentionAccount;
    private String fulfillmentSecurityRetentionAccount;
    /**
     * Boxed Booleans, so each flag may be null as well as true or false.
     */
    private Boolean flagSubContractorAsExternalServiceAccounting;
    private Boolean flagCompanyGroup;
}

/*
 * Describes a wage account's limit and current balance as BigDecimal amounts, on top of the shared
 * EntityBaseCommon fields. Both amounts are exposed as read-only properties in the schema.
 */
package de.minerel.erp.common.response.user;

import de.minerel.erp.common.response.EntityBaseCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;

import java.math.BigDecimal;

@SuppressWarnings("unused")
@Schema(description = "All Wage Account Details")
public class WageAccountCommon extends EntityBaseCommon {

    /**
     * Digits(integer = 8, fraction = 2) accepts 12345678.99 but rejects 123456789.00 (nine integer
     * digits) and 1.005 (three fraction digits); a null limit passes.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Limit of the Wage Account")
    @Digits(integer = 8,
            fraction = 2)
    private BigDecimal limit;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The current Balance of the Wage Account")
    @Digits(integer = 8,
            fraction = 2)
    private BigDecimal balance;

    public BigDecimal getLimit() {
        return this.limit;
    }

    public BigDecimal getBalance() {
        return this.balance;
    }

    public void setLimit(final BigDecimal limit) {
        this.limit = limit;
    }

    public void setBalance(final BigDecimal balance) {
        this.balance = balance;
    }
}

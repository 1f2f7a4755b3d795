/*
 * Holds the wage account limit, which @Digits caps at 8 integer and 2 fraction digits, so
 * 12345678.99 passes while 123456789 or 1.999 fails.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Digits;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Wage Account Details")
public class WageAccountModificationItem {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Limit of the Wage Account")
    @Digits(integer = 8, fraction = 2)
    private BigDecimal limit;
}

package de.minerel.erp.common.request.error;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the error test endpoint that shows the answer to a failed @DecimalMin/@DecimalMax check.
 */
@Getter
@Setter
public class DecimalNumericRequest {

    /**
     * Both bounds are inclusive: 1.5 and 99.5 pass, 1.49 and 99.51 fail; null passes.
     */
    @DecimalMin("1.5")
    @DecimalMax("99.5")
    private BigDecimal value;

}

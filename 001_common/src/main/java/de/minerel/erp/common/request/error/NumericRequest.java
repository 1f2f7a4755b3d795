package de.minerel.erp.common.request.error;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the error test endpoint that shows the answer to a failed @Min/@Max check.
 */
@Getter
@Setter
public class NumericRequest {

    /**
     * Inclusive bounds on a BigDecimal: 1 and 100 pass, 0.99 and 100.01 fail.
     */
    @Min(1)
    @Max(100)
    private BigDecimal value;

}

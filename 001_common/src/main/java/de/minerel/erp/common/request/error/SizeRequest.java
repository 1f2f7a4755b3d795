package de.minerel.erp.common.request.error;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the error test endpoint that shows the answer to a failed @Size check.
 */
@Getter
@Setter
public class SizeRequest {

    @Size(max = 10)
    private String value;

}

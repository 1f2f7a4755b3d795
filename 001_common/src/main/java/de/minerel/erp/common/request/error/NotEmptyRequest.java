package de.minerel.erp.common.request.error;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the error test endpoint that shows the answer to a failed @NotEmpty check.
 */
@Getter
@Setter
public class NotEmptyRequest {

    @NotEmpty
    private String value;

}

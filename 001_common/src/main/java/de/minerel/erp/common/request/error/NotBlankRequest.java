package de.minerel.erp.common.request.error;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the error test endpoint that shows the answer to a failed @NotBlank check.
 */
@Getter
@Setter
public class NotBlankRequest {

    /**
     * Fails on null, on "" and on whitespace-only text such as "  ".
     */
    @NotBlank
    private String value;

}

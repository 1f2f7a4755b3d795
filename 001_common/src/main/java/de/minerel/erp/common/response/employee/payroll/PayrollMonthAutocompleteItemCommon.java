package de.minerel.erp.common.response.employee.payroll;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * A payroll month offered by an autocomplete, shown by the text of its user.
 */
@Schema(description = "A Payroll Month Autocomplete Item")
@Data
public class PayrollMonthAutocompleteItemCommon {

    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The Payroll Month Id")
    private Long id;

    /**
     * Read-only like id. Only id identifies the month, because the text names the user.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "The User of the Payroll Month as Text")
    private String text;
}

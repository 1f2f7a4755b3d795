package de.minerel.erp.service.model.internal.pdfbox;

import lombok.Getter;

/**
 * On/off options of a print, each read from its request parameter; an absent parameter takes the
 * default (the defaults are those of the print endpoint's parameters).
 */
@Getter
public enum EBooleanPrintOption {

    /**
     * Each parameter must be unique and match the request parameter name exactly, since the option
     * is read from it and falls back to the default when absent.
     */
    PRINT_INTERNAL_WAGE_ENABLED("option_print_internal_wage", false),
    PRINT_OVERALL_VALUE_ENABLED("option_print_overall_value", false),
    FILL_UP_TABLE_ENABLED("option_fillup_table", false),
    FREE_FROM_DEFECTS_CHECKED("option_free_from_defects_checked", false),
    WORK_IS_ACCEPTED_CHECKED("option_work_is_accepted_checked", false),
    TRANSFER_OF_PERIL_CHECKED("option_transfer_of_peril_checked", false),
    PRINT_HEADER_REMARKS_ENABLED("option_print_header_remarks", false),
    PRINT_REDUCED_SURROGATE_POSITION_NUMBER("option_print_reduced_surrogate_position_number", false),
    /**
     * Only squad, both jumbo options and the contractor override default to on; every other option
     * defaults to off.
     */
    PRINT_SQUAD_ENABLED("option_print_squad", true),
    PRINT_JUMBO_A("option_print_jumbo_a", true),
    PRINT_JUMBO_B("option_print_jumbo_b", true),
    PRINT_MEASUREMENT_TYPE_ENABLED("option_print_measurement_type", false),
    OPTION_OVERRIDE_CONTRACTOR("option_override_contractor", true);

    private final String parameter;

    private final boolean defaultValue;

    EBooleanPrintOption(final String parameter, final boolean defaultValue) {
        this.parameter = parameter;
        this.defaultValue = defaultValue;
    }
}

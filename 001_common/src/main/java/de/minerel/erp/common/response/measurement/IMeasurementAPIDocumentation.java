/*
 * Description and allowed-value texts for measurement API fields, kept as interface constants.
 * Response classes implement the interface so they can name the constants unqualified inside their
 * Schema annotations. Annotation attributes accept only compile-time constants, so every entry
 * must stay a constant expression: literals, concatenations of literals, or references to other
 * such constants.
 */
package de.minerel.erp.common.response.measurement;

public interface IMeasurementAPIDocumentation {

    String MEASUREMENT_ASSIGNED_USER_FULLNAME__DESCRIPTION = "Fullname of the assigned Employee";
    String MEASUREMENT_ASSIGNED_USER_ID__DESCRIPTION = "Assigned User Id";

    String MEASUREMENT_QUOTATION_NUMBER__DESCRIPTION = "Quotation Number of the Measurement";
    String MEASUREMENT_QUOTATION_ID__DESCRIPTION = "DEPRECATED - use stageId; Quotation Id of the Measurement";

    String MEASUREMENT_STAGE_ID__DESCRIPTION = "Stage Id of the Measurement";
    String MEASUREMENT_STAGE_NUMBER__DESCRIPTION = "Stage qentityNumber of the Measurement";
    String MEASUREMENT_STAGE_ALIAS__DESCRIPTION = "Stage Alias of the Measurement";

    String MEASUREMENT_ID__DESCRIPTION = "The database Id for this Entity";

    String MEASUREMENT_NUMBER__DESCRIPTION = "Measurement Number (Text)";

    /**
     * The leading empty string and each piece joined with plus are all literals, so the result is
     * still one compile-time constant. It is a single comma-separated string with no spaces, from
     * UNKNOWN through DELETED.
     */
    String MEASUREMENT_STATE__ALLOWABLE_VALUES = "" +
            "UNKNOWN," +
            "TEMPORARY," +
            "WAITING_FOR_APPROVAL," +
            "APPROVED," +
            "IN_ACCOUNTING," +
            "ACCOUNTED," +
            "CLOSED," +
            "DELETED";

    /**
     * An alias of the state list, not a copy of its text, so any edit to the allowed states above
     * changes both constants.
     */
    String MEASUREMENT__AVAILABLE_STATES = MEASUREMENT_STATE__ALLOWABLE_VALUES;
    String MEASUREMENT__AVAILABLE_STATES_DESCRIPTION = "Available Measurement States for Current Measurement + User + Quotation";

    String MEASUREMENT__PREVIOUS_STATE = "if available - the previous Measurement States for Current Measurement + User + Quotation";
    String MEASUREMENT__NEXT_STATE = "if available - the next Measurement States for Current Measurement + User + Quotation";

    /**
     * Built the same way as the state list: one constant string, comma-separated, with no spaces
     * between reasons.
     */
    String MEASUREMENT_STATE_REASON__ALLOWABLE_VALUES = "" +
            "UNKNOWN," +
            "COPY," +
            "ACCOUNTING," +
            "PSS," +
            "USER," +
            "XLS_UPLOAD," +
            "SYNC";

    String MEASUREMENT_STATE__DESCRIPTION = "The Measurement State (currently not accounted / accounted), this is the external representation, we will need to change this to our internal schema";
    String MEASUREMENT_STATE_REASON__DESCRIPTION = "The Measurement State Reason";
    String MEASUREMENT_STATE_SINCE__DESCRIPTION = "The Measurement State last Change Date of the current Measurement State";
    String MEASUREMENT_STATE_BY__DESCRIPTION = "The Measurement State last Change User of the current Measurement State";

    /**
     * Written as one literal rather than a concatenation; the result is the same kind of
     * comma-separated constant.
     */
    String MEASUREMENT_TYPE__ALLOWABLE_VALUES = "NONE,PARTIAL,MAIN";
    String MEASUREMENT_TYPE__DESCRIPTION = "Part of Measurement (Partial Measurement, End Measurement)";

    String BLOCKED_BY_INVOICE_STATE__DESCRIPTION = "The Invoice State of the Invoice blocking usage in a new invoice";
    String BLOCKED_BY_INVOICE_NUMBER__DESCRIPTION = "The Invoice Number of the Invoice blocking usage in a new invoice";

    String MEASUREMENT_AVAILABLE___DESCRIPTION = "The Measurement can be assigned to a new Invoice";

}

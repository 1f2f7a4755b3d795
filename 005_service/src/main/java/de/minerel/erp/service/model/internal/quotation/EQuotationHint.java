package de.minerel.erp.service.model.internal.quotation;

/**
 * These are hints that describe the state of a quotation. The trailing comma after the last
 * constant is legal Java.
 */
public enum EQuotationHint {
    /**
     * This hint is set if the quotation is aqn active commission (stage) which is in REVIEW state
     * and does not have a commission number assigned.
     */
    MEASUREMENT_WITHOUT_COMMISSION_NUMBER_NOT_ALLOWED,
    /**
     * This hint is set if the quotation is ready for end mode and the client
     * should therefore offer the end-mode UI for the user to choose the correct
     * settings.
     */
    QUOTATION_ORDER_END,
    /**
     * The project execution range exists and the current date lies before the
     * beginning of the range.
     */
    QUOTATION_PROJECT_EXECUTION_NOT_STARTED,
    /**
     * The project execution range exists and the current date lies after the
     * ending of the range.
     */
    QUOTATION_PROJECT_EXECUTION_FINISHED,
    /**
     * The project execution range does not exist, while the project has started already.
     */
    QUOTATION_PROJECT_EXECUTION_MISSING,
    /** The project execution range is invalid. The start date /time is beyond the end date/time. */
    QUOTATION_PROJECT_EXECUTION_INVALID_RANGE,
}

package de.minerel.erp.service.model.internal.pdfbox;

/**
 * Options of a single printed value cell.
 */
public enum ECellPrintOption {

    /**
     * A zero (or missing) value prints as an empty cell.
     */
    HIDE_ZERO_VALUE
}

package de.minerel.erp.service.model.internal.pdfbox;

/**
 * What the number of a printed cell is; sums and aggregation rows pick cells by it, IGNORE cells
 * are never summed.
 */
public enum EValueSource {

    IGNORE,
    AMOUNT,
    /**
     * The factors are numbered; import rows fill only the first three, as length, width and depth.
     */
    FACTOR_1,
    FACTOR_2,
    FACTOR_3,
    FACTOR_4,
    PRODUCT,
    PRICE_PER_UNIT,
    PRICE_AGGREGATED,
    WAGE,
    AGGREGATION
}

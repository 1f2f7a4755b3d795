package de.minerel.erp.service.model.internal.quotation;

/**
 * Options that change how stage positions are compared before a merge.
 */
public enum EStagePositionMergeOption {
    /**
     * Exclude the amount when comparing stage positions for a merge.
     */
    EXCLUDE_AMOUNT
}

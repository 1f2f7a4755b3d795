package de.minerel.erp.service.model.internal.quotation;

/**
 * These are flags that may be set on a quotation. This enum has no string lookup, so constants are
 * resolved only by their exact name.
 */
public enum EQuotationFlag {
    /** Flag that states whether the quotation is being sent to a business B2B address */
    B2B,
    /**
     * If a quotation is being prepared or in REVIEW stage the flag indicates that the underlying commission number
     * may not be filled in.
     * If the same kind of quotation is being submitted though the flag should be false.
     */
    MEASUREMENT_WITHOUT_COMMISSION_ALLOWED,
    /**
     * Defines wether a Quotation is at it's end is won, lost or cancelled.
     */
    ORDER_END,
    /**
     * Defines if a quotation is drafted up to reach an order.
     * This will be set at the time the status advances from Quotation to
     * Order which is triggered if the BindingPeriodFrom-field is being set.
     * If a quotation is drafted here this could also be set. If the User
     * wants to differ the attribute could be set in the creation request.
     */
    ORDER_EQUALS_QUOTATION
}

/*
 * Wraps credit voucher import results in the ListCommon shape and carries no schema annotation of
 * its own.
 */
package de.minerel.erp.common.response.invoice;

import de.lanneria.common.response.ListCommon;

import java.util.List;

public class CreditVoucherImportResultListCommon extends ListCommon<CreditVoucherImportResultCommon> {

    private CreditVoucherImportResultListCommon() {
        super();
    }

    /**
     * Count and items go to ListCommon unchanged.
     */
    public CreditVoucherImportResultListCommon(final int size, final List<CreditVoucherImportResultCommon> items) {
        super(size, items);
    }
}

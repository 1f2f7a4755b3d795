/*
 * Presents one page of payroll item types in the PageCommon shape, with a public no-arg
 * constructor beside the five-argument one.
 */
package de.minerel.erp.common.response.generic;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "A Page of Payroll Item Types")
public class PayrollItemTypePageCommon extends PageCommon<PayrollItemTypeCommon> {

    public PayrollItemTypePageCommon() {
        super();
    }

    /**
     * All five paging values go to PageCommon unchanged.
     */
    public PayrollItemTypePageCommon(final int page, final int size, final int totalPages, final long totalElements,
            final List<PayrollItemTypeCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}

/*
 * Presents one page of customers in the shared PageCommon shape, with page number, page size,
 * total pages and total element count.
 */
package de.minerel.erp.common.response.customer;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = PageCommon.class, description = "A page of Customers")
public class CustomerPageCommon extends PageCommon<CustomerCommon> {

    /**
     * All five values go to PageCommon unchanged; the totals are not computed from the item list
     * here.
     */
    public CustomerPageCommon(final int page, final int size, final int totalPages, final long totalElements, final List<CustomerCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}

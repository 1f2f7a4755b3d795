/*
 * Presents one page of a customer's QEntities in the PageCommon shape; Lombok's private no-arg
 * constructor leaves this five-argument constructor as the public way to build it.
 */
package de.minerel.erp.common.response.customer;

import de.lanneria.common.response.PageCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Schema(allOf = PageCommon.class, description = "A page of the QEntities of a Customer")
public class CustomerQEntitiesPageCommon extends PageCommon<CustomerQEntityCommon> {

    /**
     * totalElements is a long while the other counts are int; all pass to PageCommon unchanged.
     */
    public CustomerQEntitiesPageCommon(final int page, final int size, final int totalPages, final long totalElements, final List<CustomerQEntityCommon> items) {
        super(page, size, totalPages, totalElements, items);
    }
}

/*
 * List response of business units; the public constructor passes size and items to ListCommon, and
 * the private empty one is not called in code.
 */
package de.minerel.erp.common.response.businessunit;

import de.lanneria.common.response.ListCommon;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "List of Business Units")
public class BusinessUnitsResponse extends ListCommon<BusinessUnitCommon> {

    @SuppressWarnings("unused")
    private BusinessUnitsResponse() {
    }

    public BusinessUnitsResponse(final int size, final List<BusinessUnitCommon> items) {
        super(size, items);
    }
}

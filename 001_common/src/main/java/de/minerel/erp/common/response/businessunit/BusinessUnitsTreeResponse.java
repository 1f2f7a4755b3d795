/*
 * Business unit tree response that passes total count, child items, level and unit straight to
 * BusinessUnitsTreeCommon.
 */
package de.minerel.erp.common.response.businessunit;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.NonNull;

@Schema(description = "Tree of Business Units")
public class BusinessUnitsTreeResponse extends BusinessUnitsTreeCommon {

    @SuppressWarnings("unused")
    private BusinessUnitsTreeResponse() {
        super();
    }

    public BusinessUnitsTreeResponse(final int totalElements,
                                     final @NonNull List<BusinessUnitsTreeCommon> items,
                                     final int level,
                                     final @NonNull BusinessUnitCommon businessUnit) {
        super(totalElements, items, level, businessUnit);
    }
}

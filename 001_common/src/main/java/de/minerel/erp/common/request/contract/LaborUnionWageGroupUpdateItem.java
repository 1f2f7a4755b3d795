/*
 * An empty concrete subclass that makes the abstract wage group fields instantiable as list
 * elements.
 */
package de.minerel.erp.common.request.contract;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Labor Union Wage Group Update Item Details")
public class LaborUnionWageGroupUpdateItem extends LaborUnionWageGroupModificationItem {


}

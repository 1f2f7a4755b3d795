/*
 * An empty concrete subclass that makes the abstract contract fields instantiable under their own
 * schema name.
 */
package de.minerel.erp.common.request.contract;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Labor Union Contract Update Item Details")
public class LaborUnionContractUpdateItem extends LaborUnionContractModificationItem {


}

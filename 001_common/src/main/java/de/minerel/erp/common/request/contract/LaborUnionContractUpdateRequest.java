/*
 * An empty concrete subclass that makes the same contract fields instantiable as a top-level
 * request.
 */
package de.minerel.erp.common.request.contract;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Labor Union Contract Update Request")
public class LaborUnionContractUpdateRequest extends LaborUnionContractModificationItem {


}

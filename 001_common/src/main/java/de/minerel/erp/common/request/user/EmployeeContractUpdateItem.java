/*
 * Concrete subtype adding nothing, so contract modification items can be instantiated.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema ( description = "User Employee Contract Update Item Details" )
public class EmployeeContractUpdateItem extends EmployeeContractModificationItem
{

}

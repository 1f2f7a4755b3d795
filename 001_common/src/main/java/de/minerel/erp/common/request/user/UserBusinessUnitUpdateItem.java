/*
 * Concrete subtype adding no fields, so business unit relation items can be instantiated.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema ( description = "User Business Unit Relation Details" )
public class UserBusinessUnitUpdateItem extends UserBusinessUnitModificationItem
{

}

/*
 * Wraps a list of business unit relation items as one request body. No constraint or @Valid is
 * declared on the list, so validating this wrapper checks neither the list nor its items.
 */
package de.minerel.erp.common.request.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema ( description = "User Business Unit Relation Details" )
public class UserBusinessUnitsUpdateRequest
{
    private List<UserBusinessUnitUpdateItem> items;

    public List<UserBusinessUnitUpdateItem> getItems ()
    {
        return this.items;
    }

    public void setItems ( final List<UserBusinessUnitUpdateItem> items )
    {
        this.items = items;
    }
}

/*
 * Tree node for business units: each node wraps one unit and an int level, and its inherited item
 * list holds child nodes of this same type. Equality skips the inherited list and count.
 */
package de.minerel.erp.common.response.businessunit;

import de.lanneria.common.response.ListCommon;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class BusinessUnitsTreeCommon extends ListCommon<BusinessUnitsTreeCommon> {

    private int level;

    @Nonnull
    private BusinessUnitCommon businessUnit;


    public BusinessUnitsTreeCommon(final int totalElements,
                                   final @NonNull List<BusinessUnitsTreeCommon> items,
                                   final int level,
                                   final @NonNull BusinessUnitCommon businessUnit)
    {
        super(totalElements, items);
        this.level = level;
        this.businessUnit = businessUnit;
    }

    protected BusinessUnitsTreeCommon()
    {
        super();
    }

}

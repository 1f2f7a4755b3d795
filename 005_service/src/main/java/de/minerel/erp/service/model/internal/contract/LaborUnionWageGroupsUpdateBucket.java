/*
 * Bundles a labor union contract, an iterable of wage groups and an iterable of wage group update
 * items into one mutable value. Lombok's @Data supplies the getters, setters, equals, hashCode and
 * toString. A populated instance comes either from the static of factory or from the no-argument
 * constructor followed by the setters.
 */
package de.minerel.erp.service.model.internal.contract;

import de.minerel.erp.common.request.contract.LaborUnionWageGroupUpdateItem;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroup;

import lombok.Data;
import lombok.NonNull;

@Data
public class LaborUnionWageGroupsUpdateBucket
{

    @NonNull
    private LaborUnionContract laborUnionContract;
    @NonNull
    private Iterable<LaborUnionWageGroup> laborUnionWageGroups;
    @NonNull
    private Iterable<LaborUnionWageGroupUpdateItem> laborUnionWageGroupUpdateItems;

    private LaborUnionWageGroupsUpdateBucket(@NonNull final LaborUnionContract laborUnionContract,
        @NonNull final Iterable<LaborUnionWageGroup> laborUnionWageGroups,
        @NonNull final Iterable<LaborUnionWageGroupUpdateItem> laborUnionWageGroupUpdateItems)
    {
        this.laborUnionContract = laborUnionContract;
        this.laborUnionWageGroups = laborUnionWageGroups;
        this.laborUnionWageGroupUpdateItems = laborUnionWageGroupUpdateItems;
    }

    /**
     * Leaves all three fields null until they are set; the generated setters reject null.
     */
    public LaborUnionWageGroupsUpdateBucket()
    {
    }

    /**
     * The iterables are stored by reference as given, not copied.
     */
    public static LaborUnionWageGroupsUpdateBucket of(@NonNull final LaborUnionContract laborUnionContract,
        @NonNull final Iterable<LaborUnionWageGroup> laborUnionWageGroups,
        @NonNull final Iterable<LaborUnionWageGroupUpdateItem> laborUnionWageGroupUpdateItems)
    {
        return new LaborUnionWageGroupsUpdateBucket(laborUnionContract, laborUnionWageGroups,
            laborUnionWageGroupUpdateItems);
    }
}

/*
 * Orders BusinessUnitTree nodes by the BusinessUnit each one wraps: first by cost center, then by
 * short name, then by long name. Every key is compared without regard to case, and a later key is
 * read only when all earlier keys tie. BUSINESS_UNIT_COMPARATOR is a shared instance that holds no
 * state.
 */
package de.minerel.erp.service.helper.comparator;

import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;

import java.util.Comparator;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * A comparator that compares two BusinessUnits
 */
public class BusinessUnitComparator implements Comparator<BusinessUnitTree> {
    public static final BusinessUnitComparator BUSINESS_UNIT_COMPARATOR = new BusinessUnitComparator();

    @Override
    public int compare(@NonNull final BusinessUnitTree left, @NonNull final BusinessUnitTree right) {
        final BusinessUnit leftBusinessUnit = left.getBusinessUnit();
        final BusinessUnit rightBusinessUnit = right.getBusinessUnit();

        int compare;

        // A null value sorts before any non-null value for every key. For example, cost centers
        // "a10" and "A10" tie, so the short name decides.
        compare = StringUtils.compareIgnoreCase(leftBusinessUnit.getCostCenter(), rightBusinessUnit.getCostCenter());

        if (compare == 0) {
            compare = StringUtils.compareIgnoreCase(leftBusinessUnit.getShortName(), rightBusinessUnit.getShortName());
        }

        if (compare == 0) {
            compare = StringUtils.compareIgnoreCase(leftBusinessUnit.getLongName(), rightBusinessUnit.getLongName());
        }

        return compare;
    }
}

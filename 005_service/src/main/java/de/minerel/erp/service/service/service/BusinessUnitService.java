/*
 * Contract for reading the business unit hierarchy as trees, either from the root or from a given
 * unit with a depth limit, and for mapping unit ids to user ids.
 */
package de.minerel.erp.service.service.service;

import com.google.common.collect.Multimap;

import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;

import javax.annotation.Nonnull;

public interface BusinessUnitService {

    @Nonnull
    BusinessUnitTree root();

    @Nonnull
    Multimap<Long, Long> businessUnitUsers(final boolean cascade);

    @Nonnull
    BusinessUnitTree tree(final long id, final int maxLevels);
}

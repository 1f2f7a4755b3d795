/*
 * Answers business unit queries inside read-only transactions. list fetches every unit from the
 * handler, with or without deleted ones. tree asks the service for the tree below an id, down to a
 * level limit. Both results are turned into responses by overloads of the mapper's mapToResponse,
 * and the mapping runs inside the same transaction as the load.
 */
package de.minerel.erp.service.service.route.impl;

import de.minerel.erp.common.response.businessunit.BusinessUnitsResponse;
import de.minerel.erp.common.response.businessunit.BusinessUnitsTreeResponse;
import de.minerel.erp.service.model.internal.businessunit.BusinessUnitTree;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.service.handler.BusinessUnitHandler;
import de.minerel.erp.service.service.mapper.BusinessUnitMapper;
import de.minerel.erp.service.service.service.BusinessUnitService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessUnitRouteImpl implements BusinessUnitRoute {

  private static final Logger log = LogManager.getLogger(BusinessUnitRouteImpl.class);
  private final BusinessUnitHandler businessUnitHandler;
  private final BusinessUnitMapper  businessUnitMapper;
  private final BusinessUnitService businessUnitService;

  @Override
  @Transactional(readOnly = true)
  @Nonnull
  public BusinessUnitsResponse list(final boolean includeDeleted) {
    // The flag is passed through unchanged. Which units count as deleted is decided by the
    // handler.
    Iterable<BusinessUnit> allBusinessUnits = businessUnitHandler.findAll(includeDeleted);
    return businessUnitMapper.mapToResponse(allBusinessUnits);
  }

  @Override
  @Transactional(readOnly = true)
  @Nullable
  public BusinessUnitsTreeResponse tree(final long id, final int maxLevels) {
    // The service's tree goes to the mapper unchecked. Because the method is declared Nullable,
    // callers must handle a null response.
    BusinessUnitTree businessUnitTree = businessUnitService.tree(id, maxLevels);
    return businessUnitMapper.mapToResponse(businessUnitTree);
  }

  public BusinessUnitRouteImpl(final BusinessUnitHandler businessUnitHandler,
                               final BusinessUnitMapper businessUnitMapper,
                               final BusinessUnitService businessUnitService) {
    this.businessUnitHandler = businessUnitHandler;
    this.businessUnitMapper  = businessUnitMapper;
    this.businessUnitService = businessUnitService;
  }

}

/*
 * Manages BusinessUnit entities on top of the generic BaseHandler, which receives the persistence
 * helper and the repository and whose update and delete hooks are filled with pass-throughs. Its
 * own queries go straight to the repository: it lists units with or without deleted ones, and it
 * looks up the root unit, failing with a not-found error instead of returning empty.
 */
package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.repository.BusinessUnitRepository;
import de.minerel.erp.service.service.handler.BaseHandler;
import de.minerel.erp.service.service.handler.BusinessUnitHandler;
import de.minerel.erp.service.service.handler.StandardPersistenceHelper;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class BusinessUnitHandlerImpl extends BaseHandler<BusinessUnit> implements BusinessUnitHandler {


  /**
   * The same instance is passed to the base class; it is kept here in its concrete type so the
   * custom queries findRoot, findAllIncludeDeleted and findAllExcludeDeleted can be called.
   */
  private final BusinessUnitRepository repository;


  @Autowired
  public BusinessUnitHandlerImpl(@NonNull final StandardPersistenceHelper standardPersistenceHelper, @NonNull final BusinessUnitRepository repository) {
    super(standardPersistenceHelper, repository);
    this.repository = repository;
  }


  @Override
  protected @Nonnull Class<BusinessUnit> clazz() {
    return BusinessUnit.class;
  }


  /**
   * Each of the four hooks returns the item unchanged, so updates and deletes of this entity run
   * with no extra steps.
   */
  @Override
  protected @Nonnull BusinessUnit beforeUpdate(final @NonNull BusinessUnit item) {
    return item;
  }


  @Override
  protected @Nonnull BusinessUnit beforeDelete(final @NonNull BusinessUnit item) {
    return item;
  }


  @Override
  protected @Nonnull BusinessUnit afterUpdate(final @NonNull BusinessUnit item) {
    return item;
  }


  @Override
  protected @Nonnull BusinessUnit afterDelete(final @NonNull BusinessUnit item) {
    return item;
  }


  @Override
  public @Nonnull Iterable<BusinessUnit> findAll(final boolean includeDeleted) {
    // A true flag selects the query that includes deleted units, and false selects the one that
    // leaves them out.
    if (includeDeleted) {
      return repository.findAllIncludeDeleted();
    }
    return repository.findAllExcludeDeleted();
  }


  @Override
  public @Nonnull BusinessUnit root() {
    final Optional<BusinessUnit> parentCandidate = this.repository.findRoot();

    // With no root found, the caller gets a ResourceNotFoundException that names BusinessUnit, the
    // parent id field and the value "<null>", never an empty result.
    if (parentCandidate.isEmpty()) {
      throw ResourceNotFoundException.of(BusinessUnit.class.getSimpleName(), FieldNamesFactory.simpleFieldName(EField.BUSINESS_UNIT__PARENT_ID), "<null>");
    }

    return parentCandidate.get();
  }
}

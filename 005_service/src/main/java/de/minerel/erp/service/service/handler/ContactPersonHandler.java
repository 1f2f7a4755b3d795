/*
 * Persists ContactPerson records and serves sorted, filtered pages of them. The page method
 * collects optional query specifications, joins them into one conjunction and hands it with a page
 * request to the repository; lifecycle hooks return their item unchanged.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.repository.ContactPersonRepository;
import de.minerel.erp.service.repository.CustomerRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ContactPersonHandler extends BaseHandler<ContactPerson> {

  private static final Logger log = LogManager.getLogger( ContactPersonHandler.class );

  private final ContactPersonRepository repository;

  @Autowired
  public ContactPersonHandler(
          final StandardPersistenceHelper standardPersistenceHelper,
          final ContactPersonRepository repository ) {
    super( standardPersistenceHelper, repository );
    this.repository = repository;
  }

  @Override protected Class<ContactPerson> clazz() {
    return ContactPerson.class;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected ContactPerson beforeUpdate( @NonNull final ContactPerson item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected ContactPerson afterUpdate( @NonNull final ContactPerson item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected ContactPerson afterDelete( @NonNull final ContactPerson item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected ContactPerson beforeDelete( @NonNull final ContactPerson item ) {
    return item;
  }

  @SuppressWarnings( "DuplicatedCode" )
  @Nonnull public Page<ContactPerson> page( final int page, final int size, @NonNull final Iterable<Customer> filterCustomers, @NonNull final String filterText ) {

    final ImmutableList.Builder<Specification<ContactPerson>> specsBuilder = ImmutableList.builder();

    // Each factory yields an Optional, and only present specifications join the list, so a filter
    // whose factory returns empty narrows nothing. This first one keeps only contact persons whose
    // entity state is in the not-deleted set.
    ContactPersonRepository.ContactPersonSpec.entityStatesIn( EntityState.ENTITY_STATES__NOT_DELETED ).ifPresent( specsBuilder::add );
    ContactPersonRepository.ContactPersonSpec.customerIn( filterCustomers ).ifPresent( specsBuilder::add );
    ContactPersonRepository.ContactPersonSpec.text( filterText ).ifPresent( specsBuilder::add );
    CustomerRepository.CustomerSpec.onlyValid().ifPresent( specsBuilder::add );

    // Added unconditionally, so the list is never empty even when every optional filter is absent.
    specsBuilder.add( ContactPersonRepository.ContactPersonSpec.identity( true ) );
    final ImmutableList<Specification<ContactPerson>> specs = specsBuilder.build();
    // Ordered by last name, then by first name for persons sharing a last name, both ascending.
    final Sort sort = Sort.by( Sort.Order.asc( "lastName" ), Sort.Order.asc( "firstName" ) );
    // Page numbers start at zero: page 2 with size 20 returns rows 40 to 59 of the sorted result;
    // Spring rejects a negative page or a size below one with IllegalArgumentException.
    final PageRequest pageRequest = PageRequest.of( page, size, sort );
    // The identity specification seeds the conjunction that all collected specifications are
    // combined into.
    final Specification<ContactPerson> conjunction = ContactPersonRepository.ContactPersonSpec.conjunction( ContactPersonRepository.ContactPersonSpec.identity( true ), specs );
    return repository.findAll( conjunction, pageRequest );
  }
}

/*
 * Persists customer templates with pass-through lifecycle hooks and looks up the first template
 * stored for a given customer.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.CustomerTemplate;
import de.minerel.erp.service.repository.CustomerTemplateRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class CustomerTemplateHandler extends BaseHandler<CustomerTemplate> {

  private static final Logger log = LogManager.getLogger( CustomerTemplateHandler.class );

  /**
   * Assigned once in the constructor; the repository-specific type is what findFirstByCustomer
   * needs, while the base class receives the same object.
   */
  private CustomerTemplateRepository repository;

  public CustomerTemplateHandler(
          final StandardPersistenceHelper standardPersistenceHelper,
          final CustomerTemplateRepository repository ) {
    super( standardPersistenceHelper, repository );
    this.repository = repository;
  }

  @Override protected Class<CustomerTemplate> clazz() {
    return CustomerTemplate.class;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected CustomerTemplate beforeUpdate( @NonNull final CustomerTemplate item ) {
    // Lombok's @NonNull throws NullPointerException for a null item; otherwise the item is
    // returned unchanged.
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected CustomerTemplate afterUpdate( @NonNull final CustomerTemplate item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected CustomerTemplate beforeDelete( @NonNull final CustomerTemplate item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected CustomerTemplate afterDelete( @NonNull final CustomerTemplate item ) {
    return item;
  }

  /**
   * find first by customer
   *
   * @param customer filter by customer, must be non-null
   * @return template if any
   */
  @Nonnull
  public Optional<CustomerTemplate> findFirstByCustomer( @NonNull final Customer customer ) {
    // A null customer fails with NullPointerException before any query runs; a customer without
    // templates gives an empty Optional.
    return repository.findFirstByCustomer( customer );
  }
}

/*
 * Persists customers and drives three background pipelines over them: search indexing, PSX
 * notification and Sharepoint sync. Saves and deletes reset the index and PSX states through the
 * hooks, which makes the customer reappear in dirty, dirtyPage and nextNotNotified; callers then
 * process those records and confirm with markIndexed or markPsxNotified. New customers start as
 * not synced to Sharepoint, are fetched by nextUnprocessedSharepoint and finished with
 * markSharepointSynced or markSharepointSkipped.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.sharepoint.ESharepointState;
import de.minerel.erp.service.model.internal.sharepoint.SharepointSyncMark;
import de.minerel.erp.service.model.jpa.EPsxNotifyState;
import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.ECustomerState;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.repository.CustomerRepository;

import java.util.Objects;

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
public class CustomerHandler extends BaseHandler<Customer> {

  private static final Logger log = LogManager.getLogger( CustomerHandler.class );

  private final CustomerRepository repository;

  @Autowired
  public CustomerHandler(
          final StandardPersistenceHelper standardPersistenceHelper,
          final CustomerRepository repository ) {
    super( standardPersistenceHelper, repository );
    this.repository = repository;
  }

  @Override protected Class<Customer> clazz() {
    return Customer.class;
  }

  // Overwrites

  @Override @Nonnull protected Customer beforeUpdate( @NonNull final Customer item ) {

    // indexing
    item.setSearchIndexState( ESearchIndexState.NOT_INDEXED );

    // psx
    item.setPsxNotifyState( EPsxNotifyState.NOT_NOTIFIED );

    // A null id means the customer has not been stored yet, so only new customers are queued for
    // Sharepoint; updates keep their existing Sharepoint state and site data.
    if ( null == item.getId() ) {
      // SP
      item.setSharepointState( ESharepointState.NOT_SYNCED );
    }
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected Customer afterUpdate( @NonNull final Customer item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Override @Nonnull protected Customer afterDelete( @NonNull final Customer item ) {
    return item;
  }

  /**
   * Deletion also queues the customer again for indexing and PSX, but leaves the Sharepoint state
   * alone.
   */
  @Override @Nonnull protected Customer beforeDelete( @NonNull final Customer item ) {

    // indexing
    item.setSearchIndexState( ESearchIndexState.NOT_INDEXED );

    // psx
    item.setPsxNotifyState( EPsxNotifyState.NOT_NOTIFIED );

    return item;
  }

  @SuppressWarnings( "DuplicatedCode" )
  @Nonnull public Page<Customer> page( final int page, final int size, @NonNull final String filterText, final boolean includeArchived ) {

    final ImmutableList.Builder<Specification<Customer>> specsBuilder = ImmutableList.builder();

    CustomerRepository.CustomerSpec.entityStatesIn( EntityState.ENTITY_STATES__NOT_DELETED ).ifPresent( specsBuilder::add );
    // ARCHIVED is the only state that includeArchived adds; ACTIVE, TEMPORARY and UNKNOWN are
    // always listed.
    final Iterable<ECustomerState> customerStates = includeArchived
            ? ImmutableSet.of( ECustomerState.ACTIVE, ECustomerState.ARCHIVED, ECustomerState.TEMPORARY, ECustomerState.UNKNOWN )
            : ImmutableSet.of( ECustomerState.ACTIVE, ECustomerState.TEMPORARY, ECustomerState.UNKNOWN );
    CustomerRepository.CustomerSpec.customerStatesIn( customerStates ).ifPresent( specsBuilder::add );
    CustomerRepository.CustomerSpec.text( filterText ).ifPresent( specsBuilder::add );
    specsBuilder.add( CustomerRepository.CustomerSpec.identity( true ) );
    final ImmutableList<Specification<Customer>> specs = specsBuilder.build();
    // Sorted by short name descending, so Z comes before A.
    final Sort sort = Sort.by( Sort.Order.desc( "shortName" ) );
    final PageRequest pageRequest = PageRequest.of( page, size, sort );
    final Specification<Customer> conjunction = CustomerRepository.CustomerSpec.conjunction( CustomerRepository.CustomerSpec.identity( true ), specs );
    return repository.findAll( conjunction, pageRequest );
  }

  /* index (search) */

  /**
   * @return is search index dirty?
   */
  public boolean dirty() {
    // Fetches at most one unindexed customer, which is enough to tell whether any exist; UNKNOWN
    // counts as unindexed as well as NOT_INDEXED.
    return !repository.findAllUnIndexed( ImmutableSet.of( ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED ), PageRequest.of( 0, 1 ) ).isEmpty();
  }

  /**
   * @param max records max
   * @return a page of not indexed customers
   */
  @Nonnull public Iterable<Customer> dirtyPage( final int max ) {
    // Oldest updatedOn first, with id breaking ties, so repeated calls work through the backlog in
    // a stable order; max below one makes PageRequest throw IllegalArgumentException.
    return repository.findAllUnIndexed( ImmutableSet.of( ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED ),
            PageRequest.of( 0, max, Sort.by( Sort.Direction.ASC, "updatedOn", "id" ) ) );
  }

  /**
   * marks all processed customers indexed
   *
   * @param itemsProcessed processed dirty items
   * @return number updated
   */
  public int markIndexed( @NonNull final Iterable<Customer> itemsProcessed ) {
    // Ids are gathered into a set, so null ids of unsaved customers are dropped and duplicates
    // count once; the returned number comes from the repository update.
    final ImmutableSet<Long> invoiceIds = Streams.stream( itemsProcessed ).map( Customer::getId ).filter( Objects::nonNull ).collect( ImmutableSet.toImmutableSet() );
    return repository.updateSearchIndexState( ESearchIndexState.INDEXED, invoiceIds );
  }

  /* PSX */

  /**
   * @return the next not yet notified element to PSX
   */
  @Nonnull public Iterable<Customer> nextNotNotified() {
    // Page of size one: the result holds at most a single customer.
    return repository.nextNotNotified( PageRequest.of( 0, 1 ) );
  }

  /**
   * marks a customer as notified to psx
   *
   * @param projectId to mark
   * @return number updated
   */
  public int markPsxNotified( final long projectId ) {
    // Sets the PSX state of the single customer with the given id to NOTIFIED and returns the
    // repository's update count.
    return repository.updatePsxNotifyState( EPsxNotifyState.NOTIFIED, ImmutableSet.of( projectId ) );
  }

  /* Sharepoint */

  @Nonnull public Iterable<Customer> nextUnprocessedSharepoint( final int amount ) {
    // Returns at most amount NOT_SYNCED customers, lowest id first.
    return repository.findAllSharepointNotSynced( ImmutableSet.of( ESharepointState.NOT_SYNCED ), PageRequest.of( 0, amount, Sort.by( Sort.Direction.ASC, "id" ) ) );
  }

  public int markSharepointSynced( @NonNull final SharepointSyncMark sharepointSyncMark ) {
    // Writes SYNCED together with the URL, site, drive and drive item ids taken from the mark, for
    // the record whose id the mark carries.
    return repository.updateSharepointState( ESharepointState.SYNCED,
            sharepointSyncMark.getSharepointUrl(),
            sharepointSyncMark.getSharepointSiteId(),
            sharepointSyncMark.getSharepointDriveId(),
            sharepointSyncMark.getSharepointDriveItemId(),
            sharepointSyncMark.getId() );
  }

  public void markSharepointSkipped( @NonNull final Customer customer ) {
    // Sets SKIPPED and blanks the four Sharepoint fields with empty strings; the update count is
    // discarded.
    repository.updateSharepointState( ESharepointState.SKIPPED,
            "", "", "", "", customer.getId() );
  }
}

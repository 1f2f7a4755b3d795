/*
 * Customer handler that also tracks search-index state for each customer. The before-update and
 * before-delete hooks reset the state to NOT_INDEXED. An indexing job can then call dirty() to
 * check for pending work, fetch a batch with dirtyPage(max) and pass the processed batch to
 * markIndexed() to set it to INDEXED. page() works like a plain customer search, but also filters
 * by customer state so that archived customers appear only on request.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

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
public class CustomerHandlerV2 extends BaseHandler<Customer> {

    private static final Logger log = LogManager.getLogger(CustomerHandlerV2.class);

    private final CustomerRepository repository;


    @Autowired
    public CustomerHandlerV2(
            final StandardPersistenceHelper standardPersistenceHelper,
            final CustomerRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<Customer> clazz() {
        return Customer.class;
    }

    @Override
    @Nonnull
    protected Customer beforeUpdate(@NonNull final Customer item) {
        // Resetting the flag before the item is saved means every updated customer drops back into
        // the UNKNOWN/NOT_INDEXED set that dirty() and dirtyPage() query.
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        return item;
    }

    @Override
    @Nonnull
    protected Customer afterUpdate(@NonNull final Customer item) {
        return item;
    }

    @Override
    @Nonnull
    protected Customer afterDelete(@NonNull final Customer item) {
        return item;
    }

    @Override
    @Nonnull
    protected Customer beforeDelete(@NonNull final Customer item) {
        // The same reset happens before delete, so a deleted customer's index state also reads
        // NOT_INDEXED afterwards.
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        return item;
    }

    @Nonnull
    public Page<Customer> page(
            final int page,
            final int size,
            @NonNull final String filterText,
            final boolean includeArchived
    ) {
        @NonNull
        final ImmutableList.Builder<Specification<Customer>> specsBuilder = ImmutableList.builder();

        CustomerRepository.CustomerSpec.entityStatesIn(EntityState.ENTITY_STATES__NOT_DELETED)
                .ifPresent(specsBuilder::add);

        // With includeArchived=true the filter admits ACTIVE, ARCHIVED, TEMPORARY and UNKNOWN;
        // with false only ARCHIVED is left out, so customers in any state outside these sets never
        // appear either way.
        @NonNull
        final Iterable<ECustomerState> customerStates = includeArchived ?
                ImmutableSet.of(ECustomerState.ACTIVE, ECustomerState.ARCHIVED, ECustomerState.TEMPORARY, ECustomerState.UNKNOWN) :
                ImmutableSet.of(ECustomerState.ACTIVE, ECustomerState.TEMPORARY, ECustomerState.UNKNOWN);

        CustomerRepository.CustomerSpec.customerStatesIn(customerStates)
                .ifPresent(specsBuilder::add);
        CustomerRepository.CustomerSpec.text(filterText)
                .ifPresent(specsBuilder::add);

        // add the dummy
        specsBuilder.add(CustomerRepository.CustomerSpec.identity(true));

        // build
        @NonNull
        final ImmutableList<Specification<Customer>> specs = specsBuilder.build();

        @NonNull
        final Sort sort = Sort.by(Sort.Order.desc("shortName"));
        @NonNull
        final PageRequest pageRequest = PageRequest.of(page, size, sort);
        @NonNull
        final Specification<Customer> conjunction = CustomerRepository.CustomerSpec.conjunction(
                CustomerRepository.CustomerSpec.identity(true),
                specs
        );

        return this.repository.findAll(conjunction, pageRequest);
    }

    /**
     * A single row is enough to answer whether any unindexed customer exists, so the probe query
     * never loads more.
     */
    private static final int DIRTY_MAX_SIZE = 1;

    /**
     * The probe asks for page 0 with size one over the UNKNOWN and NOT_INDEXED states and returns
     * true as soon as one match exists.
     */
    public boolean dirty() {
        // so, we want to know, if we have something that we have to search-index ...
        return !this.repository.findAllUnIndexed(
                ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED),
                PageRequest.of(0, DIRTY_MAX_SIZE)
        ).isEmpty();
    }

    @Nonnull
    public Iterable<Customer> dirtyPage(final int max) {
        // Always page 0, ordered by updatedOn then id ascending, so the oldest changes come first
        // and ties are broken the same way each time; a caller that marks each batch as indexed
        // moves forward because processed rows leave the result set. max must be at least one for
        // PageRequest.of.
        return this.repository.findAllUnIndexed(
                ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED),
                PageRequest.of(0, max, Sort.by(Sort.Direction.ASC, "updatedOn", "id"))
        );
    }

    public int markIndexed(@NonNull final Iterable<Customer> itemsProcessed) {

        // The ids of the processed customers are collected into a set, which drops null ids and
        // duplicates before the bulk update.
        @NonNull
        final ImmutableSet<Long> invoiceIds = Streams.stream(itemsProcessed)
                .map(Customer::getId)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // A single bulk update sets INDEXED for all collected ids, and its int result is passed
        // straight back to the caller.
        return this.repository.updateSearchIndexState(ESearchIndexState.INDEXED, invoiceIds);
    }
}

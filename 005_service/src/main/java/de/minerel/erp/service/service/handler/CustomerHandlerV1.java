/*
 * Spring service for customer persistence built on BaseHandler, adding a filtered, paged customer
 * search and lookups by short name or reference id. Its lifecycle hooks change nothing and hand
 * each item back as received. page() gathers optional query specifications into a list, joins them
 * through CustomerSpec.conjunction and runs one paged findAll sorted by shortName descending.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.repository.CustomerRepository;

import java.util.Optional;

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
public class CustomerHandlerV1 extends BaseHandler<Customer> {

    private static final Logger log = LogManager.getLogger(CustomerHandlerV1.class);

    /**
     * The same repository instance is also handed to the base class; keeping the typed reference
     * here gives access to the customer-specific query methods used below.
     */
    private final CustomerRepository repository;


    @Autowired
    public CustomerHandlerV1(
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

    /**
     * Each of the four hooks returns the same instance untouched, so updates and deletes in this
     * version have no extra side effects.
     */
    @Override
    @Nonnull
    protected Customer beforeUpdate(@NonNull final Customer item) {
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
        return item;
    }

    @Nonnull
    public Page<Customer> page(
            final int page,
            final int size,
            @NonNull final String filterText
    ) {
        @NonNull
        final ImmutableList.Builder<Specification<Customer>> specsBuilder = ImmutableList.builder();

        // Each spec factory returns an Optional and only present specs are added, so a criterion
        // the factory declines to build simply adds no restriction.
        CustomerRepository.CustomerSpec.entityStatesIn(EntityState.ENTITY_STATES__NOT_DELETED)
                .ifPresent(specsBuilder::add);
        CustomerRepository.CustomerSpec.text(filterText)
                .ifPresent(specsBuilder::add);

        // add the dummy
        specsBuilder.add(CustomerRepository.CustomerSpec.identity(true));

        // build
        @NonNull
        final ImmutableList<Specification<Customer>> specs = specsBuilder.build();

        // Sorting is descending by shortName, so a page of customers lists later short names
        // first.
        @NonNull
        final Sort sort = Sort.by(Sort.Order.desc("shortName"));
        // page is zero-based, and Spring's PageRequest.of rejects a negative page index or a size
        // below one with IllegalArgumentException.
        @NonNull
        final PageRequest pageRequest = PageRequest.of(page, size, sort);
        // identity(true) is passed as the starting spec and the collected list is combined with
        // it; the query result depends on how conjunction merges the two.
        @NonNull
        final Specification<Customer> conjunction = CustomerRepository.CustomerSpec.conjunction(
                CustomerRepository.CustomerSpec.identity(true),
                specs
        );

        return this.repository.findAll(conjunction, pageRequest);
    }

    /**
     * The repository's Optional is returned as is, so a missing short name yields an empty
     * Optional instead of an exception.
     */
    @Nonnull
    public Optional<Customer> byShortNameNotFailing(@NonNull final String shortName) {
        return this.repository.findByShortName(shortName);
    }

    @Nonnull
    public Optional<Customer> byReferenceIdNotFailing(@NonNull final String referenceId) {
        return this.repository.findOneByReferenceId(referenceId);
    }
}

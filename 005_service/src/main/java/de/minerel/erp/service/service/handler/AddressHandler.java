/*
 * Serves paged, filtered address lookups on top of the create, update and soft-delete flow
 * inherited from BaseHandler, whose hooks are all pass-throughs here. The page method collects the
 * optional filter specifications and adds an identity term. It joins them into one conjunction and
 * hands that to the repository with a sorted page request.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.customer.Address;
import de.minerel.erp.service.model.jpa.customer.Customer;
import de.minerel.erp.service.model.jpa.customer.EAddressType;
import de.minerel.erp.service.repository.AddressRepository;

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
public class AddressHandler extends BaseHandler<Address> {

    private static final Logger log = LogManager.getLogger(AddressHandler.class);

    /**
     * Kept as the concrete AddressRepository rather than the base JpaRepository, because page
     * needs findAll with a Specification, which the base type does not offer.
     */
    private final AddressRepository repository;

    @Autowired
    public AddressHandler(final StandardPersistenceHelper standardPersistenceHelper, final AddressRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<Address> clazz() {
        return Address.class;
    }

    /**
     * The update and delete hooks return the item unchanged. The inherited flow therefore only
     * bumps the row version and entity state before saving.
     */
    @Nonnull
    @Override
    protected Address beforeUpdate(@NonNull final Address item) {
        return item;
    }

    @Nonnull
    @Override
    protected Address afterUpdate(@NonNull final Address item) {
        return item;
    }

    @Nonnull
    @Override
    protected Address afterDelete(@NonNull final Address item) {
        return item;
    }

    @Nonnull
    @Override
    protected Address beforeDelete(@NonNull final Address item) {
        return item;
    }

    /**
     * Each filter helper returns an Optional, and its specification is added only when present, so
     * an unused filter adds no condition. The not-deleted and validity filters are requested on
     * every call. PageRequest.of rejects a negative page or a size below one with
     * IllegalArgumentException.
     */
    @Nonnull
    public Page<Address> page(
            final int page,
            final int size,
            @NonNull final Iterable<Customer> filterCustomers,
            @NonNull final Iterable<EAddressType> filterAddressTypes,
            @NonNull final String filterText
    ) {
        final ImmutableList.Builder<Specification<Address>> specsBuilder = ImmutableList.builder();

        AddressRepository.AddressSpec
                .entityStatesIn(EntityState.ENTITY_STATES__NOT_DELETED)
                .ifPresent(specsBuilder::add);

        AddressRepository.AddressSpec
                .addressTypesIn(filterAddressTypes)
                .ifPresent(specsBuilder::add);

        AddressRepository.AddressSpec
                .customerIn(filterCustomers)
                .ifPresent(specsBuilder::add);

        AddressRepository.AddressSpec
                .text(filterText)
                .ifPresent(specsBuilder::add);

        AddressRepository.AddressSpec
                .onlyValid()
                .ifPresent(specsBuilder::add);

        // This term is added unconditionally, so the list holds at least one specification even
        // when every Optional above was empty.
        specsBuilder.add(AddressRepository.AddressSpec.identity(true));

        final ImmutableList<Specification<Address>> specs = specsBuilder.build();

        // Rows are ordered by name, and rows with the same name are then ordered by PO box.
        final Sort sort = Sort.by(
                Sort.Order.asc("name"),
                Sort.Order.asc("poBox")
        );

        final PageRequest pageRequest = PageRequest.of(page, size, sort);

        // The collected specifications are combined with a further identity term as the starting
        // value, giving the single Specification passed to findAll.
        final Specification<Address> conjunction = AddressRepository.AddressSpec
                .conjunction(AddressRepository.AddressSpec.identity(true), specs);

        return repository.findAll(conjunction, pageRequest);
    }

}

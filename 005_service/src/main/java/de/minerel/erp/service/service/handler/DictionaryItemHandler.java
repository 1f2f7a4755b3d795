/*
 * Spring service that reads and writes DictionaryItem entities through the shared BaseHandler,
 * leaving all four update and delete hooks as pass-throughs. Its query methods all build one
 * specification with DictionaryItemRepository.filter. That filter takes a filter text, a set of
 * entity classes, a set of class and entity-id pairs and a hidden flag, and the methods differ
 * only in which sets they fill and whether they page. Every query sorts ascending by
 * sequentialNumber, so items keep their sequence order on each page.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.generic.DictionaryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.repository.DictionaryItemRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class DictionaryItemHandler extends BaseHandler<DictionaryItem> {

    /**
     * The typed repository, needed for the specification-based findAll calls below; the same
     * instance is also handed to the base class constructor.
     */
    private final DictionaryItemRepository repository;

    @Autowired
    public DictionaryItemHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final DictionaryItemRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<DictionaryItem> clazz() {
        return DictionaryItem.class;
    }

    /**
     * The hook returns the item unchanged, and the other three hooks below do the same, so updates
     * and deletes get no extra behaviour from this class.
     */
    @Override
    @Nonnull
    protected DictionaryItem beforeUpdate(@NonNull final DictionaryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected DictionaryItem afterUpdate(@NonNull final DictionaryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected DictionaryItem afterDelete(@NonNull final DictionaryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected DictionaryItem beforeDelete(@NonNull final DictionaryItem item) {
        return item;
    }

    /**
     * Pages items for one entity class: the class set holds only eEntityClass and the pair set
     * stays empty. PageRequest.of rejects a negative page or a size below one with an
     * IllegalArgumentException.
     */
    @Nonnull
    public Page<DictionaryItem> pageForEntity(
            final @NonNull EEntityClass eEntityClass,
            final int page, final int size,
            final String filterText, final boolean flagHidden
    ) {
        final PageRequest pageRequest = PageRequest.of(
                page,
                size,
                Sort.by("sequentialNumber")
        );

        return this.repository.findAll(
                Specification.where(DictionaryItemRepository.filter(
                                filterText,
                                ImmutableSet.of(eEntityClass),
                                ImmutableSet.of(),
                                flagHidden
                )),
                pageRequest
        );
    }

    /**
     * Pages items tied to one entity instance: the class set stays empty and the pair set holds
     * one pair of eEntityClass and entityId, so a class with id 42 gives the single pair (class,
     * 42).
     */
    @Nonnull
    public Page<DictionaryItem> pageForEntity(final @NonNull EEntityClass eEntityClass,
                                              final long entityId,
                                              final int page,
                                              final int size,
                                              final String filterText,
                                              final boolean flagHidden
    ) {
        final PageRequest pageRequest = PageRequest.of(
                page,
                size,
                Sort.by("sequentialNumber")
        );
        return this.repository.findAll(
                Specification.where(DictionaryItemRepository.filter(
                        filterText,
                        ImmutableSet.of(),
                        ImmutableSet.of(Pair.of(eEntityClass, entityId)),
                        flagHidden)),
                pageRequest
        );
    }

    /**
     * Uses the same filter as the paged overload above but returns every match in one sorted
     * result, so a large match set is loaded at once.
     */
    @Nonnull
    public Iterable<DictionaryItem> allForEntity(final @NonNull EEntityClass eEntityClass,
                                                 final long entityId,
                                                 final String filterText,
                                                 final boolean flagHidden
    ) {

        return this.repository.findAll(
                Specification.where(DictionaryItemRepository.filter(
                        filterText,
                        ImmutableSet.of(),
                        ImmutableSet.of(Pair.of(eEntityClass, entityId)),
                        flagHidden)
                ),
                Sort.by("sequentialNumber")
        );
    }

    /**
     * Both sets are empty, so only the filter text and the hidden flag narrow the result.
     */
    @Nonnull
    public Page<DictionaryItem> page(
            final int page, final int size,
            final String filterText, final boolean flagHidden
    ) {
        final PageRequest pageRequest = PageRequest.of(
                page,
                size,
                Sort.by("sequentialNumber")
        );

        return this.repository.findAll(
                Specification.where(DictionaryItemRepository.filter(
                        filterText,
                        ImmutableSet.of(),
                        ImmutableSet.of(),
                        flagHidden)),
                pageRequest
        );
    }

    /**
     * Looks up by name within one entity class without throwing. The name goes in as the filter
     * text, hidden is fixed to false, and page 0 with size 1 caps the result at the first item by
     * sequentialNumber. No match yields an empty page rather than an exception.
     */
    @Nonnull
    public Iterable<DictionaryItem> byNameIgnoreCaseNotFailing(@NonNull final EEntityClass clazz, @NonNull final String name) {

        final PageRequest pageRequest = PageRequest.of(
                0,
                1,
                Sort.by("sequentialNumber")
        );

        return this.repository.findAll(
                Specification.where(DictionaryItemRepository.filter(
                        name,
                        ImmutableSet.of(clazz),
                        ImmutableSet.of(),
                        false)),
                pageRequest
        );

    }
}

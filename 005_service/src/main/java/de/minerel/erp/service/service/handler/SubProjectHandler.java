/*
 * Manages SubProject entities through BaseHandler and keeps their search-index state in step with
 * changes. The update and delete hooks reset the state to NOT_INDEXED. dirty and dirtyPage find
 * rows that are still UNKNOWN or NOT_INDEXED, and markIndexed sets processed rows to INDEXED.
 * Together these let a caller work through unindexed sub-projects in batches, while page answers
 * filtered, name-sorted listings.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.project.SubProject;
import de.minerel.erp.service.model.jpa.search.ESearchIndexState;
import de.minerel.erp.service.repository.SubProjectRepository;
import de.minerel.erp.service.repository.SubProjectRepository.SubProjectSpecifications;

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
public class SubProjectHandler extends BaseHandler<SubProject> {

    private static final Logger log = LogManager.getLogger(SubProjectHandler.class);

    private final SubProjectRepository repository;

    @Autowired
    public SubProjectHandler(final StandardPersistenceHelper standardPersistenceHelper, final SubProjectRepository repository) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<SubProject> clazz() {
        return SubProject.class;
    }

    @Nonnull
    @Override
    protected SubProject beforeUpdate(@NonNull final SubProject item) {
        // make sure that all modifications in the entity will trigger a search result update
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        return item;
    }

    @Override
    @Nonnull
    protected SubProject afterUpdate(@NonNull final SubProject item) {
        // Leaves the entity unchanged; only the before-hooks touch the index state.
        return item;
    }

    @Override
    @Nonnull
    protected SubProject afterDelete(@NonNull final SubProject item) {
        return item;
    }

    @Override
    @Nonnull
    protected SubProject beforeDelete(@NonNull final SubProject item) {
        // make sure that all modifications in the entity will trigger a search result update
        item.setSearchIndexState(ESearchIndexState.NOT_INDEXED);
        return item;
    }

    // query only methods

    @Nonnull
    public Page<SubProject> page(final int page, final int size, @NonNull final Iterable<Long> qEntityIds, @NonNull final String filterText) {
        final ImmutableList.Builder<Specification<SubProject>> specsBuilder = ImmutableList.builder();

        SubProjectSpecifications.nameLike(filterText).ifPresent(specsBuilder::add);
        SubProjectSpecifications.qEntityIdIn(qEntityIds).ifPresent(specsBuilder::add);

        final ImmutableList<Specification<SubProject>> specs = specsBuilder.build();

        final Sort sort = Sort.by(Sort.Order.asc("name"));
        final PageRequest pageRequest = PageRequest.of(page, size, sort);
        // Combines the optional name and qEntity filters, starting from
        // SubProjectSpecifications.identity(); results are ordered by name ascending.
        final Specification<SubProject> conjunction =
            SubProjectSpecifications.conjunction(SubProjectSpecifications.identity(), specs);

        return this.repository.findAll(conjunction, pageRequest);
    }

    public boolean dirty() {
        // A single-row page is enough, because the check only needs to know whether any UNKNOWN or
        // NOT_INDEXED row exists, not how many.
        final PageRequest pageRequest = PageRequest.of(0, 1);

        return !this.repository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED), pageRequest).isEmpty();
    }

    @Nonnull
    public Iterable<SubProject> dirtyPage(final int max) {
        // Ordering by updatedOn and then by id gives an oldest-first order. With max 50, the 50
        // least recently updated unindexed rows come back, and rows with the same updatedOn are
        // ordered by id.
        final PageRequest pageRequest = PageRequest.of(0, max, Sort.by(Sort.Direction.ASC, "updatedOn", "id"));

        return this.repository.findAllUnIndexed(ImmutableSet.of(ESearchIndexState.UNKNOWN, ESearchIndexState.NOT_INDEXED), pageRequest);
    }

    public int markIndexed(@NonNull final Iterable<SubProject> itemsProcessed) {
        // Entities without an id are dropped and duplicates collapse in the set, so passing the
        // same sub-project twice updates it once; the return value is the repository's int result.
        final ImmutableSet<Long> subProjectIds = Streams.stream(itemsProcessed).map(SubProject::getId).filter(Objects::nonNull).collect(ImmutableSet.toImmutableSet());
        return this.repository.updateSearchIndexState(ESearchIndexState.INDEXED, subProjectIds);
    }

}

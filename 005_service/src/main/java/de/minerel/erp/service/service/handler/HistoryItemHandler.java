/*
 * Spring service for HistoryItem entities on BaseHandler, whose update and delete hooks pass items
 * through unchanged. It adds a batch save and a paged read of the history of one entity.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.repository.HistoryItemRepository;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class HistoryItemHandler extends BaseHandler<HistoryItem> {

    private final HistoryItemRepository repository;

    @Autowired
    public HistoryItemHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final HistoryItemRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<HistoryItem> clazz() {
        return HistoryItem.class;
    }

    @Override
    @Nonnull
    protected HistoryItem beforeUpdate(@NonNull final HistoryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected HistoryItem afterUpdate(@NonNull final HistoryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected HistoryItem afterDelete(@NonNull final HistoryItem item) {
        return item;
    }

    @Override
    @Nonnull
    protected HistoryItem beforeDelete(@NonNull final HistoryItem item) {
        return item;
    }

    @Nonnull
    public Iterable<HistoryItem> save(@NonNull final Iterable<HistoryItem> historyItems) {
        // Each item goes through the inherited baseUpdate before the single saveAll, so any
        // changes baseUpdate makes are part of what is saved. The Iterable is walked twice, so it
        // must be re-iterable, such as a collection.
        historyItems.forEach(this::baseUpdate);
        return this.repository.saveAll(historyItems);
    }

    @Nonnull
    public Page<HistoryItem> pageForEntity(
            final @NonNull EEntityClass eEntityClass,
            final long entityId,
            final int page, final int size) {
        // The PageRequest carries no sort, so row order comes from the repository query itself;
        // PageRequest.of rejects a negative page or a size below one.
        return this.repository.findAllByEntityClassEqualsAndEntityIdEqualsOrderByIdDesc(
                eEntityClass,
                entityId,
                PageRequest.of(page, size)
        );
    }
}

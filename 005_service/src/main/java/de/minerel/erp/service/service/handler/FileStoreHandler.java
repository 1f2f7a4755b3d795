/*
 * Spring service for FileStore entities built on BaseHandler, with all four update and delete
 * hooks returning the item unchanged. It adds a lookup by UUID: the Optional variant queries the
 * repository, and the failing variant wraps it and throws when nothing is found.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.filestore.FileStore;
import de.minerel.erp.service.repository.FileStoreRepository;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class FileStoreHandler extends BaseHandler<FileStore> {
    private final FileStoreRepository repository;

    @Autowired
    public FileStoreHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final FileStoreRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<FileStore> clazz() {
        return FileStore.class;
    }

    @Nonnull
    @Override
    protected FileStore beforeUpdate(@NonNull final FileStore item) {
        return item;
    }

    @Nonnull
    @Override
    protected FileStore beforeDelete(@NonNull final FileStore item) {
        return item;
    }

    @Nonnull
    @Override
    protected FileStore afterUpdate(@NonNull final FileStore item) {
        return item;
    }

    @Nonnull
    @Override
    protected FileStore afterDelete(@NonNull final FileStore item) {
        return item;
    }

    @Nonnull
    public FileStore byUuidFailing(
            @NonNull final UUID uuid
    ) {
        final Optional<FileStore> entityById = byUUIDNotFailing(uuid);
        if (entityById.isPresent()) {
            return entityById.get();
        }
        // Reached only when no row matched; the message uses clazz().getName(), the fully
        // qualified class name, together with the UUID field name and the UUID's string form.
        throw ResourceNotFoundException.of(clazz().getName(), FieldNamesFactory.simpleFieldName(EField.UUID), uuid.toString());
    }

    @Nonnull
    public Optional<FileStore> byUUIDNotFailing(
            @NonNull final UUID uuid
    ) {
        // The repository is searched by the UUID's canonical string form, the hyphenated
        // 36-character text that toString produces, so a match depends on stored values using that
        // form.
        return this.repository.findByUuid(uuid.toString());
    }
}

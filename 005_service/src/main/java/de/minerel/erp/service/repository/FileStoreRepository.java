/*
 * Loads FileStore entities by their uuid string or by dynamic criteria through the specification
 * executor, besides the inherited Spring Data JPA operations; the uuid lookup returns an empty
 * Optional when nothing matches.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.filestore.FileStore;

import java.util.Optional;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface FileStoreRepository extends JpaRepository<FileStore, Long>, JpaSpecificationExecutor<FileStore> {
    /**
     * @param uuid the uuid
     * @return optional file store
     */
    @NonNull
    Optional<FileStore> findByUuid(
            @NonNull final String uuid);

}

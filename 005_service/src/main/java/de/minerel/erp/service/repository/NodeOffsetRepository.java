package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.search.NodeOffset;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * the node-offset repository
 */
@SuppressWarnings("UnusedReturnValue")
@Repository
public interface NodeOffsetRepository extends JpaRepository<NodeOffset, Long> {

    /**
     * find the first node offset matching the search criterion
     * @param eEntityClass clazz of result entity
     * @param nodeName     name of the node
     * @return the optional result
     */
    @Nonnull
    Optional<NodeOffset> findFirstByEntityClazzAndNodeName(
            @NonNull final EEntityClass eEntityClass,
            @NonNull final String nodeName);

}

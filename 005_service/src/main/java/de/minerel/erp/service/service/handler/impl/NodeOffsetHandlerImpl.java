package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.configuration.NodeConfig;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.search.NodeOffset;
import de.minerel.erp.service.repository.NodeOffsetRepository;
import de.minerel.erp.service.service.handler.BaseHandler;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.InternalAuthPersistenceHelper;
import de.minerel.erp.service.service.handler.NodeOffsetHandler;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for per-node offsets, one per entity class and configured node name, recording a
 * reference date time for that pair.
 */
@Log4j2
@Component
public class NodeOffsetHandlerImpl extends BaseHandler<NodeOffset> implements NodeOffsetHandler {


  private final NodeConfig      nodeConfig;
  private final EntityFactory   entityFactory;
  private final NodeOffsetRepository repository;


  @Autowired
  public NodeOffsetHandlerImpl(final InternalAuthPersistenceHelper persistenceHelper, final NodeOffsetRepository repository,
                               final NodeConfig nodeConfig, final EntityFactory entityFactory) {
    // The internal-auth persistence helper is passed to the base class, so offset writes use that
    // helper rather than the standard one.
    super(persistenceHelper, repository);
    this.nodeConfig = nodeConfig;
    this.entityFactory = entityFactory;
    this.repository = repository;
  }


  @Override
  protected @Nonnull Class<NodeOffset> clazz() {
    return NodeOffset.class;
  }


  @Override
  protected @Nonnull NodeOffset beforeUpdate(final @NonNull NodeOffset item) {
    return item;
  }


  @Override
  protected @Nonnull NodeOffset beforeDelete(final @NonNull NodeOffset item) {
    return item;
  }


  @Override
  protected @Nonnull NodeOffset afterUpdate(final @NonNull NodeOffset item) {
    return item;
  }


  @Override
  protected @Nonnull NodeOffset afterDelete(final @NonNull NodeOffset item) {
    return item;
  }


  /**
   * @param entityClazz entity class to find the node offset for
   *
   * @return node offset for the supplied entity class and the node name from the node configuration
   *
   * @throws NullPointerException any param was {@code null}
   */
  @Override
  public @Nonnull NodeOffset getByEntityType(final @NonNull EEntityClass entityClazz) {

    // The node name comes from configuration, so each running node reads and writes only its own
    // offsets.
    final String nodeName = this.nodeConfig.getNodeName();

    // A missing offset is built by the entity factory starting at MIN_DATE, which tells callers to
    // begin from the earliest date. This lookup does not save the new offset.
    return this
             .repository
             .findFirstByEntityClazzAndNodeName(entityClazz, nodeName)
             // found: [done] return
             // else: fall back to a new offset starting at the minimum date
             .orElse(this.entityFactory.nodeOffset(entityClazz, nodeName, MIN_DATE));
  }


  /**
   * Creates or updates a node offset for an entityClazz and the node name supplied by the node configuration.
   *
   * @param entityClazz       entity class of the node offset
   * @param referenceDateTime the reference date time to store
   *
   * @return updated {@link NodeOffset}
   *
   * @throws NullPointerException any param was {@code null}
   */
  @Override
  public @Nonnull NodeOffset putByEntityType(final @NonNull EEntityClass entityClazz, final @NonNull LocalDateTime referenceDateTime) {

    final String nodeName = this.nodeConfig.getNodeName();

    // Looks up the existing row first so an existing offset is updated in place instead of a
    // duplicate being created for the same class and node.
    final Optional<NodeOffset> nodeOffsetCandidate = this
                                            .repository
                                            .findFirstByEntityClazzAndNodeName(entityClazz, nodeName);

    final NodeOffset nodeOffset;
    if (nodeOffsetCandidate.isPresent()) {
      nodeOffset = nodeOffsetCandidate.get();
      nodeOffset.setReferenceDateTime(referenceDateTime);
    } else
    {
      nodeOffset = this.entityFactory.nodeOffset(entityClazz, nodeName, referenceDateTime);
    }

    // The base update path persists both the changed and the newly built offset.
    return update(nodeOffset);
  }

}

/*
 * Persists ConfigurationGeneric records through the shared base handler and offers two ways to
 * read the record flagged as default: one throws when it is missing, the other returns an empty
 * Optional. The lifecycle hooks return their item unchanged.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationGeneric;
import de.minerel.erp.service.repository.ConfigurationGenericRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationGenericHandler extends BaseHandler<ConfigurationGeneric> {

  private static final Logger log = LogManager.getLogger( ConfigurationGenericHandler.class );

  /**
   * Held with its specific type so both default lookups can call findFirstByFlagDefault; the same
   * object is passed to the base class.
   */
  private final ConfigurationGenericRepository repository;

  @Autowired
  public ConfigurationGenericHandler(
          final StandardPersistenceHelper standardPersistenceHelper,
          final ConfigurationGenericRepository repository ) {
    super( standardPersistenceHelper, repository );
    this.repository = repository;
  }

  @Override protected Class<ConfigurationGeneric> clazz() {
    return ConfigurationGeneric.class;
  }

  // Overwrites

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationGeneric beforeUpdate( @NonNull final ConfigurationGeneric item ) {
    // With Lombok's @NonNull a null item throws NullPointerException; any other item is returned
    // as is.
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationGeneric afterUpdate( @NonNull final ConfigurationGeneric item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationGeneric afterDelete( @NonNull final ConfigurationGeneric item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationGeneric beforeDelete( @NonNull final ConfigurationGeneric item ) {
    return item;
  }

  @Nonnull public ConfigurationGeneric getDefaultFailing() {
    final Optional<ConfigurationGeneric> firstByFlagDefault = repository.findFirstByFlagDefault( Boolean.TRUE );
    // A missing default becomes a ResourceNotFoundException naming the entity, the flag field and
    // the searched value TRUE.
    if ( firstByFlagDefault.isEmpty() ) {
      throw ResourceNotFoundException.of( ConfigurationGeneric.class.getSimpleName(),
              FieldNamesFactory.simpleFieldName( EField.FLAG_DEFAULT ), "TRUE" );
    }
    return firstByFlagDefault.get();
  }

  /**
   * Same query as getDefaultFailing, but callers decide what to do when no default exists instead
   * of catching an exception.
   */
  @Nonnull public Optional<ConfigurationGeneric> getDefaultNotFailing() {
    return repository.findFirstByFlagDefault( Boolean.TRUE );
  }
}

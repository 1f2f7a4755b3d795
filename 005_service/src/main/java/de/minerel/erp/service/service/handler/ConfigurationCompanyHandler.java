/*
 * Persists ConfigurationCompany records through the shared base handler and looks up the one
 * flagged as default, throwing when none exists. The four lifecycle hooks return their item
 * unchanged, so saves and deletes of this type get no extra preparation here.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.repository.ConfigurationCompanyRepository;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationCompanyHandler extends BaseHandler<ConfigurationCompany> {

  private static final Logger log = LogManager.getLogger( ConfigurationCompanyHandler.class );

  /**
   * Kept with its own type so the default lookup can call findFirstByFlagDefault; the same object
   * is also handed to the base class.
   */
  private final ConfigurationCompanyRepository repository;

  @Autowired
  public ConfigurationCompanyHandler(
          final StandardPersistenceHelper standardPersistenceHelper,
          final ConfigurationCompanyRepository repository ) {
    super( standardPersistenceHelper, repository );
    this.repository = repository;
  }

  @Override protected Class<ConfigurationCompany> clazz() {
    return ConfigurationCompany.class;
  }

  // Overwrites

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationCompany beforeUpdate( @NonNull final ConfigurationCompany item ) {
    // Lombok's @NonNull makes a null item fail with NullPointerException before it is returned;
    // otherwise the item passes through untouched.
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationCompany afterUpdate( @NonNull final ConfigurationCompany item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationCompany afterDelete( @NonNull final ConfigurationCompany item ) {
    return item;
  }

  @SuppressWarnings( "squid:S2638" )
  @Nonnull @Override protected ConfigurationCompany beforeDelete( @NonNull final ConfigurationCompany item ) {
    return item;
  }

  @Nonnull public ConfigurationCompany getDefaultFailing() {
    final Optional<ConfigurationCompany> firstByFlagDefault = repository.findFirstByFlagDefault( Boolean.TRUE );
    // No row with the default flag set to TRUE is an error here, reported with the entity name,
    // the flag's field name and the value TRUE that was searched for.
    if ( firstByFlagDefault.isEmpty() ) {
      throw ResourceNotFoundException.of( ConfigurationCompany.class.getSimpleName(),
              FieldNamesFactory.simpleFieldName( EField.FLAG_DEFAULT ), "TRUE" );
    }
    return firstByFlagDefault.get();
  }
}

/*
 * Concrete Spring service that builds a PersistenceHelper from the injected AuthenticationHelper
 * and adds nothing else; handlers receive it through their constructors.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.service.security.AuthenticationHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StandardPersistenceHelper extends PersistenceHelper {

    @Autowired
    public StandardPersistenceHelper(final AuthenticationHelper authenticationHelper) {
        super(authenticationHelper);
    }

}

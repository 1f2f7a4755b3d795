/*
 * Spring service form of PersistenceHelper that takes no arguments and always hands
 * AuthenticationHelper.INTERNAL_AUTH to its parent constructor.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.service.security.AuthenticationHelper;

import org.springframework.stereotype.Service;

@Service
public class InternalAuthPersistenceHelper extends PersistenceHelper {

    public InternalAuthPersistenceHelper() {
        super(AuthenticationHelper.INTERNAL_AUTH);
    }

}

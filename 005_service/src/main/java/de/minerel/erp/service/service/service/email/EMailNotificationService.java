/*
 * Contract for sending a user an e-mail notification and reporting whether sending succeeded.
 */
package de.minerel.erp.service.service.service.email;

import de.minerel.erp.service.model.jpa.user.User;

import lombok.NonNull;

public interface EMailNotificationService {

    boolean notify(@NonNull final User targetUser);
}

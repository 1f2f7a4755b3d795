/*
 * Holds validate overloads for squad update and squad sync requests; each returns true without
 * reading the request beyond Lombok's generated non-null check.
 */
package de.minerel.erp.service.service.validator.user;

import de.minerel.erp.common.request.user.SquadSyncRequest;
import de.minerel.erp.common.request.user.SquadUpdateRequest;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class SquadSyncRequestValidator {

  public boolean validate(
    @NonNull final SquadUpdateRequest request
                         ) {

    return true;
  }

  public boolean validate(
    @NonNull final SquadSyncRequest request
                         ) {

    return true;
  }

}

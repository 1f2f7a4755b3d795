/*
 * Declares five process-next steps, one each for customers, project teams, entities, stages and
 * users. Each returns an Optional notify response that may be empty.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.service.model.external.psx.ExtPsxNotifyResponse;

import java.util.Optional;

import javax.annotation.Nonnull;

public interface PsxSyncRoute {

    @Nonnull
    Optional<ExtPsxNotifyResponse> processNextCustomer();

    @Nonnull
    Optional<ExtPsxNotifyResponse> processNextProjectTeam();

    @Nonnull
    Optional<ExtPsxNotifyResponse> processNextEntity();

    @Nonnull
    Optional<ExtPsxNotifyResponse> processNextStage();

    @Nonnull
    Optional<ExtPsxNotifyResponse> processNextUser();

}

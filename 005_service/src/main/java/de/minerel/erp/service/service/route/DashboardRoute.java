/*
 * Declares dashboard reads: tables chosen by a dashboard key under a filter request, recent
 * measurements, the fulfilment degree of one quotation, and a spreadsheet export of a keyed
 * dashboard.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.dashboard.DashboardFilterRequest;
import de.minerel.erp.common.response.dashboard.DashboardTableResponse;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;

import java.io.IOException;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public interface DashboardRoute {

  @Nonnull
  DashboardTableResponse byDashboardKeyCandidate(
      @NonNull final String dashboard, //
      @NonNull final DashboardFilterRequest filterRequest);

  @Nonnull
  DashboardTableResponse recentMeasurements();

  @Nonnull
  StageFulfilmentDegreeSimpleCommon quotationFulfilmentDegree(
      @NonNull final Long quotationId);

  /**
   * Returns a pair of a string and the file bytes. IOException is declared because building the
   * bytes can fail on I/O.
   */
  @Nonnull
  Pair<String, byte[]> xlsByDashboardKeyCandidate(
      @NonNull final String dashboard, //
      @NonNull final String title, //
      @NonNull final DashboardFilterRequest filterRequest) throws IOException;

}

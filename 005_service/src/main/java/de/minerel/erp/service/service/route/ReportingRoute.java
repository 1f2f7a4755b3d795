/*
 * Contract turning a query string into a non-null report response typed by String and BigDecimal.
 */
package de.minerel.erp.service.service.route;

import de.lanneria.common.response.reporting.ReportResponse;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface ReportingRoute {

  @Nonnull ReportResponse<String, BigDecimal> reportResponse(
      @NonNull final String query);

}

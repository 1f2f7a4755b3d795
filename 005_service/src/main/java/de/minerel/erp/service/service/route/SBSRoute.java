/*
 * Contract that turns an iterable of payroll months into a single byte array, declared non-null.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface SBSRoute {

  @Nonnull byte[] generate(
      @NonNull final Iterable<PayrollMonth> payrollMonths
  );

}

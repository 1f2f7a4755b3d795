package de.minerel.erp.service.service.calculator.pss;

import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

/**
 * Base for calculators that work on a single pss release order; properties and ordering are passed
 * to Calculator for selection and sorting.
 */
public abstract class PssCalculator extends Calculator
{

  protected PssCalculator(
      @NonNull
          Iterable<ECalculatorProperty> properties, int ordering )
  {
    super( properties, ordering );
  }

  /**
   * Calculates values for the given pss release order and
   * writes the results back to it.
   * <p>
   * <b>Attention:</b> the modified instances must be explicitly updated in database due to jpa behaviour!
   *
   * @param pssReleaseOrder    the pss release order
   */
  abstract void calculateAndApply(
      @NonNull
          PssReleaseOrder pssReleaseOrder );
}

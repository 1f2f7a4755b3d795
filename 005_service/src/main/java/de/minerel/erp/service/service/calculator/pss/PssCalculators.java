package de.minerel.erp.service.service.calculator.pss;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Component;

/**
 * Holds every PssCalculator bean and builds a new PssCalculation per call, so selections from
 * separate calls never share state.
 */
@Component
public class PssCalculators
{
  private final List<PssCalculator> pssCalculators;

  /**
   * Select all calculators to execute in case of synchronization
   *
   * @return intermediate calculator
   */
  @Nonnull public PssCalculation sync()
  {
    // The list is handed on as it stands, so calculators run in the order of the injected list.
    return new PssCalculation( pssCalculators )
                   .sync();
  }

  /**
   * Select all calculators to execute in case of a standard update
   *
   * @return intermediate calculator
   */
  @Nonnull public PssCalculation update()
  {
    return new PssCalculation( pssCalculators )
                   .standard();
  }

  public PssCalculators(
      final List<PssCalculator> pssCalculators
  )
  {
    this.pssCalculators = pssCalculators;
  }

  /**
   * A pss calculation object defining the calculation context and processes all calculators
   */
  public static class PssCalculation
  {
    /**
     * The full candidate list; it is only read, never changed.
     */
    @NonNull
    private final List<PssCalculator> pssCalculators;

    /**
     * Grows with each include call and is never cleared, so a calculator that matches two included
     * properties is added and run twice.
     */
    @NonNull
    private final List<PssCalculator> selectedPssCalculators = Lists.newArrayList();

    public PssCalculation(
        @NonNull
            List<PssCalculator> pssCalculators
    )
    {
      this.pssCalculators = pssCalculators;
    }

    /**
     * flags the sync properties
     *
     * @return this
     */
    @Nonnull public PssCalculation sync()
    {
      includeCalculators( ECalculatorProperty.SYNC );
      return this;
    }

    /**
     * flags the standard properties
     *
     * @return this
     */
    @Nonnull public PssCalculation standard()
    {
      includeCalculators( ECalculatorProperty.STANDARD );
      return this;
    }

    /**
     * Selects the calculators with the given property
     *
     * @param property the selection property
     *
     * @return this
     */
    @Nonnull public PssCalculation includeCalculators(
        @NonNull
            ECalculatorProperty property
    )
    {
      // Appends matches in the order of the full list after any earlier selection; a property no
      // calculator has adds nothing.
      selectedPssCalculators.addAll( pssCalculators
                                         .stream()
                                         .filter( item -> item.hasProperty( property ) )
                                         .collect( Collectors.toList() ) );
      return this;
    }

    /**
     * Calculates and applies the properties to the given pssReleaseOrder
     *
     * @param pssReleaseOrder the pssReleaseOrder
     */
    public void calculateAndApply(
        @NonNull
            PssReleaseOrder pssReleaseOrder
    )
    {
      // Every selected calculator runs in turn on the same instance, so a later calculator sees
      // the fields written by earlier ones; with nothing selected the order is left unchanged.
      selectedPssCalculators
          .forEach( item -> item.calculateAndApply( pssReleaseOrder ) );
    }

    /**
     * Calculates and applies the properties to and for the given releaseOrders
     *
     * @param pssReleaseOrders the pssReleaseOrders
     */
    public void calculateAndApply(
        @NonNull
            Iterable<PssReleaseOrder> pssReleaseOrders
    )
    {
      // Each order runs through the whole selected chain before the next order starts; an empty
      // iterable does nothing.
      pssReleaseOrders
          .forEach( pssReleaseOrder ->
          {
            selectedPssCalculators
                .forEach( item -> item.calculateAndApply( pssReleaseOrder ) );
          } );
    }

    /**
     * Returns the selected pssCalculators as immutable copy
     *
     * @return list of selected calculators
     */
    @VisibleForTesting
    @Nonnull public Iterable<Calculator> pssCalculators()
    {
      // A copy, so callers cannot change which calculators run.
      return ImmutableList.copyOf( selectedPssCalculators );
    }

  }
}

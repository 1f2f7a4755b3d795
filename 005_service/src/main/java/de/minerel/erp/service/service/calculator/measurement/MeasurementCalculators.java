/*
 * Holds every injected measurement and position calculator and hands out MeasurementCalculation
 * builders that pick a subset by calculator property and run it. Each sync() or standard() call on
 * the component starts an empty selection, and further calls on the builder append to it. Running
 * a measurement first passes every position through the chosen position calculators, then applies
 * the chosen measurement calculators, so measurement-level steps see the updated positions. Within
 * each list, calculators run in list order.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class MeasurementCalculators {

  /**
   * Both lists come from Spring injection and are shared by reference with every
   * MeasurementCalculation built here.
   */
  private final List<MeasurementCalculator>         measurementCalculators;
  private final List<MeasurementPositionCalculator> measurementPositionCalculators;


  @Nonnull
  public MeasurementCalculation sync() {
    return new MeasurementCalculation(this.measurementCalculators, this.measurementPositionCalculators).sync();
  }


  @Nonnull
  public MeasurementCalculation standard() {
    return new MeasurementCalculation(this.measurementCalculators, this.measurementPositionCalculators).standard();
  }


  public static class MeasurementCalculation {

    @NonNull
    private final List<MeasurementCalculator>         measurementCalculators;
    @NonNull
    private final List<MeasurementPositionCalculator> measurementPositionCalculators;

    /**
     * Selections only grow, and includeCalculators appends without removing repeats. A calculator
     * carrying both STANDARD and SYNC that is chosen by sync().standard() is therefore listed, and
     * run, twice.
     */
    @NonNull
    private final List<MeasurementCalculator>         selectedMeasurementCalculators         = Lists.newArrayList();
    @NonNull
    private final List<MeasurementPositionCalculator> selectedMeasurementPositionCalculators = Lists.newArrayList();


    public MeasurementCalculation(@NonNull final List<MeasurementCalculator> measurementCalculators,
                                  @NonNull final List<MeasurementPositionCalculator> measurementPositionCalculators) {
      this.measurementCalculators = measurementCalculators;
      this.measurementPositionCalculators = measurementPositionCalculators;
    }


    @Nonnull
    public MeasurementCalculation sync() {
      return includeCalculators(ECalculatorProperty.SYNC);
    }


    @Nonnull
    public MeasurementCalculation standard() {
      return includeCalculators(ECalculatorProperty.STANDARD);
    }


    /**
     * Filters the full lists by property and appends the matches in their original order,
     * returning this so calls can be chained.
     */
    @Nonnull
    public MeasurementCalculation includeCalculators(@NonNull final ECalculatorProperty property) {
      this.selectedMeasurementCalculators.addAll(
          measurementCalculators.stream().filter(item -> item.hasProperty(property)).collect(Collectors.toList())
      );
      this.selectedMeasurementPositionCalculators.addAll(
          measurementPositionCalculators.stream().filter(item -> item.hasProperty(property)).collect(Collectors.toList())
      );
      return this;
    }


    public void calculateAndApply(@NonNull final Measurement measurement) {
      // A null positions list is replaced by a new empty list on the measurement itself, so the
      // later steps get a list rather than null.
      if (null == measurement.getMeasurementPositions()) {
        measurement.setMeasurementPositions(Lists.newArrayList());
      }

      final List<MeasurementPosition> measurementPositions = measurement.getMeasurementPositions();
      this.calculateAndApply(measurementPositions);

      this.selectedMeasurementCalculators.forEach(item -> item.calculateAndApply(measurement));
    }


    /**
     * Runs only the selected position calculators on one position, without touching any
     * measurement-level calculator.
     */
    public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
      this.selectedMeasurementPositionCalculators.forEach(item -> item.calculateAndApply(measurementPosition));
    }


    /**
     * Applies every selected position calculator to one position before moving on to the next, in
     * iteration order.
     */
    public void calculateAndApply(@NonNull final Iterable<MeasurementPosition> measurementPositions) {
      measurementPositions.forEach(
          measurementPosition ->
              this.selectedMeasurementPositionCalculators
                  .forEach(
                      item -> item.calculateAndApply(measurementPosition)
                  )
      );
    }


    @Nonnull
    @VisibleForTesting
    public Iterable<Calculator> measurementCalculators() {
      // Returns a snapshot copy, so later includeCalculators calls do not change what a caller
      // already holds.
      return ImmutableList.copyOf(this.selectedMeasurementCalculators);
    }


    @Nonnull
    @VisibleForTesting
    public Iterable<Calculator> measurementPositionCalculators() {
      return ImmutableList.copyOf(this.selectedMeasurementPositionCalculators);
    }
  }


  public MeasurementCalculators(final List<MeasurementCalculator> measurementCalculators,
                                final List<MeasurementPositionCalculator> measurementPositionCalculators) {
    this.measurementCalculators = measurementCalculators;
    this.measurementPositionCalculators = measurementPositionCalculators;
  }

}

/*
 * Groups the injected stage, position and update-position calculators and builds runs over them.
 * Each of sync(), standard() and postUpdate() creates a new StageCalculation, which filters the
 * three full lists by property into its own selected lists. Running it on a stage first applies
 * the selected position calculators to every position and its direct children, then applies the
 * selected stage calculators to the stage. The bucket overload instead runs the selected
 * update-position calculators over the bucket's positions. Selections only grow, so further
 * include calls on the returned object add more calculators to the same run.
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.minerel.erp.service.model.internal.quotation.StageCalculationBucket;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class StageCalculators {


    /**
     * One run's selection: holds the full calculator lists shared with the outer component plus
     * its own selected subsets, which are mutable and never cleared.
     */
    public static class StageCalculation {

        @NonNull
        private final List< StageCalculator > stageCalculators;
        @NonNull
        private final List< StagePositionCalculator > stagePositionCalculators;
        @NonNull
        private final List< StageUpdatePositionCalculator > stageUpdatePositionCalculators;

        /**
         * The selected lists start empty, so a StageCalculation with nothing included runs no
         * calculators at all.
         */
        @NonNull
        private final List< StageCalculator > selectedStageCalculators = Lists.newArrayList();
        @NonNull
        private final List< StagePositionCalculator > selectedStagePositionCalculators = Lists.newArrayList();
        @NonNull
        private final List< StageUpdatePositionCalculator > selectedStageUpdatePositionCalculator = Lists.newArrayList();

        public StageCalculation(
                @NonNull final List< StageCalculator > stageCalculators,
                @NonNull final List< StagePositionCalculator > stagePositionCalculators,
                @NonNull final List< StageUpdatePositionCalculator > stageUpdatePositionCalculators
        ) {
            this.stageCalculators = stageCalculators;
            this.stagePositionCalculators = stagePositionCalculators;
            this.stageUpdatePositionCalculators = stageUpdatePositionCalculators;
        }

        @Nonnull
        public StageCalculation sync() {
            this.includeCalculators( ECalculatorProperty.SYNC );

            return this;
        }

        @Nonnull
        public StageCalculation standard() {
            this.includeCalculators( ECalculatorProperty.STANDARD );

            return this;
        }

        @Nonnull
        public StageCalculation postUpdate() {
            this.includeCalculators( ECalculatorProperty.POST_UPDATE );

            return this;
        }

        @Nonnull
        public StageCalculation includeCalculators( @NonNull final ECalculatorProperty property ) {

            this.selectedStageCalculators
                    .addAll( this.stageCalculators.stream().filter( item -> item.hasProperty( property ) )
                            .collect( Collectors.toList() ) );

            this.selectedStagePositionCalculators
                    .addAll( this.stagePositionCalculators.stream().filter( item -> item.hasProperty( property ) )
                            .collect( Collectors.toList() ) );

            this.selectedStageUpdatePositionCalculator
                    .addAll( this.stageUpdatePositionCalculators.stream().filter( item -> item.hasProperty( property ) )
                            .collect( Collectors.toList() ) );

            return this;
        }

        /**
         * Positions must be complete before stage calculators read them, so this overload always
         * runs the position pass first.
         */
        public void calculateAndApply( @NonNull final de.minerel.erp.service.model.jpa.quotation.Quotation stage ) {

            // A null position set is replaced by an empty mutable set and written back, so after
            // this call the stage's positions are never null and only stage calculators do any
            // work.
            if ( null == stage.getQuotationPositions() ) {

                stage.setQuotationPositions( Sets.newHashSet() );
            }

            final Iterable< de.minerel.erp.service.model.jpa.quotation.QuotationPosition > quotationPositions =
                    stage.getQuotationPositions();

            // Position calculators run first.
            this.calculateAndApply( quotationPositions );

            // Now, let's do the calculation - based on the calculated positions.
            // Such calculations and updates rely on the dependent positions to be fully updated.
            this.selectedStageCalculators.forEach( item -> item.calculateAndApply( stage ) );

        }

        /**
         * For each position, every selected position calculator finishes the parent first and then
         * runs on each direct child; grandchildren are not visited by this loop.
         */
        public void calculateAndApply(
                @NonNull final Iterable< de.minerel.erp.service.model.jpa.quotation.QuotationPosition > positions
        ) {

            positions.forEach( position -> {

                this.selectedStagePositionCalculators
                        .forEach( item -> item.calculateAndApply( position ) );

                // A null children set is treated as empty, so a position without children gets
                // only its own calculator calls.
                final Set< de.minerel.erp.service.model.jpa.quotation.QuotationPosition > children =
                        MoreObjects.firstNonNull( position.getChildren(), ImmutableSet.of() );

                children.forEach( child -> this.selectedStagePositionCalculators
                        .forEach( item -> item.calculateAndApply( child ) ) );
            } );

        }

        /**
         * Same traversal as the position overload, but each update-position calculator also
         * receives the bucket; the bucket's positions must be non-null because they are iterated
         * directly, and no stage calculators run here.
         */
        public void calculateAndApply( @NonNull final StageCalculationBucket stageCalculationBucket ) {

            final Iterable< de.minerel.erp.service.model.jpa.quotation.QuotationPosition > positions =
                    stageCalculationBucket.getStagePositions();

            positions.forEach( position -> {

                this.selectedStageUpdatePositionCalculator
                        .forEach( item -> item.calculateAndApply( stageCalculationBucket, position ) );

                final Set< de.minerel.erp.service.model.jpa.quotation.QuotationPosition > children =
                        MoreObjects.firstNonNull( position.getChildren(), ImmutableSet.of() );

                children.forEach( child -> this.selectedStageUpdatePositionCalculator
                        .forEach( item -> item.calculateAndApply( stageCalculationBucket, child ) ) );

            } );

        }

    }


    /**
     * Filled once through the constructor and shared, without copying, by every StageCalculation
     * this component creates.
     */
    private final List< StageCalculator > stageCalculators;
    private final List< StagePositionCalculator > stagePositionCalculators;
    private final List< StageUpdatePositionCalculator > stageUpdatePositionCalculators;

    /**
     * Each entry point returns a fresh StageCalculation, so selections made by one caller never
     * carry over to another.
     */
    @Nonnull
    public StageCalculation sync() {

        return ( new StageCalculation(
                this.stageCalculators,
                this.stagePositionCalculators,
                this.stageUpdatePositionCalculators
        ) ).sync();
    }

    @Nonnull
    public StageCalculation standard() {

        return ( new StageCalculation(
                this.stageCalculators,
                this.stagePositionCalculators,
                this.stageUpdatePositionCalculators
        ) ).standard();
    }

    @Nonnull
    public StageCalculation postUpdate() {

        return ( new StageCalculation(
                this.stageCalculators,
                this.stagePositionCalculators,
                this.stageUpdatePositionCalculators
        ) ).postUpdate();
    }


    /**
     * The only constructor, so Spring autowires the three calculator lists here.
     */
    public StageCalculators(
            final List< StageCalculator > stageCalculators,
            final List< StagePositionCalculator > stagePositionCalculators,
            final List< StageUpdatePositionCalculator > stageUpdatePositionCalculators
    ) {

        this.stageCalculators = stageCalculators;
        this.stagePositionCalculators = stagePositionCalculators;
        this.stageUpdatePositionCalculators = stageUpdatePositionCalculators;
    }


}

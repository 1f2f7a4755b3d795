/*
 * Computes a stage's budget through StageHelperService and writes it onto the stage. It carries
 * only the POST_UPDATE property, so a calculation picks it up only through postUpdate() or
 * includeCalculators(POST_UPDATE), never through standard() or sync().
 */
package de.minerel.erp.service.service.calculator.quotation;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;
import de.minerel.erp.service.service.service.StageHelperService;

import java.math.BigDecimal;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StageBudgetCalculator extends StageCalculator {

    private final StageHelperService stageHelperService;

    // Ordering of this calculator. Will be executed last.
    static final int ORDERING = Integer.MAX_VALUE;

    /**
     * The single POST_UPDATE property keeps this calculator out of the standard and sync passes,
     * whose position and stage calculators run separately from it.
     */
    static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of( ECalculatorProperty.POST_UPDATE );

    @Autowired
    public StageBudgetCalculator( final StageHelperService stageHelperService ) {

        super( PROPERTIES, ORDERING );

        this.stageHelperService = stageHelperService;
    }

    @Override
    void calculateAndApply( @NonNull final Quotation stage ) {

        // The budget value comes entirely from the helper service, and whatever it returns is
        // written to the stage unchanged.
        final BigDecimal budget = this.stageHelperService.budget( stage );

        stage.setBudget( budget );

    }


}

package de.minerel.erp.common.response.quotation;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Data;

/**
 * The type Stage fulfilment degree simple common.
 */
@Data
public class StageFulfilmentDegreeSimpleCommon {

    /**
     * Entity numbers, stage numbers and stage ids are separate lists; the shown code does not tie
     * their lengths or orders to each other.
     */
    private List<String> entityNumbers;

    private List<String> stageNumbers;

    private List<Long> stageIds;

    /**
     * The Stage order value.
     */
    private BigDecimal stageOrderValue;
    /**
     * The Stage price value.
     */
    private BigDecimal stagePriceValue;
    /**
     * The Stage company wage value.
     */
    private BigDecimal stageCompanyWageValue;
    /**
     * The Stage material selling price value.
     */
    private BigDecimal stageMaterialSellingPriceValue;
    /**
     * The Stage external service selling price value.
     */
    private BigDecimal stageExternalServiceSellingPriceValue;
    /**
     * The Stage squad wage value.
     */
    private BigDecimal stageSquadWageValue;

    /**
     * The Accounted measurement value.
     */
    private BigDecimal accountedMeasurementValue;
    /**
     * The Accounted measurement company wage value.
     */
    private BigDecimal accountedMeasurementCompanyWageValue;
    /**
     * The Accounted measurement squad wage value.
     */
    private BigDecimal accountedMeasurementSquadWageValue;
    /**
     * The Accounted measurement material selling price value.
     */
    private BigDecimal accountedMeasurementMaterialSellingPriceValue;
    /**
     * The Accounted measurement external service selling price value.
     */
    private BigDecimal accountedMeasurementExternalServiceSellingPriceValue;

    /**
     * The Not accounted measurement value.
     */
    private BigDecimal notAccountedMeasurementValue;
    /**
     * The Not accounted measurement company wage value.
     */
    private BigDecimal notAccountedMeasurementCompanyWageValue;
    /**
     * The Not accounted measurement squad wage value.
     */
    private BigDecimal notAccountedMeasurementSquadWageValue;
    /**
     * The Not accounted measurement material selling price value.
     */
    private BigDecimal notAccountedMeasurementMaterialSellingPriceValue;
    /**
     * The Not accounted measurement external service selling price value.
     */
    private BigDecimal notAccountedMeasurementExternalServiceSellingPriceValue;

    /**
     * The Total measurement value.
     */
    private BigDecimal totalMeasurementValue;
    /**
     * The Total measurement company wage value.
     */
    private BigDecimal totalMeasurementCompanyWageValue;
    /**
     * The Total measurement squad wage value.
     */
    private BigDecimal totalMeasurementSquadWageValue;
    /**
     * The Total measurement material selling price value.
     */
    private BigDecimal totalMeasurementMaterialSellingPriceValue;
    /**
     * The Total measurement external service selling price value.
     */
    private BigDecimal totalMeasurementExternalServiceSellingPriceValue;

    /**
     * Holds the per-position breakdown; empty() sets it to an immutable empty list rather than
     * null.
     */
    private List<StageFulfilmentDegreePositionCommon> positions;

    /**
     * Empty stage fulfilment degree simple common.
     *
     * @return the stage fulfilment degree simple common
     */
    @Nonnull
    public static StageFulfilmentDegreeSimpleCommon empty() {

        // Builds the neutral value with zero amounts and empty lists, so callers can read and sum
        // totals without null checks. stagePriceValue is set to zero like the other amounts.
        final StageFulfilmentDegreeSimpleCommon root = new StageFulfilmentDegreeSimpleCommon();

        // stage order
        root.setStageIds(ImmutableList.of());
        // Guava's ImmutableList rejects changes, so calling add on a list from empty() throws
        // UnsupportedOperationException. To add entries, replace the list through its setter.
        root.setEntityNumbers(ImmutableList.of());
        root.setStageNumbers(ImmutableList.of());
        // BigDecimal.ZERO has scale 0, so equals on @Data treats it as different from a zero with
        // another scale, such as 0.00.
        root.setStageOrderValue(BigDecimal.ZERO);
        root.setStagePriceValue(BigDecimal.ZERO);
        root.setStageCompanyWageValue(BigDecimal.ZERO);
        root.setStageMaterialSellingPriceValue(BigDecimal.ZERO);
        root.setStageExternalServiceSellingPriceValue(BigDecimal.ZERO);
        root.setStageSquadWageValue(BigDecimal.ZERO);

        // accounted measurement
        root.setAccountedMeasurementValue(BigDecimal.ZERO);
        root.setAccountedMeasurementCompanyWageValue(BigDecimal.ZERO);
        root.setAccountedMeasurementSquadWageValue(BigDecimal.ZERO);
        root.setAccountedMeasurementMaterialSellingPriceValue(BigDecimal.ZERO);
        root.setAccountedMeasurementExternalServiceSellingPriceValue(BigDecimal.ZERO);

        // not accounted measurement
        root.setNotAccountedMeasurementValue(BigDecimal.ZERO);
        root.setNotAccountedMeasurementCompanyWageValue(BigDecimal.ZERO);
        root.setNotAccountedMeasurementSquadWageValue(BigDecimal.ZERO);
        root.setNotAccountedMeasurementMaterialSellingPriceValue(BigDecimal.ZERO);
        root.setNotAccountedMeasurementExternalServiceSellingPriceValue(BigDecimal.ZERO);

        // total measurement
        root.setTotalMeasurementValue(BigDecimal.ZERO);
        root.setTotalMeasurementCompanyWageValue(BigDecimal.ZERO);
        root.setTotalMeasurementSquadWageValue(BigDecimal.ZERO);
        root.setTotalMeasurementMaterialSellingPriceValue(BigDecimal.ZERO);
        root.setTotalMeasurementExternalServiceSellingPriceValue(BigDecimal.ZERO);

        // This list is immutable too, so positions must be swapped in with a new list rather than
        // appended.
        root.setPositions(ImmutableList.of());

        // Each call returns a new instance, so a caller's changes through setters never reach
        // other empty results.
        return root;
    }
}

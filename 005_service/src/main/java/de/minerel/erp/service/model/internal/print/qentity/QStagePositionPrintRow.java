/*
 * Holds one printable row for a stage position: its number and texts, formatting flags with an
 * optional color, and per-unit and aggregated amounts for squad wage, company wage, material,
 * external services and total price. Lombok @Data supplies the getters, setters, equals, hashCode
 * and toString. empty() builds a zeroed starting row, and combine folds a second row into a first
 * one in place and returns that same first object.
 */
package de.minerel.erp.service.model.internal.print.qentity;

import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Data
public class QStagePositionPrintRow {

    private Integer sequenceNumber;
    private EPositionType positionType;
    private boolean formatBoldFlag;
    private boolean formatColorFlag;
    /**
     * May stay null; nothing in this class sets it, and empty() leaves it unset.
     */
    @Nullable
    private Color formatColor;

    private String groupingLevel;
    private String positionNumber;
    private BigDecimal orderedAmount;
    private EAlternativePositionType alternativePositionType;
    private String unit;
    private String shortText;
    private String longText;
    private String remarks;
    private String bidderComplement;

    /**
     * In combine the aggregated squad wage is not summed from both rows but grows by right's
     * ordered amount times right's per-unit squad wage.
     */
    private BigDecimal squadWagePerUnit;
    private BigDecimal squadWageAggregated;
    private BigDecimal wagePercentage;

    /**
     * Lohn <strong>pro Einheit</strong>
     * <p>
     * <em>NOTE</em> dies ist <strong>nicht</strong> der aggregierte (= Teil) Preis!
     */
    private BigDecimal companyWagePerUnit;

    /**
     * Lohn <strong>pro Teil</strong>
     */
    private BigDecimal companyWageAggregated;

    /**
     * Materialeinkaufspreis <strong>pro Einheit</strong>
     * <p>
     * <em>NOTE</em> dies ist <strong>nicht</strong> der aggregierte (= Teil) Preis!
     */
    private BigDecimal materialPurchasePricePerUnit;
    private BigDecimal materialPurchasePriceAggregated;
    private BigDecimal materialPercentage;

    /**
     * Materialverkaufspreis <strong>pro Einheit</strong>
     * <p>
     * <em>NOTE</em> dies ist <strong>nicht</strong> der aggregierte (= Teil) Preis!
     */
    private BigDecimal materialSellingPricePerUnit;
    private BigDecimal materialSellingPriceAggregated;

    /**
     * Neither empty() nor combine sets these three fields, so they stay null on a row built only
     * through those methods.
     */
    private BigDecimal externalServicePurchasePricePerUnit;
    private BigDecimal externalServicePurchasePriceAggregated;
    private BigDecimal externalServicePercentage;

    /**
     * Dienstleister-Verkaufspreis <strong>pro Einheit</strong>
     * <p>
     * <em>NOTE</em> dies ist <strong>nicht</strong> der aggregierte (= Teil) Preis!
     */
    private BigDecimal externalServiceSellingPricePerUnit;
    private BigDecimal externalServiceSellingPriceAggregated;

    /**
     * Gesamtpreis <strong>pro Einheit</strong>
     * <p>
     * <em>NOTE</em> dies ist <strong>nicht</strong> der aggregierte (= Teil) Preis!
     */
    private BigDecimal pricePerUnit;

    /**
     * Gesamtpreis <strong>pro Teil</strong>
     */
    private BigDecimal priceAggregated;

    public QStagePositionPrintRow() {
    }

    /**
     * Sets the texts to "" and the numbers to zero so the summing in combine finds non-null
     * values. Position type, alternative type, bidder complement, color and the external service
     * fields stay unset, and both format flags stay false.
     */
    @Nonnull
    public static QStagePositionPrintRow empty() {
        final QStagePositionPrintRow empty = new QStagePositionPrintRow();
        empty.setSequenceNumber(0);
        empty.setGroupingLevel("");
        empty.setPositionNumber("");
        empty.setOrderedAmount(BigDecimal.ZERO);
        empty.setUnit("");
        empty.setShortText("");
        empty.setLongText("");
        empty.setRemarks("");

        empty.setSquadWagePerUnit(BigDecimal.ZERO);
        empty.setSquadWageAggregated(BigDecimal.ZERO);
        empty.setWagePercentage(BigDecimal.ZERO);

        empty.setCompanyWagePerUnit(BigDecimal.ZERO);
        empty.setCompanyWageAggregated(BigDecimal.ZERO);

        empty.setMaterialPurchasePricePerUnit(BigDecimal.ZERO);
        empty.setMaterialPurchasePriceAggregated(BigDecimal.ZERO);
        empty.setMaterialPercentage(BigDecimal.ZERO);

        empty.setMaterialSellingPricePerUnit(BigDecimal.ZERO);
        empty.setMaterialSellingPriceAggregated(BigDecimal.ZERO);

        empty.setPricePerUnit(BigDecimal.ZERO);
        empty.setPriceAggregated(BigDecimal.ZERO);

        return empty;
    }

    /**
     * Rechnet ein (zweites) QStagePositionPrintRow-Element (<code>right</code>) auf das Erste auf, ohne das jeweils
     * andere Aggregat hiervon zu berühren (z.B. Lohn zu Material)
     *
     * @param identity Start-Element
     * @param right    rechtes Element, das auf links aufgerechnet werden soll
     * @return komplettes Delta von <code>right</code> in <code>identity</code> eingepflegt
     */
    @Nonnull
    @SuppressWarnings({
            "CodeBlock2Expr",
            "OverlyComplexMethod"
    })
    public static QStagePositionPrintRow combine(@NonNull final QStagePositionPrintRow identity,
                                                 @NonNull final QStagePositionPrintRow right) {

        // A null ordered amount counts as zero, so left 3 and right null gives 3, and left 3 and
        // right 2 gives 5.
        final BigDecimal productL = MoreObjects.firstNonNull(identity.getOrderedAmount(), BigDecimal.ZERO);
        final BigDecimal productR = MoreObjects.firstNonNull(right.getOrderedAmount(), BigDecimal.ZERO);
        final BigDecimal productSum = productL.add(productR);
        final BigDecimal priceAggregatedL = MoreObjects.firstNonNull(identity.getPriceAggregated(), BigDecimal.ZERO);
        final BigDecimal priceAggregatedR = MoreObjects.firstNonNull(right.getPriceAggregated(), BigDecimal.ZERO);
        final BigDecimal priceAggregatedSum = priceAggregatedL.add(priceAggregatedR);

        identity.setOrderedAmount(productSum);
        identity.setPriceAggregated(priceAggregatedSum);

        // Texts are taken from right and replace those on identity, trimmed, with null becoming
        // "". After folding many rows they hold the last row's values. Long text and bidder
        // complement are not copied.
        applyString(right::getGroupingLevel, identity::setGroupingLevel);

        applyString(right::getPositionNumber, identity::setPositionNumber);
        applyString(right::getUnit, identity::setUnit);
        applyString(right::getShortText, identity::setShortText);

        applyString(right::getRemarks, identity::setRemarks);

        // Per-unit values are overwritten with right's value as is, including null, not averaged
        // or summed.
        applyBigDecimal(right::getSquadWagePerUnit, identity::setSquadWagePerUnit);
        final BigDecimal squadWagePerUnit = MoreObjects.firstNonNull(right.getSquadWagePerUnit(), BigDecimal.ZERO);
        // left amount before combining; identity already holds the sum at this point
        final BigDecimal orderedAmountLeft = productL;
        final BigDecimal orderedAmountRight = MoreObjects.firstNonNull(right.getOrderedAmount(), BigDecimal.ZERO);
        final BigDecimal orderedAmount = orderedAmountLeft.add(orderedAmountRight);
        // Adds the amount of right times its per-unit squad wage to the squad wage already on
        // identity. Example: 30.00 on identity plus amount 2 with right at 12.50 per unit gives
        // 30.00 + 2 × 12.50 = 55.00.
        final BigDecimal squadWageAggregated = MoreObjects.firstNonNull(identity.getSquadWageAggregated(), BigDecimal.ZERO)
                .add(orderedAmountRight.multiply(squadWagePerUnit));
        applyBigDecimal(() -> orderedAmount, identity::setOrderedAmount);
        applyBigDecimal(() -> squadWageAggregated, identity::setSquadWageAggregated);

        applyBigDecimal(right::getCompanyWagePerUnit, identity::setCompanyWagePerUnit);
        // Aggregated company wage is the sum of both rows, for example 40.00 + 15.00 = 55.00. Both
        // values must be non-null, or BigDecimal.add throws NullPointerException. The material
        // aggregates below follow the same rule.
        applyBigDecimal(identity, right, QStagePositionPrintRow::getCompanyWageAggregated, identity::setCompanyWageAggregated);

        applyBigDecimal(right::getMaterialPurchasePricePerUnit, identity::setMaterialPurchasePricePerUnit);
        applyBigDecimal(identity, right, QStagePositionPrintRow::getMaterialPurchasePriceAggregated, identity::setMaterialPurchasePriceAggregated);

        applyBigDecimal(right::getMaterialSellingPricePerUnit, identity::setMaterialSellingPricePerUnit);
        applyBigDecimal(identity, right, QStagePositionPrintRow::getMaterialSellingPriceAggregated, identity::setMaterialSellingPriceAggregated);

        applyBigDecimal(right::getPricePerUnit, identity::setPricePerUnit);
        // Writes the amount and price sums computed at the start as the final values for these two
        // fields.
        applyBigDecimal(() -> productSum, identity::setOrderedAmount);
        applyBigDecimal(() -> priceAggregatedSum, identity::setPriceAggregated);

        return identity;
    }

    /**
     * Trims the supplied text before handing it on, and turns null into "", so text fields written
     * this way are never null.
     */
    private static void applyString(@NonNull final Supplier<String> supplier, @NonNull final Consumer<String> consumer) {
        consumer.accept(StringUtils.trimToEmpty(supplier.get()));
    }

    /**
     * Passes the value straight through, so a null from the supplier is stored as null.
     */
    private static void applyBigDecimal(@NonNull final Supplier<BigDecimal> supplier, @NonNull final Consumer<BigDecimal> consumer) {
        consumer.accept(supplier.get());
    }

    /**
     * Reads the same property from both rows with fn and stores their sum through consumer, with
     * no null guard on either value.
     */
    private static <T> void applyBigDecimal(@NonNull final T left, @NonNull final T right, @NonNull final Function<T, BigDecimal> fn, @NonNull final Consumer<BigDecimal> consumer) {
        consumer.accept(fn.apply(left).add(fn.apply(right)));
    }

}

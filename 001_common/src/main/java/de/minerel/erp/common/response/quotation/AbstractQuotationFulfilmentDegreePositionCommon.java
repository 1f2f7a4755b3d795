package de.minerel.erp.common.response.quotation;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Lombok generates getters, setters, equals, hashCode and toString. The constructors are
 * protected, so only subclasses or this package can create instances.
 */
@Data
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractQuotationFulfilmentDegreePositionCommon {

    @NonNull
    private String quotationNumber;

    /**
     * Boxed Long, so a null passed in is rejected by the generated null check rather than silently
     * defaulting to zero.
     */
    @NonNull
    private Long quotationPositionId;

    @NonNull
    private Long addendumNumber;

    @NonNull
    private String positionNumber;

    @NonNull
    private String subPositionNumber;

    @NonNull
    private String surrogatePositionNumber;

    @NonNull
    private String shortText;

    /**
     * This is the denominator of every fulfilment-degree percentage below, so a value of zero
     * leaves those percentages undefined.
     */
    @NonNull
    private BigDecimal orderedAmount;

    @NonNull
    private String unit;

    /**
     * Fertigmeldungen (alle anerkannten + nicht anerkannten): gibt an, wie viele Einheiten noch fehlen, bis der Status "Abgeschlossen" eintritt
     * <pre>
     *     OrderedAmount - Fertigmeldungen (alle anerkannten + nicht anerkannten)
     * </pre>
     */
    @NonNull
    private BigDecimal amountInMeasurementAll;

    /**
     * Fertigmeldungen (alle anerkannten + nicht anerkannten): Erfuellungsgrad in Prozent
     * <pre>
     *     ((OrderedAmount - Fertigmeldungen (alle anerkannten + nicht anerkannten)) / OrderedAmount) * 100
     * </pre>
     */
    @NonNull
    private BigDecimal fulfilmentDegreeMeasurementAll;

    /**
     * Fertigmeldungen (alle nicht anerkannten): gibt an, wie viele Einheiten noch anerkannt werden müssen, bis der Status "Abgeschlossen" eintritt
     * <pre>
     *     OrderedAmount - Fertigmeldungen (alle nicht anerkannten)
     * </pre>
     */
    @NonNull
    private BigDecimal amountInMeasurementNotAccounted;

    /**
     * Fertigmeldungen (alle nicht anerkannten): Erfuellungsgrad in Prozent
     * <pre>
     *     ((OrderedAmount - Fertigmeldungen (alle nicht anerkannten)) / OrderedAmount) * 100
     * </pre>
     */
    @NonNull
    private BigDecimal fulfilmentDegreeMeasurementNotAccounted;

    /**
     * Fertigmeldungen (alle anerkannten): gibt an, wie viele Einheiten noch nicht anerkannt worden sind. Diese Positionen muessen also abgerechnet werden.
     * <pre>
     *     OrderedAmount - Fertigmeldungen (alle anerkannten + nicht anerkannten)
     * </pre>
     */
    @NonNull
    private BigDecimal amountInMeasurementAccounted;


    /**
     * Fertigmeldungen (alle anerkannten): Erfuellungsgrad in Prozent
     * <pre>
     *     ((OrderedAmount - Fertigmeldungen (alle anerkannten)) / OrderedAmount) * 100
     * </pre>
     */
    @NonNull
    private BigDecimal fulfilmentDegreeMeasurementAccounted;

}

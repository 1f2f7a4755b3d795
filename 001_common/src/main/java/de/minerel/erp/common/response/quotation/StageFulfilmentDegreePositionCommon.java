package de.minerel.erp.common.response.quotation;

import java.math.BigDecimal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

/**
 * callSuper = true puts the superclass fields into equals and hashCode. This class declares no
 * fields of its own, so equality depends entirely on the superclass. The private no-argument
 * constructor, together with the private all-argument one, means outside code creates instances
 * only through of() or zero().
 */
@Data
@EqualsAndHashCode( callSuper = true )
@ToString
@NoArgsConstructor( access = AccessLevel.PRIVATE )
public class StageFulfilmentDegreePositionCommon extends AbstractStageFulfilmentDegreePositionCommon {

    private StageFulfilmentDegreePositionCommon(
            @NonNull Long stageId,
            @NonNull String stageNumber,
            @NonNull String stageAlias,
            @Nullable Integer stageVersion,
            @NonNull String stageText,

            @NonNull Long entityId,
            @NonNull String entityNumber,
            @NonNull String entityAlias,

            @NonNull Long stagePositionId,
            @NonNull Long addendumNumber,

            @Nullable Long projectId,
            @NonNull String projectName,
            @NonNull String projectReferenceId,

            @Nullable Long subProjectId,
            @NonNull String subProjectName,

            @NonNull String positionNumber,
            @Nullable Integer subPositionNumber,
            @NonNull String alternativePositionType,
            @NonNull String surrogatePositionNumber,
            @NonNull String shortText,
            @NonNull String longText,
            @NonNull BigDecimal orderedAmount,
            @NonNull String unit,
            @NonNull BigDecimal pricePerUnit,
            @NonNull BigDecimal price,

            @NonNull BigDecimal amountInMeasurementAll,
            @NonNull BigDecimal fulfilmentDegreeMeasurementAll,
            @NonNull BigDecimal valueInMeasurementAll,

            @NonNull BigDecimal amountInMeasurementNotAccounted,
            @NonNull BigDecimal fulfilmentDegreeMeasurementNotAccounted,
            @NonNull BigDecimal valueInMeasurementNotAccounted,

            @NonNull BigDecimal amountInMeasurementAccounted,
            @NonNull BigDecimal fulfilmentDegreeMeasurementAccounted,
            @NonNull BigDecimal valueInMeasurementAccounted
    ) {

        // The measurement values come as triplets of amount, fulfilment degree and value. The
        // triplets are ordered All, then NotAccounted, then Accounted. The grouping must stay in
        // step with the superclass constructor.
        super(
                stageId,
                stageNumber,
                stageAlias,
                stageVersion,
                stageText,

                entityId,
                entityNumber,
                entityAlias,

                stagePositionId,
                addendumNumber,

                projectId,
                projectName,
                projectReferenceId,

                subProjectId,
                subProjectName,

                positionNumber,
                subPositionNumber,
                alternativePositionType,
                surrogatePositionNumber,
                shortText,
                longText,
                orderedAmount,
                unit,
                pricePerUnit,
                price,

                amountInMeasurementAll,
                fulfilmentDegreeMeasurementAll,
                valueInMeasurementAll,

                amountInMeasurementNotAccounted,
                fulfilmentDegreeMeasurementNotAccounted,
                valueInMeasurementNotAccounted,

                amountInMeasurementAccounted,
                fulfilmentDegreeMeasurementAccounted,
                valueInMeasurementAccounted
        );

    }

    /**
     * Returns the given arguments, including the measured amounts, fulfilment degrees and values, as item for a list.
     *
     * @param stageId                 the id
     * @param stageNumber             the number
     * @param stageAlias              the alias
     * @param stageVersion            the version
     * @param stageText               the text
     * @param entityId                the entity id
     * @param entityNumber            the entity number
     * @param entityAlias             the entity alias
     * @param stagePositionId         the position id
     * @param addendumNumber          the addendum number
     * @param projectId               the project id
     * @param projectName             the project name
     * @param projectReferenceId      the project reference id
     * @param subProjectId            the sub project id
     * @param subProjectName          the sub project name
     * @param positionNumber          the position number
     * @param subPositionNumber       the sub position number
     * @param alternativePositionType the alternative position type
     * @param surrogatePositionNumber the surrogate position number
     * @param shortText               the short text
     * @param longText                the long text
     * @param orderedAmount           the ordered amount
     * @param unit                    the unit
     * @param pricePerUnit            the price per unit
     * @param price                   the price
     * @return the StageFulfilmentDegreePositionCommon.
     */
    @Nonnull
    public static StageFulfilmentDegreePositionCommon of(
            @NonNull Long stageId,
            @NonNull String stageNumber,
            @NonNull String stageAlias,
            @Nullable Integer stageVersion,
            @NonNull String stageText,

            @NonNull Long entityId,
            @NonNull String entityNumber,
            @NonNull String entityAlias,

            @NonNull Long stagePositionId,
            @NonNull Long addendumNumber,

            @Nullable Long projectId,
            @NonNull String projectName,
            @NonNull String projectReferenceId,

            @Nullable Long subProjectId,
            @NonNull String subProjectName,

            @NonNull String positionNumber,
            @Nullable Integer subPositionNumber,
            @NonNull String alternativePositionType,
            @NonNull String surrogatePositionNumber,
            @NonNull String shortText,
            @NonNull String longText,
            @NonNull BigDecimal orderedAmount,
            @NonNull String unit,
            @NonNull BigDecimal pricePerUnit,
            @NonNull BigDecimal price,

            @NonNull BigDecimal amountInMeasurementAll,
            @NonNull BigDecimal fulfilmentDegreeMeasurementAll,
            @NonNull BigDecimal valueInMeasurementAll,

            @NonNull BigDecimal amountInMeasurementNotAccounted,
            @NonNull BigDecimal fulfilmentDegreeMeasurementNotAccounted,
            @NonNull BigDecimal valueInMeasurementNotAccounted,

            @NonNull BigDecimal amountInMeasurementAccounted,
            @NonNull BigDecimal fulfilmentDegreeMeasurementAccounted,
            @NonNull BigDecimal valueInMeasurementAccounted
    ) {
        // Lombok's @NonNull checks on this static method run before the constructor is called. A
        // null argument therefore fails here with a NullPointerException that names the parameter,
        // and nothing is built. The arguments go to the constructor unchanged, with no computing
        // or rounding. A caller has to supply fulfilment degrees that match the amounts; for
        // example, an ordered amount of 10 with 4 measured gives a degree the caller works out
        // itself.
        return new StageFulfilmentDegreePositionCommon(
                stageId,
                stageNumber,
                stageAlias,
                stageVersion,
                stageText,

                entityId,
                entityNumber,
                entityAlias,

                stagePositionId,
                addendumNumber,

                projectId,
                projectName,
                projectReferenceId,

                subProjectId,
                subProjectName,

                positionNumber,
                subPositionNumber,
                alternativePositionType,
                surrogatePositionNumber,
                shortText,
                longText,
                orderedAmount,
                unit,
                pricePerUnit,
                price,

                amountInMeasurementAll,
                fulfilmentDegreeMeasurementAll,
                valueInMeasurementAll,

                amountInMeasurementNotAccounted,
                fulfilmentDegreeMeasurementNotAccounted,
                valueInMeasurementNotAccounted,

                amountInMeasurementAccounted,
                fulfilmentDegreeMeasurementAccounted,
                valueInMeasurementAccounted
        );

    }


    /**
     * Returns the given arguments as item for a list. Meaning all fulfilments degrees will be initialized with zero.
     *
     * @param stageId                 the id
     * @param stageNumber             the number
     * @param stageAlias              the alias
     * @param stageVersion            the version
     * @param stageText               the text
     * @param entityId                the entity id
     * @param entityNumber            the entity number
     * @param entityAlias             the entity alias
     * @param stagePositionId         the position id
     * @param addendumNumber          the addendum number
     * @param projectId               the project id
     * @param projectName             the project name
     * @param projectReferenceId      the project reference id
     * @param subProjectId            the sub project id
     * @param subProjectName          the sub project name
     * @param positionNumber          the position number
     * @param subPositionNumber       the sub position number
     * @param alternativePositionType the alternative position type
     * @param surrogatePositionNumber the surrogate position number
     * @param shortText               the short text
     * @param longText                the long text
     * @param orderedAmount           the ordered amount
     * @param unit                    the unit
     * @param pricePerUnit            the price per unit
     * @param price                   the price
     * @return the StageFulfilmentDegreePositionCommon with 0%.
     */
    @Nonnull
    public static StageFulfilmentDegreePositionCommon zero(
            @NonNull Long stageId,
            @NonNull String stageNumber,
            @NonNull String stageAlias,
            @Nullable Integer stageVersion,
            @NonNull String stageText,

            @NonNull Long entityId,
            @NonNull String entityNumber,
            @NonNull String entityAlias,

            @NonNull Long stagePositionId,
            @NonNull Long addendumNumber,

            @Nullable Long projectId,
            @NonNull String projectName,
            @NonNull String projectReferenceId,

            @Nullable Long subProjectId,
            @NonNull String subProjectName,

            @NonNull String positionNumber,
            @Nullable Integer subPositionNumber,
            @NonNull String alternativePositionType,
            @NonNull String surrogatePositionNumber,
            @NonNull String shortText,
            @NonNull String longText,
            @NonNull BigDecimal orderedAmount,
            @NonNull String unit,
            @NonNull BigDecimal pricePerUnit,
            @NonNull BigDecimal price
    ) {

        // The nine zeros fill the three measurement triplets (All, NotAccounted, Accounted). Each
        // triplet takes amount, fulfilment degree and value, so a position with no measurements
        // yet reports 0 for every figure rather than null. BigDecimal.ZERO has scale 0. Equality
        // through BigDecimal.equals therefore counts it as different from a computed 0.00, even
        // though compareTo treats the two as equal.
        return new StageFulfilmentDegreePositionCommon(
                stageId,
                stageNumber,
                stageAlias,
                stageVersion,
                stageText,

                entityId,
                entityNumber,
                entityAlias,

                stagePositionId,
                addendumNumber,

                projectId,
                projectName,
                projectReferenceId,

                subProjectId,
                subProjectName,

                positionNumber,
                subPositionNumber,
                alternativePositionType,
                surrogatePositionNumber,
                shortText,
                longText,
                orderedAmount,
                unit,
                pricePerUnit,
                price,

                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,

                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,

                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO
        );

    }

}

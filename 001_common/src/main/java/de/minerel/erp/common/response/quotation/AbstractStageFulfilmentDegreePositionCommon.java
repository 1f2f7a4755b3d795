package de.minerel.erp.common.response.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * a single stage position with aggregated measurement values.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Data
public abstract class AbstractStageFulfilmentDegreePositionCommon {

    /**
     * the ID of the stage
     */
    @NonNull
    Long stageId;

    /**
     * the stage's number
     */
    @NonNull
    String stageNumber;

    /**
     * the stage's alias
     */
    @NonNull
    String stageAlias;

    /**
     * the stage's version
     */
    @Nullable
    Integer stageVersion;

    /**
     * the stage's text
     */
    @NonNull
    String stageText;

    /**
     * the ID of the client/entity
     */
    @NonNull
    Long entityId;

    /**
     * the entity's number
     */
    @NonNull
    String entityNumber;

    /**
     * the entity's alias
     */
    @NonNull
    String entityAlias;

    /**
     * the ID of the stage position
     */
    @NonNull
    Long stagePositionId;

    /**
     * the addendum number
     */
    @NonNull
    Long addendumNumber;

    /**
     * the ID of the project
     */
    @Nullable
    Long projectId;

    /**
     * the project's name
     */
    @NonNull
    String projectName;

    /**
     * the reference id of the project
     */
    @NonNull
    String projectReferenceId;

    /**
     * the ID of the sub-project
     */
    @Nullable
    Long subProjectId;

    /**
     * the sub-project's name
     */
    @NonNull
    String subProjectName;

    /**
     * the position number
     */
    @NonNull
    String positionNumber;

    /**
     * the positon's sub-position number
     */
    @Nullable
    Integer subPositionNumber;

    /**
     * the position's alternative position type
     */
    @NonNull
    @Schema(allowableValues = "NO,YES__INCLUDE_IN_CALCULATION,YES__EXCLUDE_FROM_CALCULATION")
    String alternativePositionType;

    /**
     * the position's surrogat number
     */
    @NonNull
    String surrogatePositionNumber;

    /**
     * the position's short text
     */
    @NonNull
    String shortText;

    /**
     * the position's long text
     */
    @NonNull
    String longText;

    /**
     * the ordered amount
     */
    @NonNull
    BigDecimal orderedAmount;

    /**
     * the amount's unit
     */
    @NonNull
    String unit;

    /**
     * the price per unit
     */
    @NonNull
    BigDecimal pricePerUnit;

    /**
     * the overall stage position's price
     */
    @NonNull
    BigDecimal price;

    /**
     * the amount of all the measurements
     */
    @NonNull
    BigDecimal amountInMeasurementAll;

    /**
     * the fulfilment degree of all measurements
     */
    @NonNull
    BigDecimal fulfilmentDegreeMeasurementAll;

    /**
     * the sum of the value of all measurements
     */
    @NonNull
    BigDecimal valueInMeasurementAll;

    /**
     * the amount of all measurements which are not accounted
     */
    @NonNull
    BigDecimal amountInMeasurementNotAccounted;

    /**
     * the fulfilment degree of all measurements not yet accounted for
     */
    @NonNull
    BigDecimal fulfilmentDegreeMeasurementNotAccounted;

    /**
     * the overall value of the measurements not yet accounted for
     */
    @NonNull
    BigDecimal valueInMeasurementNotAccounted;

    /**
     * the amount of all measurements which have been accounted
     */
    @NonNull
    BigDecimal amountInMeasurementAccounted;

    /**
     * the fulfilment degree of all accounted measurements
     */
    @NonNull
    BigDecimal fulfilmentDegreeMeasurementAccounted;

    /**
     * the value of all accounted measurements
     */
    @NonNull
    BigDecimal valueInMeasurementAccounted;

}

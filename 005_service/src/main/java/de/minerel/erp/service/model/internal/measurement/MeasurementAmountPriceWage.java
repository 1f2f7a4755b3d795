/*
 * Carries one measurement row together with its stage, entity, project, sub-project and position
 * context, its state, and its money figures: price per unit, product, price and four aggregated
 * wage and selling-price amounts. Lombok @Data generates getters, setters, equals, hashCode and
 * toString over every field, so two rows are equal only when all fields match. A row is either
 * created empty and filled through the setters, or built in one step with the full constructor.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The generated equals compares BigDecimal fields with BigDecimal.equals, which includes scale, so
 * a price of 1.0 and one of 1.00 make two otherwise identical rows unequal and give them different
 * hash codes.
 */
@Data
public class MeasurementAmountPriceWage {

    private Long            measurementId;

    private Long            stageId;

    private String          stageNumber;

    private String          stageAlias;

    private Integer         stageVersion;

    private Long            entityId;

    private String          entityNumber;

    private String          entityAlias;

    private Long            projectId;

    private String          projectName;

    private String          projectReferenceId;

    private Long            subProjectId;

    private String          subProjectName;

    private Long            positionId;

    private Long            referencePositionId;

    private Long            addendumNumber;

    private EPositionType   positionType;

    private String          surrogatePositionNumber;

    private EAlternativePositionType alternativePositionType;

    /**
     * None of the money fields has an initializer or a default, so each one stays null until it is
     * set, and this class never computes one from another.
     */
    private BigDecimal      pricePerUnit;

    private EMeasurementState measurementState;

    private BigDecimal      product;

    private BigDecimal      price;

    /**
     * These four aggregates are kept as separate amounts beside price, and nothing in this class
     * adds them up or checks them against each other.
     */
    private BigDecimal      squadWageAggregated;
    private BigDecimal      companyWageAggregated;
    private BigDecimal      materialSellingPriceAggregated;
    private BigDecimal      externalServiceSellingPriceAggregated;

    /**
     * Leaves every field null, for callers that fill the row through the generated setters.
     */
    public MeasurementAmountPriceWage() {
    }

    /**
     * Takes all 27 values by position, in the same order as the field declarations. Several
     * neighbouring parameters share a type, such as the Long ids or the String number and alias
     * pairs, so swapped arguments still compile. Callers and the field order must therefore change
     * together.
     */
    public MeasurementAmountPriceWage(final Long measurementId,
                                      final Long stageId,
                                      final String stageNumber,
                                      final String stageAlias,
                                      final Integer stageVersion,
                                      final Long entityId,
                                      final String entityNumber,
                                      final String entityAlias,
                                      final Long projectId,
                                      final String projectName,
                                      final String projectReferenceId,
                                      final Long subProjectId,
                                      final String subProjectName,
                                      final Long positionId,
                                      final Long referencePositionId,
                                      final Long addendumNumber,
                                      final EPositionType positionType,
                                      final String surrogatePositionNumber,
                                      final EAlternativePositionType alternativePositionType,
                                      final BigDecimal pricePerUnit,
                                      final EMeasurementState measurementState,
                                      final BigDecimal product,
                                      final BigDecimal price,
                                      final BigDecimal squadWageAggregated,
                                      final BigDecimal companyWageAggregated,
                                      final BigDecimal materialSellingPriceAggregated,
                                      final BigDecimal externalServiceSellingPriceAggregated) {
        // References are stored as given, with no null checks or copies. BigDecimal is immutable,
        // so sharing those amounts cannot let a caller change this row's figures later.
        this.measurementId = measurementId;
        this.stageId = stageId;
        this.stageNumber = stageNumber;
        this.stageAlias = stageAlias;
        this.stageVersion = stageVersion;
        this.entityId = entityId;
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.projectId = projectId;
        this.projectName = projectName;
        this.projectReferenceId = projectReferenceId;
        this.subProjectId = subProjectId;
        this.subProjectName = subProjectName;
        this.positionId = positionId;
        this.referencePositionId = referencePositionId;
        this.addendumNumber = addendumNumber;
        this.positionType = positionType;
        this.surrogatePositionNumber = surrogatePositionNumber;
        this.alternativePositionType = alternativePositionType;
        this.pricePerUnit = pricePerUnit;
        this.measurementState = measurementState;
        this.product = product;
        this.price = price;
        this.squadWageAggregated = squadWageAggregated;
        this.companyWageAggregated = companyWageAggregated;
        this.materialSellingPriceAggregated = materialSellingPriceAggregated;
        this.externalServiceSellingPriceAggregated = externalServiceSellingPriceAggregated;
    }

}

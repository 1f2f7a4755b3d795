/*
 * Holds one flat row about a position in a quotation stage: its stage, entity, project, texts,
 * amount, prices and aggregated wage and selling-price figures. Lombok generates the accessors,
 * equals, hashCode, toString and both constructors.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them silently
 * changes which argument fills which field.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class StageAmountPriceWage {

    /**
     * Every field is a reference type, so the no-args constructor leaves all values null.
     */
    private Long stageId;
    private String stageNumber;
    private String stageAlias;
    private Integer stageVersion;
    private Long addendumNumber;
    private Long entityId;
    private String entityNumber;
    private String entityAlias;
    private Long projectId;
    private String projectName;
    private String projectReferenceId;
    private Long subProjectId;
    private String subProjectName;
    private Long positionId;
    private Long referencePositionId;
    private EPositionType positionType;
    private String positionNumber;
    private Integer subPositionNumber;
    private String surrogatePositionNumber;
    private String shortText;
    private String longText;
    private String unit;
    private EAlternativePositionType alternativePositionType;
    private Integer sequenceNumberQuotationStandard;
    /**
     * The generated equals uses BigDecimal.equals, which also compares scale, so amounts of 1.0
     * and 1.00 make two rows unequal.
     */
    private BigDecimal orderedAmount;
    private BigDecimal pricePerUnit;
    private BigDecimal price;
    private BigDecimal squadWageAggregated;
    private BigDecimal companyWageAggregated;
    private BigDecimal materialSellingPriceAggregated;
    private BigDecimal externalServiceSellingPriceAggregated;

}

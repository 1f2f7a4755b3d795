/*
 * Holds one flat row that joins an entity id with its quotation stage's id, type and state, an
 * optional final invoice reference, and three amounts; Lombok supplies the accessors, equality and
 * both constructors.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QEntityWithStage {

    /**
     * The all-args constructor takes these fields in this order, so reordering them changes its
     * signature.
     */
    private Long          entityId;
    private Long          stageId;
    private EQStageType   stageType;
    private EQStageState  stageState;
    private Long          finalInvoiceId;
    private String        finalInvoiceNumber;
    private BigDecimal    orderValueEstimate;
    private BigDecimal    valueAggregated;
    private BigDecimal    priceAggregated;
}

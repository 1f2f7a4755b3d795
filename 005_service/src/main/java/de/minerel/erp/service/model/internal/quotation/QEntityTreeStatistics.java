/*
 * Flat row of statistics about one stage within a quotation-entity tree. It holds the stage's
 * identifiers, type and state, the same details for its reference, parent and sub-project, and the
 * order descriptions. Lombok generates the accessors, equals, hashCode, toString and both
 * constructors. The all-args constructor takes the fields in their declared order.
 */
package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * quotation-entity tree statistics
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QEntityTreeStatistics {
    private Long stageId;
    private String stageAlias;
    private String stageQNumber;
    private String stageQuotationNumber;
    private Integer version;
    private EQStageType stageType;
    private EQStageState stageState;
    private Long referenceId;
    private String referenceQNumber;
    private String referenceAlias;
    private Long parentId;
    private String parentQNumber;
    private String parentAlias;
    private Long subProjectId;
    private String subProjectName;
    private String orderDescriptionCustomer;
    private String orderDescriptionInternal;
    private String primaryOrderNumber;
}

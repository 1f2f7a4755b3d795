/*
 * Mutable bean holding one stage's search-index data: audit stamps, stage type, state and
 * priority, identifying numbers and aliases, order and procurement references, and the owning
 * project, sub-project and customer. Lombok's @Data generates getters, setters, equals, hashCode
 * and toString, so every field takes part in equality.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class StageIndexEntry implements IndexEntry {

    private Long id;

    private EIndexEntryType indexEntryType;

    private LocalDateTime createdOn;

    private String createdBy;

    private LocalDateTime updatedOn;

    private String updatedBy;


    private EntityState entityState;

    private EQStageType stageType;

    private EQStageState stageState;

    private Long priority;


    private Long entityId;

    private String entityNumber;

    private String entityAlias;

    private String stageNumber;

    private String stageAlias;

    private String quotationNumber;

    private Integer version;


    private String primaryOrderNumber;

    private String orderNumbersText;

    /**
     * Held as a separate list next to orderNumbersText; nothing in this class keeps the two in
     * step.
     */
    private List<String> orderNumbers;

    private String orderDescriptionCustomer;

    private String orderDescriptionInternal;

    private String procurementNumber;


    private Long projectId;

    private String projectName;

    private String projectReferenceId;

    private Long subProjectId;

    private String subProjectName;

    private Long customerId;

    private String customerName;

    /**
     * The empty constructor leaves every field null, so callers fill the entry through the
     * generated setters.
     */
    public StageIndexEntry() {
        // intentional
    }
}

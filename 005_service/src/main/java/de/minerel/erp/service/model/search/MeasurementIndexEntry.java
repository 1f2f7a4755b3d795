package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Flat, mutable index pojo for one measurement; Lombok generates accessors, equals, hashCode and
 * toString over every field.
 */
@Data
public class MeasurementIndexEntry implements IndexEntry
{

    /**
     * Nullable wrapper types, so a missing value stays null rather than defaulting to zero.
     */
    private Long id;

    private EIndexEntryType indexEntryType;

    private LocalDateTime createdOn;

    private String createdBy;

    private LocalDateTime updatedOn;

    private String updatedBy;

    private EntityState entityState;

    private EMeasurementState measurementState;

    private EMeasurementType measurementType;

    private String measurementNumber;

    private String originalMeasurementNumber;

    private Long assignedUserId;

    private String assignedUserFullName;

    /**
     * Invoice, release order and stage are held as id plus display text, so lookups need no joins.
     */
    private Long invoiceId;

    private String invoiceNumber;

    private String constructionSite;

    private Long releaseOrderId;

    private String releaseOrderName;

    private Long pssReleaseOrderId;

    private String pssReleaseOrderName;

    private Long stageId;

    private Long entityId;

    private String entityNumber;

    private String entityAlias;

    private String stageNumber;

    private String stageAlias;

    private String quotationNumber;

}

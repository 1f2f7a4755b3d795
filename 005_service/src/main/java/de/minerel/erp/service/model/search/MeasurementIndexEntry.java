/*
 * A flat, mutable record of one measurement for a search index, with its related invoice, order,
 * stage, customer and project data copied into plain fields. It implements IndexEntry. Lombok
 * generates all of its accessors and its object methods, so the class has no hand-written logic.
 */
package de.minerel.erp.service.model.search;

import de.minerel.erp.service.model.jpa.EntityState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates a getter and setter for every field, a no-argument constructor (there are no
 * final fields), toString, and equals/hashCode over all fields, so two entries are equal only if
 * every field matches.
 */
@Data
public class MeasurementIndexEntry implements IndexEntry
{

    /**
     * All fields are object types, so any of them may be null; the generated equals treats two
     * nulls as equal.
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

    private Integer stageVersion;

    private String stagePrimaryOrderNumber;

    private String customerName;

    private String customerDebtorAccountNumber;

    private Long stageCustomerId;

    private String stageCustomerName;

    private Long projectId;

    private String projectName;

    private String projectReferenceId;

    private String pssReleaseOrderPSSState;

    private String psxEntityId;

    private String psxEntityType;

    private String psxNumber;

    private String psxReleaseOrderOrderNumber;

    private String psxConstructionSitePsxNumber;

    private String psxReleaseOrderPsxNumber;

    private String psxConstructionSiteReferenceId;

    private String psxReleaseOrderReferenceId;

    private String psxConstructionSiteStateName;

    private String psxReleaseOrderStateName;

    private String effectiveOrderNumber;

    /**
     * These are dates without a time of day, unlike the LocalDateTime audit fields above.
     */
    private LocalDate invoiceDate;

    private LocalDate invoicePostingDate;

    private String invoicePrimaryResponsibleUserName;

    private LocalDateTime measurementStateSince;

    private String measurementStateBy;

    /**
     * The generated equals uses BigDecimal.equals, which also compares scale: 1.0 and 1.00 make
     * two entries unequal.
     */
    private BigDecimal squadWageOverall;

    private BigDecimal valueOverall;

    private BigDecimal materialSellingPriceOverall;

    private BigDecimal materialPurchasePriceOverall;

    private BigDecimal companyWageOverall;

    private BigDecimal externalServicePurchasePriceOverall;

    private BigDecimal externalServiceSellingPriceOverall;

    private String personResponsibleAtCustomer;

    private String addendumNumbers;

    private String remarks;

    private String remarksInternal;

    private Long createdByUserId;

    private LocalDate accountingMonth;

    private LocalDate accountingMonthPlanned;

    private LocalDate projectExecutionStartDate;

    private LocalDate projectExecutionEndDate;

    private String assignedUserCostCenter;

    /**
     * The setter stores the given list reference, and equals compares the elements in order, so
     * ["A","B"] and ["B","A"] are not equal.
     */
    private List<String> positionNumbers;

    private List<String> positionShortTexts;

}

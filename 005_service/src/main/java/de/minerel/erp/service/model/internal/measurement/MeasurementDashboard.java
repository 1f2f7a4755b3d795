/*
 * Holds one flat row of measurement data for a dashboard view, combining the measurement's audit
 * and state data with stage, project, release order, wage and price totals, the assigned user,
 * PSS/PSX references and invoice data. Lombok generates the getters, setters, equals, hashCode and
 * toString, plus an empty constructor and one taking every field. The all-args constructor takes
 * its parameters in field declaration order, so adding, removing or reordering fields changes that
 * signature for every caller that uses it.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

@SuppressWarnings( "jol" )
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MeasurementDashboard {
    /**
     * A primitive long, so it can never be null and stays 0 on an instance built with the no-args
     * constructor.
     */
    private       long                           id;
    private       String                         measurementNumber;
    private       LocalDateTime                  createdOn;
    private       String                         createdBy;
    private       LocalDateTime                  updatedOn;
    private       String                         updatedBy;
    private       String                         constructionSite;
    private       String                         personResponsibleAtCustomer;
    private       LocalDateTime                  measurementStateOn;
    private       String                         measurementStateBy;
    private       EMeasurementState              measurementState;
    private       EMeasurementType               measurementType;
    private       LocalDate                      projectExecutionStartDate;
    private       LocalDate                      projectExecutionEndDate;
    private       LocalDate                      accountingMonth;
    private       LocalDate                      accountingMonthPlanned;
    /**
     * Lombok still generates a getter and setter for this field, and it keeps its slot in the
     * all-args constructor, so removing it shifts the positions of all later parameters.
     */
    @Deprecated
    private       String                         stageQuotationNumber;
    private       String                         stageQNumber;
    private       String                         stageAlias;
    /**
     * Unlike id, the wrapper type lets this be null when no value is set.
     */
    private       Integer                        stageVersion;
    private       String                         stageOrderNumber;
    private       String                         projectName;
    private       String                         projectReferenceId;
    private       String                         entityQNumber;
    private       String                         entityAlias;
    private       String                         stageCustomerName;
    private       String                         releaseOrderName;
    /**
     * The generated equals compares these totals with BigDecimal.equals, which also checks scale,
     * so 1.0 and 1.00 make two rows unequal.
     */
    private       BigDecimal                     internalWageOverall;
    private       BigDecimal                     squadWageOverall;
    private       BigDecimal                     valueOverall;
    private       BigDecimal                     companyWageOverall;
    private       BigDecimal                     materialPurchasePriceOverall;
    private       BigDecimal                     materialSellingPriceOverall;
    private       BigDecimal                     externalServicePurchasePriceOverall;
    private       BigDecimal                     externalServiceSellingPriceOverall;
    private       String                         assignedUserCostCenter;
    private       Integer                        assignedUserPersonalNumber;
    private       String                         assignedUserFullName;
    private       EReleaseOrderOrigin            releaseOrderOrigin;
    /**
     * These reference IDs are boxed Longs, so a row without a PSS or PSX link can hold null here.
     */
    private       Long                           pssId;
    private       String                         pssState;
    private       Long                           psxId;
    private       String                         psxNumber;
    private       String                         psxState;
    @Nullable
    private       LocalDate                      invoiceDate;
    @Nullable
    private       LocalDate                      invoicePostingDate;
    private       String                         invoiceNumber;
    private       String                         invoiceOrderNumber;
    private       String                         invoiceResponsiblePersonFullName;
    private       String                         remarks;
    private       String                         remarksInternal;

}

/*
 * Describes one line of a payroll month in a single shape shared by three kinds of items, so
 * fields meant for one kind stay null for the others. PayrollItemUpdateItem is the concrete form
 * that extends it.
 */
package de.minerel.erp.common.request.employee.payroll;

import de.minerel.erp.common.request.UpdateItem;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

/**
 * Shared fields of a payroll month item (incentive, auxiliary wage or wage account item) to create
 * or update; an id of null marks a new item.
 */
@Schema(description = "Payroll Item Details")
@Getter
@Setter
public abstract class PayrollItemModificationItem extends UpdateItem {

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Id, if updating")
    @Nullable
    private Long id;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Payroll Item Type Id")
    @Nullable
    private Long payrollItemTypeId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The User Id of the Recipient (incentive wages)")
    @Nullable
    private Long recipientUserId;

    /**
     * Null skips the length check; a value of 51 characters fails it.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Quotation Number (incentive wages, wage account)")
    @Nullable
    @Size(max = 50)
    private String quotationNumber;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Project Id (auxiliary wages)")
    @Nullable
    private Long projectId;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Value")
    @Nullable
    private BigDecimal value;

    /**
     * Remarks allow 250 characters, while costCenterSquad below has no length limit at this level.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Freeform Comments / Remarks")
    @Nullable
    @Size(max = 250)
    private String remarks;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "The Cost Center of the Squad")
    @Nullable
    private String costCenterSquad;

    /**
     * Null is allowed, so no order is required from the sender.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE, description = "Order of the Item")
    @Nullable
    private Integer sequentialNumber;
}

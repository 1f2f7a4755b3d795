/*
 * Adds a list of order numbers to the stage modification request, whose positions are typed as
 * StagePositionUpdateItem.
 */
package de.minerel.erp.common.request.quotation;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;

/**
 * The CU-Request-Object for updating / creating a QStage with its positions and order numbers
 */
public class StageUpdateRequest extends StageModificationRequest<StagePositionUpdateItem> {

    @Valid
    @Schema(description = "Order Numbers of the QStage")
    private List<StageOrderNumberUpdateItem> orderNumbers;

    public List<StageOrderNumberUpdateItem> getOrderNumbers() {
        return this.orderNumbers;
    }

    public void setOrderNumbers(final List<StageOrderNumberUpdateItem> orderNumbers) {
        this.orderNumbers = orderNumbers;
    }
}

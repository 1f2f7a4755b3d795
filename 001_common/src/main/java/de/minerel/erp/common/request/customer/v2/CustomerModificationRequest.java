package de.minerel.erp.common.request.customer.v2;

import de.minerel.erp.common.request.UpdateRequest;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The CU-Request-Object for updating / creating a Customer; rowVersion comes from UpdateRequest.
 */
@ToString
@EqualsAndHashCode(callSuper = false)
public abstract class CustomerModificationRequest extends UpdateRequest {
}

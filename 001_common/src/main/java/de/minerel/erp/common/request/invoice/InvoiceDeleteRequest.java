/*
 * Request for deleting an invoice; it adds nothing beyond what UpdateRequest declares.
 */
package de.minerel.erp.common.request.invoice;

import de.minerel.erp.common.request.UpdateRequest;

public class InvoiceDeleteRequest extends UpdateRequest {

}

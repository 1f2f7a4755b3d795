/*
 * Names the export states an invoice can be in, with no lookup code.
 */
package de.minerel.erp.service.model.jpa.invoice;

public enum EInvoiceExportState {

    UNKNOWN,
    NOT_EXPORTED,
    EXPORTED,

}

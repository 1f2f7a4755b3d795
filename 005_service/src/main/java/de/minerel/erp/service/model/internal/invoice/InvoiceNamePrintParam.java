/*
 * Holds invoice metadata and two Boolean flags in final fields; Lombok generates of(), getters,
 * equals, hashCode and toString.
 */
package de.minerel.erp.service.model.internal.invoice;

import de.minerel.erp.service.model.internal.print.invoice.InvoiceMetaData;

import lombok.Data;

@Data(staticConstructor = "of")
public class InvoiceNamePrintParam {
    private final InvoiceMetaData invoiceMetaData;
    private final Boolean optionCumulativePrint;
    private final Boolean nameIsSingular;
}

/*
 * Update item for a custom invoice position: its constructor passes "CUSTOM" to the
 * InvoicePositionUpdateItem constructor, and it declares no fields of its own.
 */
package de.minerel.erp.common.request.invoice;

import de.minerel.erp.common.request.measurement.SurrogateKey;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Invoice Position Update Attributes")
public class InvoicePositionCustomUpdateItem
        extends InvoicePositionUpdateItem implements SurrogateKey {

    public InvoicePositionCustomUpdateItem() {

        super("CUSTOM");
    }

}

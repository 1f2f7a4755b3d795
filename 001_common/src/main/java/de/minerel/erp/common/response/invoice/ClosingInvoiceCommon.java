/*
 * Read-only response row that describes an invoice in a closing view and adds a selection flag.
 * Lombok generates the getters, setters, equals, hashCode and toString for the private fields.
 */
package de.minerel.erp.common.response.invoice;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ClosingInvoiceCommon
{

    /**
     * The id is a boxed Long, so an unset id stays null instead of becoming zero.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the invoice id", example = "1")
    Long    id;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the state of an invoice")
    @Size(max = 50)
    String  invoiceState;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the type of the invoice", allowableValues = "TBD")
    @Size(max = 50)
    String  invoiceType;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "extending remarks of the type of the invoice")
    @Size(max = 250)
    String  invoiceTypeComment;
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "the invoice number", example = "20/2021")
    @Size(max = 50)
    String  invoiceNumber;
    /**
     * Boxed, so null stays distinct from false.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "whether the item is selected", example = "true | false")
    Boolean selected;

}

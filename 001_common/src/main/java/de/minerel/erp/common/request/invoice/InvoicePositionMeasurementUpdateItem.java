/*
 * Update item for an invoice position tied to a measurement. Its constructor passes
 * "MEASUREMENT_POSITION" to the parent constructor, and it adds the surrogate position number and
 * the measurement id, number and position id.
 */
package de.minerel.erp.common.request.invoice;

import de.minerel.erp.common.request.measurement.SurrogateKey;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Invoice Position Update Attributes")
public class InvoicePositionMeasurementUpdateItem
        extends InvoicePositionUpdateItem implements SurrogateKey {


    public InvoicePositionMeasurementUpdateItem() {

        super("MEASUREMENT_POSITION");
    }

    @Schema(required = true,
            description = "The Surrogate Position Number, *RPQP")
    @Getter
    @Setter
    @NotNull
    private String surrogatePositionNumber;


    /**
     * A Long wrapper, so it can be null; the schema text calls that case an additional position.
     */
    @Getter @Setter
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Measurement Id of Measurement it belongs to, empty if additional Position")
    private Long measurementId;

    @Getter @Setter
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "the measurement number",
            example = "123456")
    @Size(max = 50)
    @Nonnull
    private String measurementNumber;

    /**
     * May be null like measurementId, which per the schema text marks an additional position.
     */
    @Getter @Setter
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "Measurement Position Id of Measurement it belongs to, empty if additional Position")
    private Long measurementPositionId;

}

/*
 * Bundles a measurement with its quotation and its root quotation as three final references.
 * Lombok @Getter supplies the read accessors. The private constructor leaves of as the only way to
 * build an instance.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class MeasurementPrintBucket {

    @NonNull
    private final Measurement measurement;
    @NonNull
    private final Quotation quotation;
    @NonNull
    private final Quotation rootQuotation;


    public static MeasurementPrintBucket of(@NonNull final Measurement measurement,
                                            @NonNull final Quotation quotation,
                                            @NonNull final Quotation rootQuotation) {
        return new MeasurementPrintBucket(measurement, quotation, rootQuotation);
    }

    /**
     * Lombok inserts null checks for the three annotated parameters, so a null argument passed to
     * of throws NullPointerException before any field is set.
     */
    private MeasurementPrintBucket(@NonNull final Measurement measurement,
                                   @NonNull final Quotation quotation,
                                   @NonNull final Quotation rootQuotation) {
        this.measurement = measurement;
        this.quotation = quotation;
        this.rootQuotation = rootQuotation;
    }
}

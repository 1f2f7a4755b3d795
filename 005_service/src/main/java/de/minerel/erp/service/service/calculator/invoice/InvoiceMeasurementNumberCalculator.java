/*
 * Fills an invoice's measurementNumbers with the numbers of its measurements, joined by comma and
 * space. It runs for both standard and sync selections and reads only the invoice's measurements,
 * not its positions.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.InvoiceHelper;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.InvoiceMeasurement;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class InvoiceMeasurementNumberCalculator extends InvoiceCalculator {

    final static Iterable<ECalculatorProperty> PROPERTIES   = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
    final static int                           ORDERING     = 1;
    /**
     * Joiner without a null substitute: a null measurement number makes join throw a
     * NullPointerException.
     */
    final static Joiner                        COMMA_JOINER = Joiner.on(", ");

    public InvoiceMeasurementNumberCalculator() {
        super(PROPERTIES, ORDERING);
    }

    /**
     * Invoice.measurementNumbers = comma separated measurement numbers of the invoice's measurements
     *
     * @param invoice               -
     * @param cumulativeInvoices    -
     * @param optionIgnoreAddendum  -
     */
    @Override
    public void calculateAndApply(@NonNull final Invoice invoice,
                                  @NonNull final Iterable<Invoice> cumulativeInvoices, final boolean optionIgnoreAddendum) {
        // Null measurements are treated as empty, which stores an empty string rather than leaving
        // the old value in place.
        final Iterable<InvoiceMeasurement> invoiceMeasurements = MoreObjects.firstNonNull(invoice.getInvoiceMeasurements(), ImmutableSet.of());
        final Iterable<Measurement>        measurements        = InvoiceHelper.measurements(invoiceMeasurements);
        // Numbers keep the order in which the helper returns the measurements; for example,
        // numbers M1 and M2 give "M1, M2", and a single measurement gives just its number.
        final String                       measurementNumbers  = COMMA_JOINER.join(Streams.stream(measurements).map(Measurement::getMeasurementNumber).iterator());
        invoice.setMeasurementNumbers(measurementNumbers);
    }
}

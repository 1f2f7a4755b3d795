/*
 * Selects which invoice and position calculators run and drives them over an invoice. The
 * component keeps every injected calculator, and sync() and standard() each start a fresh
 * InvoiceCalculation that filters them by ECalculatorProperty. Callers may chain further includes,
 * then call calculateAndApply, which runs each selected position calculator over every position
 * before the selected invoice calculators see the invoice. Selection state lives only in the
 * InvoiceCalculation, so one selection does not leak into another.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class InvoiceCalculators {

    /**
     * All calculators of each kind as handed in; list order is the order the selected ones later
     * run in, because filtering keeps it.
     */
    private final List<InvoiceCalculator>         invoiceCalculators;
    private final List<InvoicePositionCalculator> invoicePositionCalculators;

    /**
     * Builds a new calculation on each call, so selections made for one caller never carry over to
     * the next.
     */
    @Nonnull
    public InvoiceCalculation sync() {
        return new InvoiceCalculation(this.invoiceCalculators, this.invoicePositionCalculators).sync();
    }

    @Nonnull
    public InvoiceCalculation standard() {
        return new InvoiceCalculation(this.invoiceCalculators, this.invoicePositionCalculators).standard();
    }

    public InvoiceCalculators(final List<InvoiceCalculator> invoiceCalculators,
                              final List<InvoicePositionCalculator> invoicePositionCalculators) {
        this.invoiceCalculators         = invoiceCalculators;
        this.invoicePositionCalculators = invoicePositionCalculators;
    }

    /**
     * Mutable selection built per use, and the selected lists only grow. Chaining sync() and
     * standard() appends both filters, so a calculator carrying both properties, such as the
     * product calculator, is added twice and runs twice.
     */
    public static class InvoiceCalculation {

        @NonNull
        private final List<InvoiceCalculator>         invoiceCalculators;
        @NonNull
        private final List<InvoicePositionCalculator> invoicePositionCalculators;

        @NonNull
        private final List<InvoiceCalculator>         selectedInvoiceCalculators         = Lists.newArrayList();
        @NonNull
        private final List<InvoicePositionCalculator> selectedInvoicePositionCalculators = Lists.newArrayList();

        public InvoiceCalculation(
                @NonNull final List<InvoiceCalculator> invoiceCalculators,
                @NonNull final List<InvoicePositionCalculator> invoicePositionCalculators
        ) {
            this.invoiceCalculators         = invoiceCalculators;
            this.invoicePositionCalculators = invoicePositionCalculators;
        }

        @Nonnull
        public InvoiceCalculation sync() {
            return this.includeCalculators(ECalculatorProperty.SYNC);
        }

        @Nonnull
        public InvoiceCalculation standard() {
            return this.includeCalculators(ECalculatorProperty.STANDARD);
        }

        /**
         * Appends every calculator that has the property, in original list order, after those
         * already selected, and returns this for chaining.
         */
        @Nonnull
        public InvoiceCalculation includeCalculators(@NonNull final ECalculatorProperty property) {
            this.selectedInvoiceCalculators.addAll(
                    this.invoiceCalculators
                            .stream()
                            .filter(item -> item.hasProperty(property))
                            .collect(Collectors.toList())
            );
            this.selectedInvoicePositionCalculators.addAll(
                    this.invoicePositionCalculators
                            .stream()
                            .filter(item -> item.hasProperty(property))
                            .collect(Collectors.toList())
            );
            return this;
        }

        public void calculateAndApply(
                @NonNull final Invoice invoice,
                @NonNull final Iterable<Invoice> cumulativeInvoices,
                final boolean optionIgnoreAddendum
        ) {
            // A null position set is replaced by an empty one on the invoice itself, so the code
            // below and the invoice calculators get a set to iterate.
            if (null == invoice.getInvoicePositions()) {
                invoice.setInvoicePositions(Sets.newHashSet());
            }

            // calculate all positions first
            final Set<InvoicePosition> invoicePositions = invoice.getInvoicePositions();
            // Positions come first so every position holds its computed values before any invoice
            // calculator runs; with no positions nothing happens here.
            this.calculateAndApply(invoicePositions);

            // calculate invoice itself
            this.selectedInvoiceCalculators.forEach(item ->
                    item.calculateAndApply(
                            invoice,
                            cumulativeInvoices,
                            optionIgnoreAddendum
                    )
            );
        }

        public void calculateAndApply(
                @NonNull final InvoicePosition invoicePosition
        ) {
            this.selectedInvoicePositionCalculators.forEach(item -> item.calculateAndApply(invoicePosition));
        }

        /**
         * Runs all selected position calculators on one position before moving to the next, in the
         * iteration order of the given iterable.
         */
        public void calculateAndApply(@NonNull final Iterable<InvoicePosition> invoicePositions) {
            invoicePositions
                    .forEach(invoicePosition ->
                            this.selectedInvoicePositionCalculators
                                    .forEach(item -> item.calculateAndApply(invoicePosition))
                    );
        }

        /**
         * Returns a copy, so later includes do not change what the caller holds.
         */
        @Nonnull
        @VisibleForTesting
        public Iterable<Calculator> invoiceCalculators() {
            return ImmutableList.copyOf(this.selectedInvoiceCalculators);
        }

        @Nonnull
        @VisibleForTesting
        public Iterable<Calculator> invoicePositionCalculators() {
            return ImmutableList.copyOf(this.selectedInvoicePositionCalculators);
        }
    }

}

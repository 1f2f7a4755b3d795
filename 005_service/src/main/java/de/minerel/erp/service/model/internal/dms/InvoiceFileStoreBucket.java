/*
 * Immutable set of an invoice document and the values a file store names and files it by; of
 * null-checks every field except the buffer.
 */
package de.minerel.erp.service.model.internal.dms;

import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * Invoice document with the values the file store names it by; like InvoiceDMSBucket without the order description.
 */
@Value
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class InvoiceFileStoreBucket {

    @NonNull
    EInvoiceType invoiceType;
    @NonNull
    String originalFileName;
    /**
     * Excluded from toString so the file bytes never appear in the string form; it is also the one
     * field without a null check.
     */
    @ToString.Exclude
    byte[] buffer;
    @NonNull
    String invoiceName1;
    @NonNull
    String invoiceAddressSuffix;
    @NonNull
    String debtorAccountNumber;
    @NonNull
    String invoiceNumber;
    @NonNull
    EInvoiceState invoiceState;
    @NonNull
    LocalDate invoiceDate;
    @NonNull
    BigDecimal totalValueNet;
    @NonNull
    BigDecimal vatValue;
    @NonNull
    BigDecimal totalValueGross;
    @NonNull
    String costCenter;
    @NonNull
    String costUnit;
    @NonNull
    String orderNumber;
    /**
     * Taken as a plain Iterable and kept as given, so one invoice can carry any number of
     * measurement numbers, including none.
     */
    @NonNull
    Iterable<String> measurementNumbers;
    @NonNull
    String orderNumberHA;
}

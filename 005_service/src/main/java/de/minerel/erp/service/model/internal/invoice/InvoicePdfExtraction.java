/*
 * Holds the result of extracting invoice data from a PDF as an immutable value: a result type, a
 * message, and the extracted numbers, dates, amounts and measurement numbers. Callers build
 * instances through three static factories. success fills every data field and marks the result
 * INFO with an empty message. warn and error keep only the message and extract type and fill every
 * other field with fixed non-null values. Lombok's @Value generates the getters, equals, hashCode,
 * toString and an all-args constructor that checks each @NonNull field for null.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class InvoicePdfExtraction {

    EImportResultType importResultType;
    @NonNull
    String errorMessage;
    @NonNull
    EPdfExtractType pdfExtractType;
    @NonNull
    String orderNumber1;
    @NonNull
    String orderNumber2;
    @NonNull
    String referenceNumber;
    @NonNull
    String voucherNumber;
    @NonNull
    String creditVoucherNumber;
    @NonNull
    LocalDate orderDate;
    @NonNull
    LocalDate voucherDate;
    @NonNull
    String costCenter;
    @NonNull
    LocalDate projectExecutionFrom;
    @NonNull
    LocalDate projectExecutionEnd;
    @NonNull
    BigDecimal valueOverallNet;
    /**
     * Filled from the success parameter named VAT; because of the capital V, Lombok names the
     * getter getVatPercent.
     */
    @NonNull
    BigDecimal VatPercent;
    @NonNull
    BigDecimal valueOverallVAT;
    @NonNull
    BigDecimal valueOverallGross;
    /**
     * success stores an ImmutableList copy, so later changes to the caller's list do not show
     * here, and a null element makes the copy throw NullPointerException.
     */
    @NonNull
    List<String> measurementNumbers;

    public static @Nonnull InvoicePdfExtraction warn(@NonNull final String message, @NonNull final EPdfExtractType pdfExtractType) {
        return new InvoicePdfExtraction(
                EImportResultType.WARN,
                message,
                pdfExtractType,
                "", "", "", "", "",
                LocalDate.ofEpochDay(0), LocalDate.ofEpochDay(0), "", LocalDate.ofEpochDay(0), LocalDate.ofEpochDay(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, ImmutableList.of()
        );
    }

    /**
     * Uses the same fixed values as warn; only the result type differs, ERROR instead of WARN.
     */
    public static @Nonnull InvoicePdfExtraction error(@NonNull final String message, @NonNull final EPdfExtractType pdfExtractType) {
        return new InvoicePdfExtraction(
                EImportResultType.ERROR,
                message,
                pdfExtractType,
                "", "", "", "", "",
                LocalDate.ofEpochDay(0), LocalDate.ofEpochDay(0), "", LocalDate.ofEpochDay(0), LocalDate.ofEpochDay(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, ImmutableList.of()
        );
    }

    /**
     * Marks the result INFO with an empty error message; any null argument throws
     * NullPointerException from Lombok's generated checks.
     */
    public static @Nonnull InvoicePdfExtraction success(final @NonNull EPdfExtractType pdfExtractType,
                                                        final @NonNull String orderNumber1,
                                                        final @NonNull String orderNumber2,
                                                        final @NonNull String referenceNumber,
                                                        final @NonNull String voucherNumber,
                                                        final @NonNull String creditVoucherNumber,
                                                        final @NonNull LocalDate orderDate,
                                                        final @NonNull LocalDate voucherDate,
                                                        final @NonNull String costCenter,
                                                        final @NonNull LocalDate projectExecutionFrom,
                                                        final @NonNull LocalDate projectExecutionEnd,
                                                        final @NonNull BigDecimal valueOverallNet,
                                                        final @NonNull BigDecimal VAT,
                                                        final @NonNull BigDecimal valueOverallVAT,
                                                        final @NonNull BigDecimal valueOverallGross,
                                                        final @NonNull List<String> measurementNumbers) {
        return new InvoicePdfExtraction(
                EImportResultType.INFO,
                "",
                pdfExtractType,
                orderNumber1,
                orderNumber2,
                referenceNumber,
                voucherNumber,
                creditVoucherNumber,
                orderDate,
                voucherDate,
                costCenter,
                projectExecutionFrom,
                projectExecutionEnd,
                valueOverallNet,
                VAT,
                valueOverallVAT,
                valueOverallGross,
                ImmutableList.copyOf(measurementNumbers)
        );
    }
}

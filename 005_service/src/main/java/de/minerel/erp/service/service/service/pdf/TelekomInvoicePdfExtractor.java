/*
 * Extracts invoice fields from the text rows of a PDF whose text names a fixed issuer, reading
 * each value from the row that the inherited extract finds for a label such as an order, reference
 * or document number. Raw values are cut to their first or last space-delimited token. Dates are
 * parsed with a German medium format and amounts with BigDecimalHelper, and cost centers and
 * measurement numbers both come from the single measurement-list row. A document without
 * measurement numbers yields an error result, while a missing or malformed date makes parsing
 * throw.
 */
package de.minerel.erp.service.service.service.pdf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.stereotype.Service;

@Service
public class TelekomInvoicePdfExtractor extends InvoicePdfExtractor {

    private static final Logger log = LogManager.getLogger(TelekomInvoicePdfExtractor.class);

    /**
     * Used for all four date parses in extract; an empty or differently formatted value makes
     * parse throw DateTimeParseException.
     */
    protected static final DateTimeFormatter DATE_TIME_FORMATTER_DE = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                                                                                       .withLocale(Locale.GERMAN);

    private final MessageService messageService;

    public TelekomInvoicePdfExtractor(final MessageService messageService) {
        super(EPdfExtractType.TELEKOM);
        this.messageService = messageService;
    }

    @Override
    public boolean canExtract(@NonNull final PDDocument document, @NonNull final String text, @NonNull final Iterable<String> rows) {
        log.info("Parsing Result: {}", text);
        return StringUtils.contains(text, "Telekom Deutschland GmbH");
    }

    @Override
    public InvoicePdfExtraction extract(@NonNull final String text, @NonNull final Iterable<String> rows) {

        // Each candidate is whatever the inherited extract returns for its label; the splitting
        // below assumes values separated by spaces.
        String lerfs                        = extract(rows, "LERF-Nr.:");
        String referenceNumberCandidate     = extract(rows, "Referenznummer:");
        String projectExecutionPeriodCandidate = extract(rows, "Leistungszeitraum:");
        String orderNumber1Candidate        = extract(rows, "Bestellnr.:");
        String orderNumber2Candidate        = extract(rows, "SM Auftragsnummer:");
        String voucherNumberCandidate       = extract(rows, "Gutschrift Nr.");
        String creditVoucherNumberCandidate = extract(rows, "Belegnummer");
        String voucherDateCandidate         = extract(rows, "Datum");

        // Identifiers keep the first token before a space, so trailing text after a number is
        // dropped.
        String orderNumber1         = StringUtils.substringBefore(orderNumber1Candidate, " ");
        String orderNumber2         = StringUtils.substringBefore(orderNumber2Candidate, " ");
        String referenceNumber      = StringUtils.substringBefore(referenceNumberCandidate, " ");
        String voucherNumber        = StringUtils.substringBefore(voucherNumberCandidate, " ");
        String creditVoucherNumber  = StringUtils.substringBefore(creditVoucherNumberCandidate, " ");
        // The order date is the last space-delimited token of the reference-number value; for "123
        // X" it is "X".
        String orderDateString      = StringUtils.substringAfterLast(referenceNumberCandidate, " ");
        // The service period is split at its first and last space: for "A - B", the start is "A"
        // and the end is "B".
        String projectExecutionFromString = StringUtils.substringBefore(projectExecutionPeriodCandidate, " ");
        String projectExecutionEndString = StringUtils.substringAfterLast(projectExecutionPeriodCandidate, " ");
        String voucherDateString    = StringUtils.trimToEmpty(voucherDateCandidate);
        String priceNetRow          = extract(rows, "Nettowert");
        String priceGrossRow        = extract(rows, "Rechnungsbetrag:");
        String taxRow               = extract(rows, "USt.:");
        // Net and gross keep the trimmed text before "EUR", and tax keeps the trimmed text before
        // "%".
        String priceNetString           = StringUtils.trimToEmpty(StringUtils.substringBefore(priceNetRow, "EUR"));
        String priceGrossString         = StringUtils.trimToEmpty(StringUtils.substringBefore(priceGrossRow, "EUR"));
        String taxString                = StringUtils.trimToEmpty(StringUtils.substringBefore(taxRow, "%"));

        // Both lists come from the same LERF value through inherited helpers and are copied into
        // immutable lists.
        List<String> costCenters = ImmutableList.copyOf(costCenters(lerfs));
        List<String> measurementNumbers = ImmutableList.copyOf(measurementNumbers(lerfs));
        // Checked before the dates are parsed, so a missing measurement number produces an error
        // result instead of an exception.
        if ( measurementNumbers.isEmpty() ) {
            return InvoicePdfExtraction.error(messageService.get(EMessageKey.INVOICE__UPLOAD_PDF_ERROR__NO_MEASUREMENT_FOUND), pdfExtractType);
        }
        // Only the first cost center is used, and an empty list gives "".
        String costCenter           = Iterables.get(costCenters, 0 , "");

        // The parse order is fixed, so if several dates are missing, the order date is the one
        // that fails first.
        LocalDate orderDate             = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(orderDateString));
        LocalDate voucherDate           = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(voucherDateString));
        LocalDate projectExecutionFrom  = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(projectExecutionFromString));
        LocalDate projectExecutionEnd   = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(projectExecutionEndString));

        BigDecimal valueOverallNet  = BigDecimalHelper.parseGermanCurrency(priceNetString);
        BigDecimal valueOverallGross= BigDecimalHelper.parseGermanCurrency(priceGrossString);
        BigDecimal VAT  = BigDecimalHelper.parseGermanCurrency(taxString);

        // The overall VAT amount is not read from the document and is passed as zero, while VAT
        // holds the parsed text before "%".
        BigDecimal valueOverallVAT  = BigDecimal.ZERO;

        return InvoicePdfExtraction.success(pdfExtractType, orderNumber1,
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
                                                                            measurementNumbers);
    }

}

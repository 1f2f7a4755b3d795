/*
 * Extracts invoice fields from the text rows of an uploaded credit-note PDF whose text names a
 * fixed issuer and contains the TYPE_VOUCHER label. canExtract decides whether the document fits.
 * extract then finds label rows, pulls out numbers, dates, amounts and measurement numbers, and
 * passes them to InvoicePdfExtraction.success, or returns an InvoicePdfExtraction.error with a
 * localized message. The three static row-search helpers walk the rows in order and match labels
 * by case-insensitive prefix, while extract, contains, measurementNumbers and pdfExtractType come
 * from InvoicePdfExtractor.
 */
package de.minerel.erp.service.service.service.pdf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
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
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.stereotype.Service;

@Service
public class StromnetzBerlinInvoicePdfExtractor extends InvoicePdfExtractor {

    private static final Logger log = LogManager.getLogger(StromnetzBerlinInvoicePdfExtractor.class);

    /**
     * German medium-style localized date format, the day.month.year form with dots, used for all
     * four date parses in extract; a value in any other form makes parse throw
     * DateTimeParseException.
     */
    protected static final DateTimeFormatter DATE_TIME_FORMATTER_DE = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                                                                                       .withLocale(Locale.GERMAN);

    /**
     * Keeps only digits and dots, so the tail of a document-number row is reduced to its date
     * part; for example "x/ 12.3a4" becomes "12.34". It is precomputed because one shared instance
     * is applied to every row.
     */
    protected static final CharMatcher DATE_MATCHER = CharMatcher.anyOf("0123456789.").precomputed();

    /**
     * Document-type labels searched for in the rows: a credit note is the only type extracted, and
     * a debit note gets its own error message.
     */
    protected static final String TYPE_VOUCHER       = "Gutschriftsanzeige";
    protected static final String TYPE_DEBIT_NOTE    = "Belastungsanzeige";

    private final MessageService messageService;

    public StromnetzBerlinInvoicePdfExtractor(final MessageService messageService) {
        super(EPdfExtractType.STROMNETZ_BERLIN);
        this.messageService = messageService;
    }

    @Override
    public boolean canExtract(@NonNull final PDDocument document, @NonNull final String text, @NonNull final Iterable<String> rows) {
        log.info("Parsing Result: {}", text);
        boolean addressFound    = StringUtils.contains(text, "Stromnetz Berlin GmbH");
        boolean isVoucher       = isOfType(rows, TYPE_VOUCHER);
        return addressFound && isVoucher;
    }

    @Override
    public InvoicePdfExtraction extract(@NonNull final String text, @NonNull final Iterable<String> rows) {

        boolean isVoucher       = isOfType(rows, TYPE_VOUCHER);
        boolean isDebitNote     = isOfType(rows, TYPE_DEBIT_NOTE);

        // A document that is not a credit note yields an error result instead of an exception: a
        // debit note is named in the message, and any other type gets the not-supported message
        // with the expected label as argument.
        if ( ! isVoucher ) {
            if ( isDebitNote ) {
                return InvoicePdfExtraction.error(messageService.get(EMessageKey.INVOICE__UPLOAD_PDF_ERROR__TYPE_IS_DEBIT_NOTE, TYPE_DEBIT_NOTE), pdfExtractType);
            } else {
                return InvoicePdfExtraction.error(messageService.get(EMessageKey.INVOICE__UPLOAD_PDF_ERROR__TYPE_NOT_SUPPORTED, TYPE_VOUCHER), pdfExtractType);
            }
        }

        // Collects the rows strictly between the document-number heading and the supplier-number
        // heading; each such row is expected to start with a number and may end with "/" followed
        // by a date.
        List<String> orderNumbers = rowsBetweenStartingWith(rows, "Belegnummer", "Ihre Lieferantennummer");
        // The first space-delimited token of each collected row, with blank ones dropped; position
        // 0 becomes creditVoucherNumber and position 1 voucherNumber below.
        List<String> orderNumbersCleaned = orderNumbers.stream().map(item -> StringUtils.substringBefore(item, " "))
                                                                .map(StringUtils::trimToEmpty)
                                                                .filter(StringUtils::isNotBlank)
                                                                .collect(Collectors.toList());

        // For each row, the text after the last "/" reduced to digits and dots; rows without "/"
        // give an empty string and are filtered out, so dates can hold fewer entries than
        // orderNumbers.
        List<String> dates = orderNumbers.stream().map(item -> StringUtils.substringAfterLast(item, "/"))
                                                  .map(DATE_MATCHER::retainFrom)
                                                  .map(StringUtils::trimToEmpty)
                                                  .filter(StringUtils::isNotBlank)
                                                  .collect(Collectors.toList());

        // Measurement numbers come from the row just before the first row starting with the
        // place-of-service label; if that label is missing or sits in the first row, the candidate
        // is empty.
        String measurementNumbersCandidate = rowBeforeStartingWith(rows, "Leistungsort:").orElse("");
        List<String> measurementNumbers = ImmutableList.copyOf(measurementNumbers(measurementNumbersCandidate));
        // Checked before any date is parsed, so a document without measurement numbers gets an
        // error result rather than a parse exception.
        if ( measurementNumbers.isEmpty() ) {
            return InvoicePdfExtraction.error(messageService.get(EMessageKey.INVOICE__UPLOAD_PDF_ERROR__NO_MEASUREMENT_FOUND), pdfExtractType);
        }

        // The order number is the first token, up to a space, of the second row after the
        // place-of-service label; Iterables.get throws IndexOutOfBoundsException if fewer rows
        // follow.
        String orderNumberCandidate = rowAfterStartingWith(rows, "Leistungsort:", 2).orElse("");
        String orderNumber = StringUtils.substringBefore(orderNumberCandidate, " ");
        String constructionPeriodRow = extract(rows, "Leistungsort:");
        // The service period is the text after the last "Zeitraum:" in the value extract returns
        // for the place-of-service label, split below at its first and last space; for "A - B" the
        // start is "A" and the end "B".
        String constructionPeriodCandidate = StringUtils.trimToEmpty(StringUtils.substringAfterLast(constructionPeriodRow, "Zeitraum:"));
        String orderNumber2 = "";
        String referenceNumber = StringUtils.substringBefore("TODO", " ");
        // Iterables.get with a default returns "" when too few tokens were found, so a single
        // document number leaves voucherNumber empty.
        String voucherNumber = StringUtils.trimToEmpty(Iterables.get(orderNumbersCleaned, 1, ""));
        String creditVoucherNumber = StringUtils.trimToEmpty(Iterables.get(orderNumbersCleaned, 0, ""));
        String costCenter = "";
        String projectExecutionFromString = StringUtils.substringBefore(constructionPeriodCandidate, " ");
        String projectExecutionEndString = StringUtils.substringAfterLast(constructionPeriodCandidate, " ");
        // The first date found serves as both voucher date and order date; with no dates it stays
        // "" and the parse below throws.
        String voucherDateString         = Iterables.get(dates, 0, "");
        String orderDateString           = voucherDateString;

        String priceNetRow          = extract(rows, "Summe Nettowert");
        String taxRow               = extract(rows, "Umsatzsteuer");
        String priceGrossRow        = extract(rows, "Endbetrag");

        String priceNetString           = StringUtils.trimToEmpty(priceNetRow);
        // Tax keeps only the text before "%" in the tax row, and unlike the net and gross strings
        // it is not trimmed before parsing.
        String taxString                = StringUtils.substringBefore(taxRow, "%");
        String priceGrossString         = StringUtils.trimToEmpty(priceGrossRow);

        LocalDate orderDate             = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(orderDateString));
        LocalDate voucherDate           = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(voucherDateString));
        LocalDate projectExecutionFrom  = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(projectExecutionFromString));
        LocalDate projectExecutionEnd   = LocalDate.from(DATE_TIME_FORMATTER_DE.parse(projectExecutionEndString));

        BigDecimal priceNet             = BigDecimalHelper.parseGermanCurrency(priceNetString);
        BigDecimal priceGross           = BigDecimalHelper.parseGermanCurrency(priceGrossString);
        BigDecimal tax                  = BigDecimalHelper.parseGermanCurrency(taxString);

        // The overall VAT amount is not read from the document and is passed as zero.
        BigDecimal valueOverallVAT  = BigDecimal.ZERO;

        return InvoicePdfExtraction.success(pdfExtractType, orderNumber,
                                                                            orderNumber2,
                                                                            referenceNumber,
                                                                            voucherNumber,
                                                                            creditVoucherNumber,
                                                                            orderDate,
                                                                            voucherDate,
                                                                            costCenter,
                                                                            projectExecutionFrom,
                                                                            projectExecutionEnd,
                                                                            priceNet,
                                                                            tax,
                                                                            valueOverallVAT,
                                                                            priceGross,
                                                                            measurementNumbers);
    }

    @VisibleForTesting
    static List<String> rowsBetweenStartingWith(@NonNull final Iterable<String> rows, @NonNull final String r1, @NonNull final String r2) {
        ImmutableList.Builder<String> extractedRowsBuilder = ImmutableList.builder();
        boolean extract = false;
        for (String row : rows) {
            if (StringUtils.startsWithIgnoreCase(row, r1)) {
                extract = true;
                continue;
            }
            if (StringUtils.startsWithIgnoreCase(row, r2)) {
                extract = false;
                break;
            }
            if (extract) {
                extractedRowsBuilder.add(row);
            }
        }
        return extractedRowsBuilder.build();
    }

    @VisibleForTesting
    static Optional<String> rowBeforeStartingWith(@NonNull final Iterable<String> rows, @NonNull final String r1) {
        // Defaults the offset to -1, meaning the row directly before the match.
        return rowBeforeStartingWith(rows, r1, -1);
    }

    @VisibleForTesting
    static Optional<String> rowBeforeStartingWith(@NonNull final Iterable<String> rows, @NonNull final String r1, final int addIndex) {
        boolean found = false;
        int index = 0;
        for (String row : rows) {
            found = StringUtils.startsWithIgnoreCase(row, r1);
            if ( found ) {
                break;
            }
            index++;
        }
        // index > 0 stops the default offset -1 from reaching a negative position, and it also
        // rejects a match on row 0 for any offset.
        if ( found && index > 0) {
            return Optional.ofNullable(Iterables.get(rows, index + addIndex));
        }
        return Optional.empty();
    }

    @VisibleForTesting
    static Optional<String> rowAfterStartingWith(@NonNull final Iterable<String> rows, @NonNull final String r1, final int addIndex) {
        boolean found = false;
        int index = 0;
        for (String row : rows) {
            found = StringUtils.startsWithIgnoreCase(row, r1);
            if ( found ) {
                break;
            }
            index++;
        }
        if ( found && index > 0) {
            return Optional.ofNullable(Iterables.get(rows, index + addIndex));
        }
        return Optional.empty();
    }

    /**
     * True when the inherited contains finds anything for value among the rows; canExtract and
     * extract both use it to detect the document type.
     */
    private boolean isOfType(@NonNull final Iterable<String> rows, final String value) {
        return !Iterables.isEmpty(contains(rows, value));
    }


}

/*
 * Stores an invoice PDF together with a one-row, semicolon-separated CSV meta file in a given
 * folder and reports the outcome as an InvoiceDMSResult. push builds one sanitized file stem for
 * both files from cancel state, credit-voucher type, invoice number, date, cost unit and year. It
 * then builds the meta row, checks the folder, and writes the PDF bytes and the ISO-8859-1 CSV.
 * The META enum defines the CSV columns in declaration order, each with a value extractor working
 * on InternalBucket, a fallback, a maximum length and a character filter. pushSilent wraps push
 * and turns an IOException into a failed result.
 */
package de.minerel.erp.service.service.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.dms.InvoiceDMSBucket;
import de.minerel.erp.service.model.internal.dms.InvoiceDMSResult;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class EnaioDMSService implements DMSService {

    private static final Logger log = LogManager.getLogger(EnaioDMSService.class);

    /**
     * Digits only; used for the cost center and cost unit columns.
     */
    private static final CharMatcher DIGIT = CharMatcher.inRange('0', '9');
    /**
     * Text columns keep ASCII plus German umlauts and ß, all of which ISO-8859-1 can encode, and
     * drop semicolon and double quote so a value can never split or quote a CSV field.
     */
    private static final CharMatcher STR = CharMatcher.ascii()
            .or(CharMatcher.anyOf("äöüßÄÖÜ"))
            .and(CharMatcher.anyOf("\n\r").negate()) // remove CR LF because of potential corruption of CSV file
            .and(CharMatcher.isNot(';'))
            .and(CharMatcher.isNot('\"'))
            .precomputed();
    /**
     * Amount columns keep digits and the comma produced by dmsCurrency, so a formatted value like
     * 1234,57 passes unchanged.
     */
    private static final CharMatcher DEC = CharMatcher.inRange('0', '9').or(CharMatcher.anyOf(",")).precomputed();
    /**
     * Same file name whitelist as for ER2 files: letters, digits, underscore and dot.
     */
    private static final CharMatcher FILE_NAME = CharMatcher
            .inRange('a', 'z')
            .or(CharMatcher.inRange('A', 'Z'))
            .or(CharMatcher.inRange('0', '9'))
            .or(CharMatcher.anyOf("_."))
            .precomputed();

    /**
     * Joins the column values of the single meta row; no header and no line terminator are added.
     */
    private static final Joiner META_FILE_ROW_JOINER = Joiner.on(';');
    /**
     * Format of the INVOICE_DATE column.
     */
    private static final DateTimeFormatter GERMAN_FULL_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Format of the date part of file names.
     */
    private static final DateTimeFormatter FILE_NAME_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * DecimalFormat is not thread-safe and dmsCurrency mutates this shared instance, so it
     * synchronizes on it.
     */
    private static final DecimalFormat NUMBER_FORMAT;

    static {

        // German symbols make the comma the decimal separator, and turning grouping off removes
        // any thousands separator; dmsCurrency overrides the three fraction digits of the pattern
        // to two.
        final DecimalFormat numberFormat = new DecimalFormat("#,##0.000");
        final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.GERMAN);
        numberFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        numberFormat.setGroupingUsed(false);

        NUMBER_FORMAT = numberFormat;
    }

    /**
     * Columns of the CSV meta row; metaFileContent walks values() in declaration order, so
     * reordering or inserting constants changes the column layout.
     */
    private enum META {
        /**
         * Every fallback is empty and only replaces a null extractor result.
         */
        RG_NAME("", META::invoiceName, 50, STR),
        DEBTOR_ACCOUNT("", META.biFn(InvoiceDMSBucket::getDebtorAccountNumber), 50, STR),
        INVOICE_NUMBER("", META.biFn(InvoiceDMSBucket::getInvoiceNumber), 50, STR),
        INVOICE_DATE("", META.biFn(InvoiceDMSBucket::getInvoiceDate, GERMAN_FULL_DATE), 10, STR),
        /**
         * Amount columns are formatted by dmsCurrency and cut to 12 characters after filtering.
         */
        SUM_NET("", item -> dmsCurrency(item.getInvoiceDMSBucket().getTotalValueNet()), 12, DEC),
        SUM_GROSS("", item -> dmsCurrency(item.getInvoiceDMSBucket().getTotalValueGross()), 12, DEC),
        SUM_VAT("", item -> dmsCurrency(item.getInvoiceDMSBucket().getVatValue()), 12, DEC),
        COST_CENTER("", META::invoiceCostCenter, 50, DIGIT),
        COST_UNIT("", META.biFn(InvoiceDMSBucket::getCostUnit), 50, DIGIT),
        ORDER_NUMBER("", META.biFn(InvoiceDMSBucket::getOrderNumber), 50, STR),
        /**
         * Allows up to 1000 characters for the comma-joined measurement numbers.
         */
        MEASUREMENT_NUMBER("", META::measurementNumbers, 20 * 50, STR),
        /**
         * Repeats the order number in a second column.
         */
        ORDER_NUMBER_HA("", META.biFn(InvoiceDMSBucket::getOrderNumber), 50, STR),
        /**
         * Uses the PDF file name computed in push, which InternalBucket carries.
         */
        FILE_NAME("", InternalBucket::getFileName, 100, STR),
        ORDER_DESCRIPTION_CUSTOMER("", META.biFn(InvoiceDMSBucket::getOrderDescription), 250, STR),
        INVOICE_ADDRESS_SUFFIX("", META.biFn(InvoiceDMSBucket::getInvoiceAddressSuffix), 250, STR);

        @Getter
        private final String fallback;
        @Getter
        private final Function<InternalBucket, String> fn;
        @Getter
        private final int len;
        @Getter
        private final CharMatcher charMatcher;

        META(
                @NonNull final String fallback,
                @NonNull final Function<InternalBucket, String> fn,
                final int len,
                final CharMatcher charMatcher) {
            this.fallback = fallback;
            this.fn = fn;
            this.len = len;
            this.charMatcher = charMatcher;
        }

        /**
         * Joins invoice name 1 and the address suffix with a space, and the outer trim drops that
         * space when the suffix is empty, e.g. "Muster GmbH" and "" give "Muster GmbH"; the suffix
         * also has its own column.
         */
        @Nonnull
        private static String invoiceName(@NonNull final InternalBucket bucket) {
            final InvoiceDMSBucket invoiceDMSBucket = bucket.getInvoiceDMSBucket();
            final String invoiceName1 = StringUtils.trimToEmpty(invoiceDMSBucket.getInvoiceName1());
            final String invoiceName2 = StringUtils.trimToEmpty(invoiceDMSBucket.getInvoiceAddressSuffix());
            return StringUtils.trimToEmpty(Joiner.on(' ').join(invoiceName1, invoiceName2));
        }

        /**
         * Rounds to two decimals half-up and formats with a comma separator: 1234.565 becomes
         * 1234.57, written as 1234,57, and null becomes 0,00.
         */
        @Nonnull
        private static String dmsCurrency(@Nullable final BigDecimal value) {
            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);

            // Both setter calls and the format run under one lock, so no concurrent caller can
            // change the settings between them.
            synchronized (NUMBER_FORMAT) {
                NUMBER_FORMAT.setMinimumFractionDigits(2);
                NUMBER_FORMAT.setMaximumFractionDigits(2);

                return NUMBER_FORMAT.format(valueWithScale);
            }
        }

        /**
         * Keeps only the digits of the cost center, e.g. KST-4711 gives 4711.
         */
        @Nonnull
        private static String invoiceCostCenter(@NonNull final InternalBucket bucket) {
            final InvoiceDMSBucket invoiceDMSBucket = bucket.getInvoiceDMSBucket();
            final String costCenter = invoiceDMSBucket.getCostCenter();
            return DIGIT.retainFrom(costCenter);
        }

        @Nonnull
        private static String measurementNumbers(@NonNull final InternalBucket bucket) {
            final InvoiceDMSBucket invoiceDMSBucket = bucket.getInvoiceDMSBucket();
            final Iterable<String> measurementNumbers = invoiceDMSBucket.getMeasurementNumbers();

            return measurementNumbers(measurementNumbers);
        }

        /**
         * Joins with commas, which STR keeps; Guava's Joiner throws on null elements, so the list
         * must not contain any.
         */
        @Nonnull
        private static String measurementNumbers(@NonNull final Iterable<String> values) {
            return Joiner.on(',').join(values);
        }

        /**
         * Adapts a getter on InvoiceDMSBucket to the InternalBucket-based extractor type that META
         * stores.
         */
        private static Function<InternalBucket, String> biFn(@NonNull final Function<InvoiceDMSBucket, String> nested) {
            return internalBucket -> {
                final InvoiceDMSBucket invoiceDMSBucket = internalBucket.getInvoiceDMSBucket();
                return nested.apply(invoiceDMSBucket);
            };
        }

        /**
         * Date variant: formats the extracted date with the given formatter and yields an empty
         * string for a null date.
         */
        private static Function<InternalBucket, String> biFn(@NonNull final Function<InvoiceDMSBucket, LocalDate> nested,
                                                             @NonNull final DateTimeFormatter formatter) {
            return internalBucket -> {
                final InvoiceDMSBucket invoiceDMSBucket = internalBucket.getInvoiceDMSBucket();
                final LocalDate localDate = nested.apply(invoiceDMSBucket);
                return asString(localDate, formatter);
            };
        }

        @Nonnull
        private static String asString(@Nullable final LocalDate localDate,
                                       @NonNull final DateTimeFormatter formatter) {
            return null != localDate ? formatter.format(localDate) : "";
        }
    }

    /**
     * Pairs the bucket with the PDF file name, so the FILE_NAME column can use a value that push
     * computes and that is not stored on the bucket.
     */
    @Value(staticConstructor = "of")
    private static class InternalBucket {
        String fileName;
        InvoiceDMSBucket invoiceDMSBucket;
    }

    @Override
    @Nonnull
    public InvoiceDMSResult pushSilent(
            @NonNull final InvoiceDMSBucket bucket,
            @NonNull final Path folderPath) {
        try {

            // Only IOException becomes a failed result, without a timestamp; other exceptions from
            // push propagate.
            return this.push(bucket, folderPath);
        } catch (final IOException e) {
            log.error("Error writing DMS File: {}, Error: {}", bucket, e.getMessage(), e);
            return InvoiceDMSResult.of(
                    false,
                    null,
                    "",
                    "",
                    e.getMessage()
            );
        }
    }

    /**
     * writes the pdf and its csv meta file into the folder
     * <br /><br />
     * format: [Storno_][GUN_]&lt;Rechnungsnummer&gt;_&lt;Rechnungsdatum JJJJMMTT&gt;_&lt;Projektnummer&gt;_&lt;year&gt;.pdf
     *
     * @param bucket the bucket
     * @param folderPath the target folder
     * @return the result
     * @throws IOException in case of io error
     */
    @Nonnull
    private InvoiceDMSResult push(@NonNull final InvoiceDMSBucket bucket,
                                  @NonNull final Path folderPath) throws IOException {
        log.info("Processing Invoice Bucket: {}", bucket);

        // Both names come from the same bucket and differ only in suffix, so the PDF and the CSV
        // share one stem.
        final String fileName = fileName(bucket, "pdf");
        final String metaFileName = fileName(bucket, "csv");
        final byte[] originalFileContent = bucket.getBuffer();
        // The meta row is built before the folder check and contains the PDF name.
        final String metaFileContent = this.metaFileContent(bucket, fileName);
        final File directory = folderPath.toFile();

        // Only the existence of the path is checked; a missing folder gives a failed result naming
        // the PDF, and nothing is written.
        if (!directory.exists()) {
            final String msg = String.format("Cannot write File as Folder does not Exist: %s", folderPath);

            log.error(msg);

            return InvoiceDMSResult.of(
                    false,
                    LocalDateTime.now(),
                    "",
                    fileName,
                    msg
            );
        }

        final Path filePath = Path.of(folderPath.toString(), fileName);
        final Path metaFilePath = Path.of(folderPath.toString(), metaFileName);
        // The PDF is written first, so if the CSV write then fails, the IOException propagates and
        // the PDF stays in the folder; both writes create or truncate existing files.
        Files.write(filePath, originalFileContent);
        // ISO-8859-1 covers every character STR keeps, including umlauts and ß.
        Files.writeString(metaFilePath, metaFileContent, StandardCharsets.ISO_8859_1);

        final String fullPath = filePath.toString();

        return InvoiceDMSResult.of(
                true,
                LocalDateTime.now(),
                fullPath,
                fileName,
                ""
        );
    }

    @VisibleForTesting
    static String fileName(@NonNull final InvoiceDMSBucket bucket, @NonNull final String suffix) {
        final EInvoiceType invoiceType = bucket.getInvoiceType();
        final EInvoiceState invoiceState = bucket.getInvoiceState();

        // Cancelled state gives the leading Storno_ and credit voucher type adds GUN_ after it;
        // both can apply at once.
        final String creditVoucherInfix = EInvoiceType.CREDIT_VOUCHER == invoiceType ? "GUN_" : "";
        final String cancelPrefix = EInvoiceState.CANCELLED == invoiceState ? "Storno_" : "";
        final String invoiceNumber = bucket.getInvoiceNumber();
        final LocalDate invoiceDate = bucket.getInvoiceDate();
        // The invoice date must be non-null, because it is formatted here and its year is read
        // below.
        final String fileNameDate = FILE_NAME_DATE.format(invoiceDate);
        final String costUnit = bucket.getCostUnit();
        final String year = Integer.toString(invoiceDate.getYear());

        // Example: a cancelled credit voucher with number RE-17/A and cost unit 4711 gives
        // Storno_GUN_RE-17/A_D_4711_Y.pdf, where D is the yyyyMMdd date and Y the year, and the
        // replacement below makes it Storno_GUN_RE_17_A_D_4711_Y.pdf.
        final String fileName = StringUtils.trimToEmpty(String.format(
                "%s%s%s_%s_%s_%s.%s",
                cancelPrefix,
                creditVoucherInfix,
                invoiceNumber,
                fileNameDate,
                costUnit,
                year,
                suffix
        ));

        return FILE_NAME.negate().replaceFrom(fileName, "_");
    }

    @Nonnull
    private String metaFileContent(@NonNull final InvoiceDMSBucket bucket,
                                   @NonNull final String fileName) {
        final InternalBucket internalBucket = InternalBucket.of(fileName, bucket);
        final ImmutableList.Builder<String> partsBuilder = ImmutableList.builder();

        // For each column the value is extracted, falls back on null, loses disallowed characters
        // and is then cut to its maximum length, so the limit counts only kept characters.
        for (final META meta : META.values()) {
            final int maxLength = meta.getLen();
            final CharMatcher charMatcher = meta.getCharMatcher();
            final String originalValue = MoreObjects.firstNonNull(meta.getFn().apply(internalBucket), meta.getFallback());
            // Example: the order description Umbau "Halle 3"; Teil 2 becomes Umbau Halle 3 Teil 2
            // before truncation to 250.
            final String cleanedValue = charMatcher.retainFrom(originalValue);
            final String ensuredLength = StringUtils.left(cleanedValue, maxLength);

            partsBuilder.add(ensuredLength);
        }

        final Iterable<String> parts = partsBuilder.build();
        // Yields one line of 15 fields with 14 semicolons; empty values still keep their field
        // position.
        return META_FILE_ROW_JOINER.join(parts);
    }
}

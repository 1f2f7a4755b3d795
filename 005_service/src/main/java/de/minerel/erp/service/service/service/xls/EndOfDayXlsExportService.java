/*
 * Builds a one-sheet streaming Excel workbook from sales invoices (DailySaleOutInvoice), with a
 * bold header row followed by one row per invoice. DSOColumn gives each column its header, its
 * zero-based cell index, an extractor function and a DSOType. detailXLS walks the invoices and
 * runs every extractor on each one, then uses the column's DSOType to decide whether the result
 * becomes a text cell or a number cell. Row creation, cell creation, the character filters and
 * NUMBER_FORMAT are inherited from AbstractXlsExportService. A single AtomicInteger row counter is
 * shared by all newRow calls.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.invoice.DailySaleOutInvoice;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class EndOfDayXlsExportService extends AbstractXlsExportService {

    private static final Logger log = LogManager.getLogger(EndOfDayXlsExportService.class);

    /**
     * Joins measurement numbers with a bare comma and drops null elements, so ["A1", null, "B2"]
     * becomes "A1,B2".
     */
    public static final Joiner MEASUREMENT_NUMBER_JOINER = Joiner.on(',').skipNulls();

    /**
     * Picks the CharMatcher that text() uses to filter a value before truncating it; the
     * constructor arguments are matchers inherited from the parent class. The same constants also
     * mark each column, and detailXLS uses that mark to choose between a text cell and a number
     * cell.
     */
    enum DSOType {

        NON_DECIMAL(INT),
        DECIMAL(DEC),
        TEXT(STR_TECH),;

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }

        private final CharMatcher charMatcher;

        DSOType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

    }

    /**
     * Declaration order is the order in which headers and cells are written, and index is the real
     * target column; two constants with the same index would aim at the same cell. Each fn is
     * meant to return a String for TEXT or NON_DECIMAL columns and a BigDecimal for DECIMAL
     * columns; at write time any other result becomes an empty string or zero.
     */
    private enum DSOColumn {

        /**
         * Writes the same fixed placeholder for every invoice instead of reading a field; the TEXT
         * filter is still applied to it.
         */
        COMMISSION_NUMBER__ROW_IDX(
                "Kommissions-Nr.",
                0,
                item -> DSOColumn.text("entfällt", 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        /**
         * The account number is filtered with the NON_DECIMAL matcher, but the column is TEXT, so
         * it is still written as a text cell; the two DSOType uses are independent of each other.
         */
        DEBTOR_ACCOUNT_NUMBER__ROW_IDX(
                "Konto",
                1,
                item -> DSOColumn.text(item.getDebtorAccountNumber(), 50, DSOType.NON_DECIMAL),
                DSOType.TEXT
        ),

        INVOICE_NUMBER__ROW_IDX(
                "Belegnr.",
                2,
                item -> DSOColumn.text(item.getInvoiceNumber(), 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        /**
         * A null date gives empty cell text. This column and the next differ only in the inherited
         * formatter they pass.
         */
        ACCOUNTING_DATE__ROW_IDX(
                "Beleg-Datum",
                3,
                item -> DSOColumn.germanFullDate(item.getAccountingDate(), AbstractXlsExportService.GERMAN_FULL_DATE),
                DSOType.TEXT
        ),

        POSTING_DATE__ROW_IDX(
                "Buch.periode",
                4,
                item -> DSOColumn.germanFullDate(item.getPostingDate(), AbstractXlsExportService.GERMAN_MM_YYYY),
                DSOType.TEXT
        ),

        ACCOUNT_NUMBER__ROW_IDX(
                "Gegen-Konto",
                5,
                item -> DSOColumn.text(item.getFinanceAccount(), 50, DSOType.NON_DECIMAL),
                DSOType.TEXT
        ),

        COST_CENTER__ROW_IDX(
                "KST",
                6,
                item -> DSOColumn.text(item.getCostCenter(), 50, DSOType.NON_DECIMAL),
                DSOType.TEXT
        ),

        COST_UNIT__ROW_IDX(
                "Kostenträger",
                7,
                item -> DSOColumn.text(item.getCostUnit(), 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        VOUCHER_NUMBER__ROW_IDX(
                "Belegnr.- Kunde",
                8,
                item -> DSOColumn.text(item.getVoucherNumber(), 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        /**
         * Method references pass the raw BigDecimal through without formatting or rounding;
         * detailXLS hands it to createNumber, and a null becomes zero there.
         */
        VALUE_OVERALL_CUMULATIVE_NET__ROW_IDX(
                "Netto",
                9,
                DailySaleOutInvoice::getTotalValueGrossCumulative,
                DSOType.DECIMAL
        ),

        VALUE_OVERALL_VAT__ROW_IDX(
                "MwSt.",
                10,
                DailySaleOutInvoice::getVatValue,
                DSOType.DECIMAL
        ),

        MAT_SELLING_PRICE_OVERALL__ROW_IDX(
                "Mat.-Vk.",
                11,
                DailySaleOutInvoice::getMaterialSellingPriceOverall,
                DSOType.DECIMAL
        ),

        INVOICE_VALUE_OVERALL_NET_OVERALL__ROW_IDX(
                "Rg.-Wert Netto",
                12,
                DailySaleOutInvoice::getTotalValueNet,
                DSOType.DECIMAL
        ),

        ACCOUNTING_TEXT__ROW_IDX(
                "Buchungstext",
                13,
                item -> DSOColumn.text(item.getFinanceAccountingText(), 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        NAME__ROW_IDX(
                "Name",
                14,
                item -> DSOColumn.text(item.getInvoiceName(), 50, DSOType.TEXT),
                DSOType.TEXT
        ),

        /**
         * digit returns an empty string for a missing Integer, so an unset term leaves the cell
         * blank.
         */
        TIME_FOR_PAYMENT__ROW_IDX(
                "Fälligkeit",
                15,
                item -> digit(item.getFinanceTimeForPayment()),
                DSOType.TEXT
        ),

        FINANCE_CASH_DISCOUNT_TIME1__ROW_IDX(
                "Skontofrist 1",
                16,
                item -> digit(item.getFinanceCashDiscountTime1()),
                DSOType.TEXT
        ),

        /**
         * percent treats a missing rate as zero, so unlike the day columns this cell is never
         * blank.
         */
        FINANCE_CASH_DISCOUNT1__ROW_IDX(
                "Skonto-Proz. 1",
                17,
                item -> percent(item.getFinanceCashDiscount1()),
                DSOType.TEXT
        ),

        FINANCE_CASH_DISCOUNT_TIME2__ROW_IDX(
                "Skontofrist 2",
                18,
                item -> digit(item.getFinanceCashDiscountTime2()),
                DSOType.TEXT
        ),

        FINANCE_CASH_DISCOUNT2__ROW_IDX(
                "Skonto-Proz. 2",
                19,
                item -> percent(item.getFinanceCashDiscount2()),
                DSOType.TEXT
        ),

        VAT__ROW_IDX(
                "MwSt.satz",
                20,
                item -> percent(item.getVatPercent()),
                DSOType.TEXT
        ),

        /**
         * Joins zip code and city with one space before the TEXT filter and the 50-character cut.
         */
        LOCATION__ROW_INDEX(
                "Ort",
                21,
                item -> DSOColumn.text(
                        item.getZipCode() + " " + item.getCity(),
                        50,
                        DSOType.TEXT
                ),
                DSOType.TEXT
        ),

        /**
         * Allows 100 characters instead of 50; a longer joined list is cut at 100 with no marker.
         */
        MEASUREMENT_NUMBERS__ROW_INDEX(
                "Aufmass(e)",
                22,
                item -> DSOColumn.text(
                        DSOColumn.measurementNumbers(item),
                        100,
                        DSOType.TEXT
                ),
                DSOType.TEXT
        ),

        ;

        private final String name;

        private final int index;

        /**
         * Runs once per invoice for each column. Its declared result is Object so the one enum can
         * hold both string and decimal columns.
         */
        private final Function<DailySaleOutInvoice, Object> fn;

        private final DSOType dsoType;

        /**
         * Null becomes empty, then only the characters accepted by the given type's CharMatcher
         * are kept, then the result is cut to maxLength (StringUtils.left returns shorter strings
         * whole). For example, with maxLength 50 a 60-character cleaned value keeps its first 50
         * characters. The DSOType argument only chooses the filter and has no effect on the cell
         * type.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final DSOType text) {
            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);

            final String result = StringUtils.left(cleanedValue, maxLength);

            return result;
        }

        /**
         * Trims each measurement number, drops blank ones, sorts the rest in natural String order
         * and joins them with commas. For example, [" 9 ", "", "10"] becomes "10,9", because the
         * comparison goes character by character, not by numeric value. An invoice with no
         * non-blank numbers yields an empty string.
         */
        @Nonnull
        private static String measurementNumbers(@NonNull final DailySaleOutInvoice item) {
            final Iterable<String> sortedMeasurementNumbers = Streams
                    .stream(item.getMeasurementNumbers())
                    .map(StringUtils::trimToEmpty)
                    .filter(StringUtils::isNotBlank)
                    .sorted(String::compareTo)
                    .collect(ImmutableList.toImmutableList())
                    ;

            final String mnJoined = MEASUREMENT_NUMBER_JOINER.join(sortedMeasurementNumbers);

            return mnJoined;
        }

        /**
         * Formats with the given formatter and returns an empty string for null, so a missing date
         * never reaches the formatter.
         */
        @Nonnull
        private static String germanFullDate(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {
            final String result = null != localDate
                    ? formatter.format(localDate)
                    : ""
                    ;
            return result;
        }

        DSOColumn(
                final String name,
                final int index,
                final Function<DailySaleOutInvoice, Object> fn,
                final DSOType dsoType
        ) {
            this.name = name;
            this.index = index;
            this.fn = fn;
            this.dsoType = dsoType;
        }

        /**
         * Treats null as zero, rounds half-up to two decimals (2.345 becomes 2.35, 2.344 becomes
         * 2.34), then formats with the inherited NUMBER_FORMAT.
         */
        @Nonnull
        private static String currency(@Nullable final BigDecimal value) {
            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);

            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);

            final String formatedValueGer = NUMBER_FORMAT.format(valueWithScale);

            return formatedValueGer;
        }

        /**
         * Renders the Integer in plain decimal form without grouping, or an empty string for null.
         */
        @Nonnull
        private static String digit(@Nullable final Integer value) {
            if (null == value) {
                return "";
            }

            return Integer.toString(value);
        }

        /**
         * Applies the same null-to-zero rule and half-up two-decimal rounding as currency, so 19
         * becomes 19.00 before formatting, then adds a space and a percent sign; the doubled %% is
         * String.format's escape for a literal %.
         */
        @Nonnull
        private static String percent(@Nullable final BigDecimal value) {
            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);

            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);

            final String formatedValueGer = NUMBER_FORMAT.format(valueWithScale);

            return String.format("%s %%", formatedValueGer);
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public Function<DailySaleOutInvoice, Object> getFn() {
            return fn;
        }

        public DSOType getDsoType() {
            return dsoType;
        }

    }

    /**
     * Returns the workbook without writing it anywhere; the caller writes it out. As with any
     * SXSSFWorkbook, rows flushed to temporary files stay on disk until the workbook is disposed.
     * The iterable is walked once, and each invoice adds one row below the header.
     */
    @Nonnull
    public SXSSFWorkbook detailXLS(
            @NonNull final Iterable<DailySaleOutInvoice> dailySaleOutInvoices,
            @NonNull final String sheetName
    ) {
        final SXSSFWorkbook workbook = new SXSSFWorkbook(); // keep 100 rows in memory, exceeding rows will be flushed to disk
        // Compresses the temporary files that hold flushed rows, which saves disk space at the
        // cost of CPU time.
        workbook.setCompressTempFiles(true);

        final SXSSFSheet sheet = workbook.createSheet(sheetName);
        // Only the newest 100 rows stay accessible, so rows have to be written strictly top to
        // bottom and cannot be revisited once later rows exist.
        sheet.setRandomAccessWindowSize(100); // keep 100 rows in memory, exceeding rows will be flushed to disk

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);

        final Font detailsFoont = workbook.createFont();
        detailsFoont.setBold(false);

        for (final DSOColumn dsoColumn : DSOColumn.values()) {
            // Column width is measured in 1/256 of a character, so 15 * 250 = 3750 makes every
            // column about 14.6 characters wide.
            sheet.setColumnWidth(dsoColumn.index, 15 * 250);
        }

        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);

        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFoont);

        // Bundles the header and detail styles with three styles created from the sheet and
        // detailsStyle; createNumber takes this bundle to style number cells.
        final CellStyles cellStyles = CellStyles.create(
                headerStyle,
                detailsStyle,
                CellStyles.decimal0CellStyle(sheet, detailsStyle),
                CellStyles.decimal2CellStyle(sheet, detailsStyle),
                CellStyles.formulaCellStyle(sheet, detailsStyle)
        );

        //
        // pos header
        //

        final AtomicInteger rowNum = new AtomicInteger();
        // The same counter goes to every newRow call, so creating the header first puts it ahead
        // of all detail rows.
        final SXSSFRow detailsHeader = newRow(sheet, rowNum);

        for (final DSOColumn dsoColumn : DSOColumn.values()) {
            createText(headerStyle, dsoColumn.name, detailsHeader, dsoColumn.index);
        }

        for (final DailySaleOutInvoice dsoItem : dailySaleOutInvoices) {
            final SXSSFRow detailRow = newRow(sheet, rowNum);

            for (final DSOColumn dsoColumn : DSOColumn.values()) {
                final DSOType dsoType = dsoColumn.getDsoType();

                final Object value = dsoColumn.getFn().apply(dsoItem);
                // The switch uses the column's declared DSOType, not the runtime value. A TEXT or
                // NON_DECIMAL column whose function returns something other than a String gets an
                // empty cell, and a DECIMAL column with a null or non-BigDecimal result gets zero.
                switch (dsoType) {
                    case NON_DECIMAL:
                    case TEXT:
                        final String stringValue = value instanceof String
                                ? (String) value
                                : ""
                                ;
                        createText(detailsStyle, stringValue, detailRow, dsoColumn.index);
                        break;
                    case DECIMAL:
                        final BigDecimal bdValue = value instanceof BigDecimal
                                ? (BigDecimal) value
                                : BigDecimal.ZERO
                                ;
                        createNumber(cellStyles, bdValue, detailRow, dsoColumn.index);
                        break;
                }
            }
        }

        // Turns gridlines on once all rows are written; this changes the display only.
        sheet.setDisplayGridlines(true);

        return workbook;
    }

}

/*
 * Builds a streaming two-sheet Excel workbook from a WagesExport: the first sheet lists stage wage
 * items, the second lists paid wage items. Each sheet's layout comes from a column enum whose
 * constants give the header text, the zero-based column index, a getter that pulls the value from
 * one item, and a ColumnType. detailXLS writes the bold header row from the constants, then one
 * row per item, turning each extracted value into a text cell or a numeric cell according to the
 * ColumnType. The workbook is returned unwritten, so the caller writes it out.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.internal.payroll.WagesExport;
import de.minerel.erp.service.model.internal.payroll.WagesExportPaidWageItem;
import de.minerel.erp.service.model.internal.payroll.WagesExportStageWageItem;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;
import de.minerel.erp.service.service.service.MessageService;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that reuses the row and cell helpers of AbstractXlsExportService; it keeps no state
 * between calls beyond the injected message service.
 */
@Service
public class PayrollMonthSnapShotXlsExportService extends AbstractXlsExportService {

    private static final Logger log = LogManager.getLogger(PayrollMonthSnapShotXlsExportService.class);

    /**
     * Resolves Translatable cell values into German text while rows are filled.
     */
    private final MessageService messageService;

    @Autowired
    public PayrollMonthSnapShotXlsExportService(final MessageService messageService) {

        this.messageService = messageService;
    }

    /**
     * Chooses how a column's value is cleaned by text() and which branch of the cell-writing
     * switch in detailXLS handles it.
     */
    enum ColumnType {
        /**
         * not decimal but a numeric type
         */
        NON_DECIMAL(INT),
        /**
         * a decimal type
         */
        DECIMAL(DEC),
        /**
         * not numeric text
         */
        TEXT(STR_TECH);

        /**
         * Only characters this matcher accepts survive text(); the rest are dropped, not replaced.
         */
        private final CharMatcher charMatcher;

        ColumnType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

        public CharMatcher getCharMatcher() {
            return this.charMatcher;
        }
    }

    /**
     * Layout of the "Lohntopf" sheet; a constant's index, not its declaration order, decides the
     * column it lands in, so each index must be unique within the enum.
     */
    private enum StageWagesColumn {
        /**
         * Plain concatenation yields a String, which the NON_DECIMAL branch needs, because that
         * branch writes an empty cell for any value that isn't a String.
         */
        STAGE__ID("StageId", 0, (final WagesExportStageWageItem item) -> "" + item.getStageId(), ColumnType.NON_DECIMAL),

        STAGE__QUOTATION_NUMBER("AngebotsNr", 1, (final WagesExportStageWageItem item) -> text(item.getQuotationNumber(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__STAGE_NUMBER("QNr", 2, (final WagesExportStageWageItem item) -> text(item.getStageNumber(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__ALIAS("Alias", 3, (final WagesExportStageWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__PROJECT_REFERENCE_ID("Projektteam", 4, (final WagesExportStageWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__PROJECT_NAME("Projekt Alias", 5, (final WagesExportStageWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        USER__PERSONAL_NUMBER("Personalnummer", 6, (final WagesExportStageWageItem item) -> "" + item.getUserPersonalNumber(), ColumnType.NON_DECIMAL),

        USER__FULL_NAME("Name", 7, (final WagesExportStageWageItem item) -> text(item.getUserFullName(), 50, ColumnType.TEXT), ColumnType.TEXT),

        // WAGES

        WAGE_GENERATED_OVERALL("Lohn Generiert (Gesamt)", 8, WagesExportStageWageItem::getWageGeneratedOverall, ColumnType.DECIMAL),

        /**
         * The getter's raw value is returned; the DECIMAL branch writes it as a number only if it
         * is a BigDecimal and writes zero otherwise.
         */
        WAGE_PAID_OVERALL("Lohn Ausbezahlt (Gesamt)", 9, WagesExportStageWageItem::getWagePaidOverall, ColumnType.DECIMAL),

        WAGE_PAID_THIS_MONTH("Lohn Ausbezahlt (Monat)", 10, WagesExportStageWageItem::getWagePaidThisMonth, ColumnType.DECIMAL),

        USER__CURRENT_LABOR_UNION_CONTRACT("Tarifvertrag", 11, (final WagesExportStageWageItem item) -> text(item.getUserCurrentLaborUnionContractName(), 50, ColumnType.TEXT), ColumnType.TEXT),

        /**
         * The enum constant's name() is written as-is; it isn't passed through the message
         * service.
         */
        STAGE__DEFAULT_INVOICE_TYPE("Stage RE Typ", 12, (final WagesExportStageWageItem item) -> item.getStageDefaultInvoiceType().name(), ColumnType.TEXT),

        STAGE__FLAG_SUBCONTRACTOR("Stage NU KZ", 13, (final WagesExportStageWageItem item) -> "" + item.getStageFlagSubContractor(), ColumnType.TEXT);

        private final String name;

        private final int index;

        /**
         * Receives the whole item and may return a String, a BigDecimal or a Translatable; any
         * other type ends up as an empty text cell or a zero.
         */
        private final Function<WagesExportStageWageItem, Object> fn;

        private final ColumnType columnType;

        /**
         * Maps null to an empty string, strips characters the column type's matcher rejects, then
         * keeps at most maxLength characters; a null input gives "", and a 60-character value
         * whose characters all match keeps its first 50.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final ColumnType columnType) {

            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = columnType.getCharMatcher().retainFrom(originalValue);
            return StringUtils.left(cleanedValue, maxLength);
        }

        @Nonnull
        private static String date(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {

            return null != localDate ? formatter.format(localDate) : "";
        }

        StageWagesColumn(final String name, final int index, final Function<WagesExportStageWageItem, Object> fn, final ColumnType columnType) {

            this.name = name;
            this.index = index;
            this.fn = fn;
            this.columnType = columnType;
        }

        @Nonnull
        private static String number(@Nullable final BigDecimal value) {

            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);
            return NUMBER_FORMAT.format(valueWithScale);
        }

        @Nonnull
        private static String digit(@Nullable final Long value) {

            if (null == value) {
                return "";
            }
            return Long.toString(value);
        }

        public String getName() {

            return this.name;
        }

        public int getIndex() {

            return this.index;
        }

        public Function<WagesExportStageWageItem, Object> getFn() {

            return this.fn;
        }

        public ColumnType getColumnType() {

            return this.columnType;
        }
    }

    /**
     * Layout of the "Lohn ausbezahlt" sheet, built the same way as StageWagesColumn but read from
     * paid wage items with sender and recipient columns.
     */
    private enum PaidWagesColumn {
        STAGE__ID("StageId", 0, (final WagesExportPaidWageItem item) -> item.getStageId() + "", ColumnType.NON_DECIMAL),

        STAGE__QUOTATION_NUMBER("AngebotsNr", 1, (final WagesExportPaidWageItem item) -> text(item.getQuotationNumber(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__STAGE_NUMBER("QNr", 2, (final WagesExportPaidWageItem item) -> text(item.getStageNumber(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__ALIAS("Alias", 3, (final WagesExportPaidWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__PROJECT_REFERENCE_ID("Projektteam", 4, (final WagesExportPaidWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        STAGE__PROJECT_NAME("Projekt Alias", 5, (final WagesExportPaidWageItem item) -> text(item.getStageAlias(), 50, ColumnType.TEXT), ColumnType.TEXT),

        SENDER__PERSONAL_NUMBER("Personalnummer (Sender)", 6, (final WagesExportPaidWageItem item) -> "" + item.getSenderPersonalNumber(), ColumnType.NON_DECIMAL),

        SENDER__FULL_NAME("Name (Sender)", 7, (final WagesExportPaidWageItem item) -> text(item.getSenderFullName(), 50, ColumnType.TEXT), ColumnType.TEXT),

        SENDER__COST_CENTER("KST (Sender)", 8, (final WagesExportPaidWageItem item) -> text(item.getSenderCostCenter(), 50, ColumnType.TEXT), ColumnType.TEXT),

        RECIPIENT__PERSONAL_NUMBER("Personalnummer (Empfänger)", 9, (final WagesExportPaidWageItem item) -> "" + item.getRecipientPersonalNumber(), ColumnType.NON_DECIMAL),

        RECIPIENT__FULL_NAME("Name (Empfänger)", 10, (final WagesExportPaidWageItem item) -> text(item.getRecipientFullName(), 50, ColumnType.TEXT), ColumnType.TEXT),

        RECIPIENT__COST_CENTER("KST (Empfänger)", 11, (final WagesExportPaidWageItem item) -> text(item.getRecipientCostCenter(), 50, ColumnType.TEXT), ColumnType.TEXT),

        // WAGES

        AMOUNT("Lohn", 12, WagesExportPaidWageItem::getAmount, ColumnType.DECIMAL);

        private final String name;

        private final int index;

        private final Function<WagesExportPaidWageItem, Object> fn;

        private final ColumnType columnType;

        /**
         * Same cleaning and cutting as StageWagesColumn.text: null becomes "", rejected characters
         * are removed, and the result is cut to maxLength.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final ColumnType columnType) {

            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = columnType.getCharMatcher().retainFrom(originalValue);
            return StringUtils.left(cleanedValue, maxLength);
        }

        @Nonnull
        private static String date(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {

            return null != localDate ? formatter.format(localDate) : "";
        }

        PaidWagesColumn(final String name, final int index, final Function<WagesExportPaidWageItem, Object> fn, final ColumnType columnType) {

            this.name = name;
            this.index = index;
            this.fn = fn;
            this.columnType = columnType;
        }

        @Nonnull
        private static String number(@Nullable final BigDecimal value) {

            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);
            return NUMBER_FORMAT.format(valueWithScale);
        }

        @Nonnull
        private static String digit(@Nullable final Long value) {

            if (null == value) {
                return "";
            }
            return Long.toString(value);
        }

        public String getName() {

            return this.name;
        }

        public int getIndex() {

            return this.index;
        }

        public Function<WagesExportPaidWageItem, Object> getFn() {

            return this.fn;
        }

        public ColumnType getColumnType() {

            return this.columnType;
        }
    }

    /**
     * Builds both sheets in full before returning; an empty item iterable still gives a sheet
     * holding just its header row.
     */
    @Nonnull
    public SXSSFWorkbook detailXLS(@NonNull final WagesExport wagesExport) {

        // SXSSF streams rows to temporary files, so a large export does not need every row in
        // memory.
        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        // Compresses those temporary files to save disk space, at some CPU cost.
        workbook.setCompressTempFiles(true);

        /**
         * Stage wage items
         */

        final SXSSFSheet sheet1 = workbook.createSheet("Lohntopf");
        // Only the last 100 rows stay in memory; older rows are flushed to disk and can no longer
        // be changed, which is fine here because each row is written once, top to bottom.
        sheet1.setRandomAccessWindowSize(100);

        /**
         * Paid wage items
         */

        final SXSSFSheet sheet2 = workbook.createSheet("Lohn ausbezahlt");
        sheet2.setRandomAccessWindowSize(100);

        // Fonts and cell styles are created once and shared by both sheets; creating them per cell
        // would bloat the workbook's style table.
        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);

        final Font detailsFoont = workbook.createFont();
        detailsFoont.setBold(false);

        // Width is in 1/256 of a character, so 3750 gives every column roughly 14.6 characters
        // (3750 / 256).
        for (final StageWagesColumn stageWagesColumn : StageWagesColumn.values()) {
            sheet1.setColumnWidth(stageWagesColumn.index, 3750);
        }

        for (final PaidWagesColumn paidWagesColumn : PaidWagesColumn.values()) {
            sheet2.setColumnWidth(paidWagesColumn.index, 3750);
        }

        // Header cells get the bold font, detail cells the regular one.
        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);

        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFoont);

        // Each sheet gets its own CellStyles bundle, which createNumber uses to style that sheet's
        // numeric cells.
        final CellStyles cellStylesSheet1 = CellStyles.create(
                headerStyle,
                detailsStyle,
                CellStyles.decimal0CellStyle(sheet1, detailsStyle),
                CellStyles.decimal2CellStyle(sheet1, detailsStyle),
                CellStyles.formulaCellStyle(sheet1, detailsStyle));

        final CellStyles cellStylesSheet2 = CellStyles.create(
                headerStyle,
                detailsStyle,
                CellStyles.decimal0CellStyle(sheet2, detailsStyle),
                CellStyles.decimal2CellStyle(sheet2, detailsStyle),
                CellStyles.formulaCellStyle(sheet2, detailsStyle));

        /**
         * Sheet 1
         */

        {
            // A mutable counter is needed because the forEach lambda below may only capture
            // effectively final locals; the same counter is handed to newRow for the header and
            // for every item row of this sheet.
            final AtomicInteger rowNumSheet1 = new AtomicInteger();
            final Iterable<WagesExportStageWageItem> stageWageItems = wagesExport.getStageWageItems();

            // The header row must be created before the items, so that it is the first row of the
            // sheet.
            final SXSSFRow detailsHeader = AbstractXlsExportService.newRow(sheet1, rowNumSheet1);

            for (final StageWagesColumn stageWagesColumn : StageWagesColumn.values()) {
                createText(headerStyle, stageWagesColumn.name, detailsHeader, stageWagesColumn.index);
            }

            // Items are written in the order the iterable yields them, one row each, with every
            // column filled.
            stageWageItems.forEach(stageWageItem -> {
                final SXSSFRow detailRow = newRow(sheet1, rowNumSheet1);
                for (final StageWagesColumn stageWagesColumn : StageWagesColumn.values()) {
                    final ColumnType columnType = stageWagesColumn.getColumnType();
                    final Object value = stageWagesColumn.getFn().apply(stageWageItem);
                    final Object valueToUse;
                    // A Translatable value is replaced by its German message text before the type
                    // switch, so its cell stays empty unless getDE returns a String.
                    if (value instanceof Translatable) {
                        valueToUse = this.messageService.getDE((Translatable) value);
                    } else {
                        valueToUse = value;
                    }

                    // NON_DECIMAL and TEXT share one branch, so numeric ids are stored as text
                    // cells, not numbers.
                    switch (columnType) {
                    case NON_DECIMAL:
                    case TEXT:
                        final String stringValue = valueToUse instanceof String
                                ? (String) valueToUse
                                : "";
                        createText(detailsStyle, stringValue, detailRow, stageWagesColumn.index);
                        break;
                    // Anything that isn't a BigDecimal, null included, is written as zero; a
                    // missing monthly wage therefore shows as 0 rather than an empty cell.
                    case DECIMAL:
                        final BigDecimal bdValue = valueToUse instanceof BigDecimal
                                ? (BigDecimal) valueToUse
                                : BigDecimal.ZERO;
                        createNumber(cellStylesSheet1, bdValue, detailRow, stageWagesColumn.index);
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        /**
         * Sheet 2
         */

        {
            // Second sheet, filled the same way as the first with its own row counter, so its rows
            // also start at the top.
            final AtomicInteger rowNumSheet2 = new AtomicInteger();
            final Iterable<WagesExportPaidWageItem> paidWageItems = wagesExport.getPaidWageItems();

            final SXSSFRow detailsHeader = AbstractXlsExportService.newRow(sheet2, rowNumSheet2);

            for (final PaidWagesColumn paidWagesColumn : PaidWagesColumn.values()) {
                createText(headerStyle, paidWagesColumn.name, detailsHeader, paidWagesColumn.index);
            }

            // One row per paid wage item, in iteration order, with the AMOUNT column going through
            // the DECIMAL branch.
            paidWageItems.forEach(paidWageItem -> {
                final SXSSFRow detailRow = newRow(sheet2, rowNumSheet2);
                for (final PaidWagesColumn paidWagesColumn : PaidWagesColumn.values()) {
                    final ColumnType columnType = paidWagesColumn.getColumnType();
                    final Object value = paidWagesColumn.getFn().apply(paidWageItem);
                    final Object valueToUse;
                    if (value instanceof Translatable) {
                        valueToUse = this.messageService.getDE((Translatable) value);
                    } else {
                        valueToUse = value;
                    }

                    // Same mapping as on the first sheet: text for NON_DECIMAL and TEXT, number
                    // for DECIMAL.
                    switch (columnType) {
                    case NON_DECIMAL:
                    case TEXT:
                        final String stringValue = valueToUse instanceof String
                                ? (String) valueToUse
                                : "";
                        createText(detailsStyle, stringValue, detailRow, paidWagesColumn.index);
                        break;
                    // Numeric cells here use the second sheet's style bundle, not the first
                    // sheet's.
                    case DECIMAL:
                        final BigDecimal bdValue = valueToUse instanceof BigDecimal
                                ? (BigDecimal) valueToUse
                                : BigDecimal.ZERO;
                        createNumber(cellStylesSheet2, bdValue, detailRow, paidWagesColumn.index);
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        // Gridlines are turned on for both sheets only after all rows are written.
        sheet1.setDisplayGridlines(true);
        sheet2.setDisplayGridlines(true);

        // The caller owns the workbook; SXSSF keeps its temporary files until the workbook is
        // disposed or closed.
        return workbook;
    }
}

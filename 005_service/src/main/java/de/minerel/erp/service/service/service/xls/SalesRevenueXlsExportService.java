/*
 * Builds Excel workbooks for a monthly revenue correction in two layouts: one row per payroll
 * item, with the sender and recipient cost centers in a heading block, or one row per grouped key
 * carrying a summed amount. Both public builders follow the same path. They create a streaming
 * workbook with a single sheet, set column widths and styles, and write a title block and column
 * headings. They then write one data row per input through detailsRow or groupedRow, append one
 * blank data row, and close with a footer of SUM formulas. A single AtomicInteger row counter is
 * passed to every row-creating call, so rows are produced strictly top to bottom. Each data row's
 * revenue is a live formula, incentive wage times factor, so changing a factor in the spreadsheet
 * recalculates that row and the footer totals.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.payroll.SalesRevenueGroup;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean with no instance fields, so one instance can serve concurrent
 * exports; each call builds and returns its own workbook.
 */
@SuppressWarnings({"java:S1192", "java:S131", "java:S1871"})
@Service
public class SalesRevenueXlsExportService extends AbstractXlsExportService {

    @SuppressWarnings({"unused", "java:S1068"})
    private static final Logger log = LogManager.getLogger(SalesRevenueXlsExportService.class);

    // Thin border used for every bordered style here. Heading and footer cells get it on all four
    // sides, data rows only on their outer left and right cells, so the table reads as one framed
    // block.
    private static final BorderStyle DEFAULT_BORDER_STYLE = BorderStyle.THIN;
    // Despite the ROW_IDX suffix, these are zero-based column indices for the detail sheet, left
    // to right: recipient (A), sender (B), incentive wage (C), quotation number (D), factor (E),
    // revenue (F), remarks (G). They drive both setColumnWidth and cell placement, so changing one
    // moves its width, heading, data and formula references together.
    private static final int DETAIL_RECIPIENT_ROW_IDX = 0;
    private static final int DETAIL_SENDER_ROW_IDX = 1;
    private static final int DETAIL_INCENTIVE_WAGE_ROW_IDX = 2;
    private static final int DETAIL_QUOTATION_NUMBER_ROW_IDX = 3;
    private static final int DETAIL_FACTOR_ROW_IDX = 4;
    private static final int DETAIL_REVENUE_ROW_IDX = 5;
    private static final int DETAIL_REMARKS_ROW_IDX = 6;

    // Column indices for the grouped sheet, A to I: sender cost center, sender, recipient cost
    // center, recipient, quotation number, incentive wage (F), factor (G), revenue (H), remarks
    // (I). Unlike the detail layout, the numeric columns here sit to the right of the quotation
    // number.
    private static final int GROUPED_SENDER_CC_ROW_IDX = 0;
    private static final int GROUPED_SENDER_ROW_IDX = 1;
    private static final int GROUPED_RECIPIENT_CC_ROW_IDX = 2;
    private static final int GROUPED_RECIPIENT_ROW_IDX = 3;
    private static final int GROUPED_QUOTATION_NUMBER_ROW_IDX = 4;
    private static final int GROUPED_INCENTIVE_WAGE_ROW_IDX = 5;
    private static final int GROUPED_FACTOR_ROW_IDX = 6;
    private static final int GROUPED_REVENUE_ROW_IDX = 7;
    private static final int GROUPED_REMARKS_ROW_IDX = 8;

    // Written into the factor cell of every grouped row, the trailing blank row included, so each
    // grouped revenue formula starts out as amount times 3.
    public static final BigDecimal DEFAULT_GROUPED_FACTOR = BigDecimal.valueOf(3);

    // Font height is given in twentieths of a point, so 400 gives a 20 pt title.
    public static final short HEADER_HEIGHT = 400;

    public static final short FOOTER_HEIGHT = 1250;

    // Writes the title, the two cost-center lines, the headings, then one data row per item in
    // iteration order, a blank row and the footer. Lombok checks every parameter and throws
    // NullPointerException on null. An empty iterable still yields a complete sheet whose sums
    // cover only the blank row.
    @Nonnull
    public SXSSFWorkbook detailXLS(@NonNull final YearMonth yearMonth,
                                   @NonNull final Iterable<PayrollMonthItem> payrollMonthItems,
                                   @NonNull final String senderCostCenter,
                                   @NonNull final String recipientCostCenter,
                                   @NonNull final String sheetName) {

        final String accountingMonthAsString = accountingMonthAsString(yearMonth);

        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        // SXSSF writes rows that leave the in-memory window to temporary files; compressing them
        // trades CPU time for disk space on large exports.
        workbook.setCompressTempFiles(true);

        final SXSSFSheet sheet = workbook.createSheet(sheetName);

        // optimize for many rows
        sheet.setRandomAccessWindowSize(100);

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);
        topHeaderFont.setFontHeight(HEADER_HEIGHT);

        final Font detailsHeaderFont = workbook.createFont();
        detailsHeaderFont.setBold(true);

        final Font detailsFooterFont = workbook.createFont();
        detailsFooterFont.setBold(true);

        final Font textFont = workbook.createFont();
        textFont.setBold(false);

        // POI column widths are in 1/256 of a character width. So 125 * 50 = 6250 is about 24
        // characters, 75 * 50 about 14, 100 * 50 about 19, and 50 * 50 = 2500 about 10 for the
        // factor column.
        final int offset = 50;

        sheet.setColumnWidth(DETAIL_RECIPIENT_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(DETAIL_SENDER_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(DETAIL_INCENTIVE_WAGE_ROW_IDX, 75 * offset);
        sheet.setColumnWidth(DETAIL_QUOTATION_NUMBER_ROW_IDX, 100 * offset);
        sheet.setColumnWidth(DETAIL_FACTOR_ROW_IDX, 50 * offset);
        sheet.setColumnWidth(DETAIL_REVENUE_ROW_IDX, 100 * offset);
        sheet.setColumnWidth(DETAIL_REMARKS_ROW_IDX, 125 * offset);

        // Merges row 0 across columns A to G so the title cell spans all seven detail columns.
        final CellRangeAddress mergedHeader = new CellRangeAddress(0, 0, DETAIL_RECIPIENT_ROW_IDX, DETAIL_REMARKS_ROW_IDX);
        sheet.addMergedRegion(mergedHeader);

        final CellStyle topHeaderStyle = workbook.createCellStyle();
        topHeaderStyle.setFont(topHeaderFont);

        final CellStyle detailsHeaderStyle = workbook.createCellStyle();
        detailsHeaderStyle.setFont(detailsHeaderFont);
        detailsHeaderStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        final CellStyle detailsFooterStyle = workbook.createCellStyle();
        detailsFooterStyle.setFont(detailsFooterFont);
        detailsFooterStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        final CellStyle textStyle = workbook.createCellStyle();
        textStyle.setFont(textFont);

        final CellStyle detailsLeft = workbook.createCellStyle();
        detailsLeft.setFont(textFont);
        detailsLeft.setBorderLeft(DEFAULT_BORDER_STYLE);

        final CellStyle detailsMiddle = workbook.createCellStyle();
        detailsMiddle.setFont(textFont);

        final CellStyle detailsRight = workbook.createCellStyle();
        detailsRight.setFont(textFont);
        detailsRight.setBorderRight(DEFAULT_BORDER_STYLE);

        final CellStyle footerStyle = workbook.createCellStyle();
        footerStyle.setFont(detailsHeaderFont);
        footerStyle.setAlignment(HorizontalAlignment.CENTER);
        footerStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        // Footer totals get number formats derived from detailsFooterStyle, so the sums keep the
        // bold, fully bordered footer look.
        final CellStyles footerFormulaStyle = CellStyles.create(detailsHeaderStyle, detailsFooterStyle,
                CellStyles.decimal0CellStyle(sheet, detailsFooterStyle),
                CellStyles.decimal2CellStyle(sheet, detailsFooterStyle),
                CellStyles.formulaCellStyle(sheet, detailsFooterStyle)
        );

        // Row cursor shared by every newRow call here and inside detailsRow. The fixed positions
        // of the title block, the first-row arithmetic and the print area all rely on rows being
        // created in exactly this call order.
        final AtomicInteger rowNum = new AtomicInteger(0);

        final SXSSFRow header = newRow(sheet, rowNum);
        createText(topHeaderStyle, String.format("Umsatzkorrektur für Monat: %s", accountingMonthAsString), header, 0);

        // Bare newRow calls leave spacer rows. Together with the title and the two cost-center
        // rows they make a seven-row block, so the column headings land on row index 7 and data
        // starts at 8.
        newRow(sheet, rowNum);

        final SXSSFRow meta2 = newRow(sheet, rowNum);
        createText(textStyle, "von Kostenstelle:", meta2, 0);
        createText(textStyle, StringUtils.trimToEmpty(senderCostCenter), meta2, 1);

        newRow(sheet, rowNum);

        final SXSSFRow meta3 = newRow(sheet, rowNum);
        createText(textStyle, "an Kostenstelle:", meta3, 0);
        createText(textStyle, StringUtils.trimToEmpty(recipientCostCenter), meta3, 1);

        newRow(sheet, rowNum);
        newRow(sheet, rowNum);

        final SXSSFRow detailsHeader = newRow(sheet, rowNum);
        createText(detailsHeaderStyle, "Empfänger", detailsHeader, DETAIL_RECIPIENT_ROW_IDX);
        createText(detailsHeaderStyle, "Sender", detailsHeader, DETAIL_SENDER_ROW_IDX);
        createText(detailsHeaderStyle, "Leistungslohn", detailsHeader, DETAIL_INCENTIVE_WAGE_ROW_IDX);
        createText(detailsHeaderStyle, "Kostenträger", detailsHeader, DETAIL_QUOTATION_NUMBER_ROW_IDX);
        createText(detailsHeaderStyle, "Faktor", detailsHeader, DETAIL_FACTOR_ROW_IDX);
        createText(detailsHeaderStyle, "Umsatz", detailsHeader, DETAIL_REVENUE_ROW_IDX);
        createText(detailsHeaderStyle, "Bemerkungen", detailsHeader, DETAIL_REMARKS_ROW_IDX);

        final ImmutableList.Builder<SXSSFRow> detailRowsBuilder = ImmutableList.builder();

        for (final PayrollMonthItem payrollMonthItem : payrollMonthItems) {
            // Every item must carry a sender and a recipient, because getFullName is called on
            // them directly; a null one throws NullPointerException and aborts the export. Names,
            // quotation number and remarks are trimmed, and null becomes "".
            final User sender = payrollMonthItem.getSender();
            final String senderName = StringUtils.trimToEmpty(sender.getFullName());
            final User recipient = payrollMonthItem.getRecipient();
            final String recipientName = StringUtils.trimToEmpty(recipient.getFullName());
            final String quotationNumber = StringUtils.trimToEmpty(payrollMonthItem.getQuotationNumber());
            final BigDecimal value = payrollMonthItem.getValue();
            final String remarks = StringUtils.trimToEmpty(payrollMonthItem.getRemarks());

            final SXSSFRow detailsRow = detailsRow(sheet, detailsLeft, detailsMiddle, detailsRight, rowNum,
                    senderName,
                    recipientName,
                    value,
                    quotationNumber,
                    remarks
            );

            detailRowsBuilder.add(detailsRow);
        }

        // empty row for the factors
        final SXSSFRow blankDetailsRow = detailsRow(sheet, detailsLeft, detailsMiddle, detailsRight, rowNum,
                "",
                "",
                null,
                "",
                ""
        );
        // The blank row joins the list so it falls inside both SUM ranges, and an amount typed
        // there later counts in the totals. It also guarantees the list is never empty, so
        // get(size - 1) below always finds a row even with no items.
        detailRowsBuilder.add(blankDetailsRow);

        final ImmutableList<SXSSFRow> detailRows = detailRowsBuilder.build();
        final SXSSFRow lastRow = detailRows.get(detailRows.size() - 1);
        // Rows are created one after another, so the first data row index is the last one minus
        // (count - 1). With two items there are three rows at 8, 9 and 10, giving 10 - 2 = 8.
        final int firstRowNum = lastRow.getRowNum() - (detailRows.size() - 1);

        // Bounds are formatted in one-based A1 notation. For rows 8 to 10 this gives "SUM(C9:C11)"
        // for the incentive wage and, in the same way below, "SUM(F9:F11)" for revenue.
        final String firstI1 = new CellAddress(firstRowNum, DETAIL_INCENTIVE_WAGE_ROW_IDX).formatAsString();
        final String lastI1 = new CellAddress(lastRow.getCell(DETAIL_INCENTIVE_WAGE_ROW_IDX)).formatAsString();

        final String sumFormulaI1 = String.format("SUM(%s:%s)", firstI1, lastI1);

        final String firstI4 = new CellAddress(firstRowNum, DETAIL_REVENUE_ROW_IDX).formatAsString();
        final String lastI4 = new CellAddress(lastRow.getCell(DETAIL_REVENUE_ROW_IDX)).formatAsString();

        final String sumFormulaI4 = String.format("SUM(%s:%s)", firstI4, lastI4);

        // The footer row follows directly under the blank row. The "" text cells still carry
        // detailsFooterStyle, so the border runs unbroken across all seven columns.
        final SXSSFRow detailsFooter = newRow(sheet, rowNum);
        createText(detailsFooterStyle, "Summe:", detailsFooter, DETAIL_RECIPIENT_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, DETAIL_SENDER_ROW_IDX);
        numericFormula(footerFormulaStyle, sumFormulaI1, detailsFooter, DETAIL_INCENTIVE_WAGE_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, DETAIL_QUOTATION_NUMBER_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, DETAIL_FACTOR_ROW_IDX);
        numericFormula(footerFormulaStyle, sumFormulaI4, detailsFooter, DETAIL_REVENUE_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, DETAIL_REMARKS_ROW_IDX);

        // The arguments are sheet index, first and last column, first and last row: columns 0 to
        // 7, rows 0 to 7 + size - 1 + 3. With two items, size is 3, so the last printed row index
        // is 12, which includes the footer at 11.
        workbook.setPrintArea(0, 0, 7, 0, 7 + detailRows.size() - 1 + 3);
        sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
        sheet.getPrintSetup().setLandscape(true);
        // setFitToPage is what lets the FitWidth and FitHeight values below take effect, so a long
        // export shrinks onto one landscape A4 page rather than spilling over.
        sheet.setFitToPage(true);
        sheet.getPrintSetup().setFitWidth((short) 1);
        sheet.getPrintSetup().setFitHeight((short) 1); // scale the view to print on "1" pages wide and 1 pages tall
        // Gridlines show on screen but are not printed; on paper only the cell borders appear.
        sheet.setDisplayGridlines(true);
        sheet.setPrintGridlines(false);

        return workbook;
    }

    // Writes one row per map entry in the map's own iteration order, so row order depends on the
    // Map implementation the caller passes. Each entry's value becomes the incentive wage and each
    // factor starts at DEFAULT_GROUPED_FACTOR. There is no cost-center block: the title, two
    // spacer rows, headings at index 3 and data from index 4. Lombok rejects null parameters with
    // NullPointerException.
    @Nonnull
    public SXSSFWorkbook groupedXLS(@NonNull final YearMonth yearMonth,
                                    @NonNull final Map<SalesRevenueGroup, BigDecimal> groupedPayrollMonthItems,
                                    @NonNull final String sheetName) {

        final String accountingMonthAsString = accountingMonthAsString(yearMonth);

        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        workbook.setCompressTempFiles(true);

        final SXSSFSheet sheet = workbook.createSheet(sheetName);

        // optimize for many rows
        sheet.setRandomAccessWindowSize(100);

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);
        topHeaderFont.setFontHeight(HEADER_HEIGHT);

        final Font detailsHeaderFont = workbook.createFont();
        detailsHeaderFont.setBold(true);

        final Font detailsFooterFont = workbook.createFont();
        detailsFooterFont.setBold(true);

        final Font textFont = workbook.createFont();
        textFont.setBold(false);

        final int offset = 50;

        sheet.setColumnWidth(GROUPED_SENDER_CC_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(GROUPED_SENDER_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(GROUPED_RECIPIENT_CC_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(GROUPED_RECIPIENT_ROW_IDX, 125 * offset);
        sheet.setColumnWidth(GROUPED_QUOTATION_NUMBER_ROW_IDX, 100 * offset);
        sheet.setColumnWidth(GROUPED_INCENTIVE_WAGE_ROW_IDX, 75 * offset);
        sheet.setColumnWidth(GROUPED_FACTOR_ROW_IDX, 50 * offset);
        sheet.setColumnWidth(GROUPED_REVENUE_ROW_IDX, 100 * offset);
        sheet.setColumnWidth(GROUPED_REMARKS_ROW_IDX, 125 * offset);

        // The title merge spans columns A to G (0 to 6), seven of the nine grouped columns.
        final CellRangeAddress mergedHeader = new CellRangeAddress(0, 0, 0, 6);
        sheet.addMergedRegion(mergedHeader);

        final CellStyle topHeaderStyle = workbook.createCellStyle();
        topHeaderStyle.setFont(topHeaderFont);

        final CellStyle detailsHeaderStyle = workbook.createCellStyle();
        detailsHeaderStyle.setFont(detailsHeaderFont);
        detailsHeaderStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        detailsHeaderStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        final CellStyle detailsFooterStyle = workbook.createCellStyle();
        detailsFooterStyle.setFont(detailsFooterFont);
        detailsFooterStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        detailsFooterStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        final CellStyle textStyle = workbook.createCellStyle();
        textStyle.setFont(textFont);

        final CellStyle detailsLeft = workbook.createCellStyle();
        detailsLeft.setFont(textFont);
        detailsLeft.setBorderLeft(DEFAULT_BORDER_STYLE);

        final CellStyle detailsMiddle = workbook.createCellStyle();
        detailsMiddle.setFont(textFont);

        final CellStyle detailsRight = workbook.createCellStyle();
        detailsRight.setFont(textFont);
        detailsRight.setBorderRight(DEFAULT_BORDER_STYLE);

        final CellStyle footerStyle = workbook.createCellStyle();
        footerStyle.setFont(detailsHeaderFont);
        footerStyle.setAlignment(HorizontalAlignment.CENTER);
        footerStyle.setBorderBottom(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderLeft(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderRight(DEFAULT_BORDER_STYLE);
        footerStyle.setBorderTop(DEFAULT_BORDER_STYLE);

        final CellStyles footerFormulaStyle = CellStyles.create(detailsHeaderStyle,
                detailsFooterStyle,
                CellStyles.decimal0CellStyle(sheet, detailsFooterStyle),
                CellStyles.decimal2CellStyle(sheet, detailsFooterStyle),
                CellStyles.formulaCellStyle(sheet, detailsFooterStyle));

        final AtomicInteger rowNum = new AtomicInteger(0);

        final SXSSFRow header = newRow(sheet, rowNum);
        createText(topHeaderStyle, String.format("Umsatzkorrektur für Monat: %s", accountingMonthAsString), header, 0);

        // Only two spacer rows here, so the headings sit at row index 3 and data starts at index
        // 4, four rows higher than in detailXLS.
        newRow(sheet, rowNum);
        newRow(sheet, rowNum);

        final SXSSFRow detailsHeader = newRow(sheet, rowNum);
        createText(detailsHeaderStyle, "Sender (KST)", detailsHeader, GROUPED_SENDER_CC_ROW_IDX);
        createText(detailsHeaderStyle, "Sender (Name)", detailsHeader, GROUPED_SENDER_ROW_IDX);
        createText(detailsHeaderStyle, "Empfänger (KST)", detailsHeader, GROUPED_RECIPIENT_CC_ROW_IDX);
        createText(detailsHeaderStyle, "Empfänger (Name)", detailsHeader, GROUPED_RECIPIENT_ROW_IDX);
        createText(detailsHeaderStyle, "Kostenträger", detailsHeader, GROUPED_QUOTATION_NUMBER_ROW_IDX);
        createText(detailsHeaderStyle, "Leistungslohn", detailsHeader, GROUPED_INCENTIVE_WAGE_ROW_IDX);
        createText(detailsHeaderStyle, "Faktor", detailsHeader, GROUPED_FACTOR_ROW_IDX);
        createText(detailsHeaderStyle, "Umsatz", detailsHeader, GROUPED_REVENUE_ROW_IDX);
        createText(detailsHeaderStyle, "Bemerkungen", detailsHeader, GROUPED_REMARKS_ROW_IDX);

        final ImmutableList.Builder<SXSSFRow> detailRowsBuilder = ImmutableList.builder();

        // rows starting here
        for (Map.Entry<SalesRevenueGroup, BigDecimal> entry : groupedPayrollMonthItems.entrySet()) {
            // The key must not be null, since its getters are called directly. Its individual
            // fields may be null: trimToEmpty turns them into "", so a group without a cost center
            // shows an empty cell.
            final SalesRevenueGroup salesRevenueGroup = entry.getKey();

            final BigDecimal value = entry.getValue();

            final String senderCC = StringUtils.trimToEmpty(salesRevenueGroup.getSenderCC());
            final String senderName = StringUtils.trimToEmpty(salesRevenueGroup.getSenderName());
            final String recipientCC = StringUtils.trimToEmpty(salesRevenueGroup.getRecipientCC());
            final String recipientName = StringUtils.trimToEmpty(salesRevenueGroup.getRecipientName());
            final String quotationNumber = StringUtils.trimToEmpty(salesRevenueGroup.getQuotationNumber());

            final SXSSFRow detailsRow = groupedRow(sheet, detailsLeft, detailsMiddle, detailsRight, rowNum,
                    senderCC,
                    senderName,
                    recipientCC,
                    recipientName,
                    value,
                    quotationNumber
            );

            detailRowsBuilder.add(detailsRow);
        }

        // empty row for the factors
        final SXSSFRow blankDetailsRow = groupedRow(sheet, detailsLeft, detailsMiddle, detailsRight, rowNum,
                "",
                "",
                "",
                "",
                null,
                ""
        );

        // Like the detail sheet's blank row, it sits inside the SUM ranges. Because it already
        // carries factor 3, an amount entered in its incentive wage cell is multiplied out
        // immediately.
        detailRowsBuilder.add(blankDetailsRow);

        // rows ending here

        final ImmutableList<SXSSFRow> detailRows = detailRowsBuilder.build();
        final SXSSFRow lastRow = detailRows.get(detailRows.size() - 1);
        // Same derivation as in detailXLS. With two groups the rows are 4 to 6, so first = 6 - 2 =
        // 4, and the footer formulas become "SUM(F5:F7)" and "SUM(H5:H7)".
        final int firstRowNum = lastRow.getRowNum() - (detailRows.size() - 1);

        // sum incentive wage (left hand)
        final String firstI1 = new CellAddress(firstRowNum, GROUPED_INCENTIVE_WAGE_ROW_IDX).formatAsString();
        final String lastI1 = new CellAddress(lastRow.getCell(GROUPED_INCENTIVE_WAGE_ROW_IDX)).formatAsString();

        final String sumFormulaI1 = String.format("SUM(%s:%s)", firstI1, lastI1);

        // sum revenue (right hand)
        final String firstI4 = new CellAddress(firstRowNum, GROUPED_REVENUE_ROW_IDX).formatAsString();
        final String lastI4 = new CellAddress(lastRow.getCell(GROUPED_REVENUE_ROW_IDX)).formatAsString();

        final String sumFormulaI4 = String.format("SUM(%s:%s)", firstI4, lastI4);

        final SXSSFRow detailsFooter = newRow(sheet, rowNum);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_SENDER_CC_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_SENDER_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_RECIPIENT_CC_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_RECIPIENT_ROW_IDX);
        numericFormula(footerFormulaStyle, sumFormulaI1, detailsFooter, GROUPED_INCENTIVE_WAGE_ROW_IDX);
        // "Summe:" goes into the quotation-number column, immediately left of the incentive wage
        // total; the wide name and cost-center columns before it stay blank.
        createText(detailsFooterStyle, "Summe:", detailsFooter, GROUPED_QUOTATION_NUMBER_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_FACTOR_ROW_IDX);
        numericFormula(footerFormulaStyle, sumFormulaI4, detailsFooter, GROUPED_REVENUE_ROW_IDX);
        createText(detailsFooterStyle, "", detailsFooter, GROUPED_REMARKS_ROW_IDX);

        // Same argument order as in detailXLS, with six rows added to the end row. With two
        // groups, size is 3, so the last printed row index is 7 + 3 - 1 + 3 + 6 = 18, while the
        // footer sits at index 7. Columns 0 to 7 end at revenue column H.
        workbook.setPrintArea(0, 0, 7, 0, 7 + detailRows.size() - 1 + 3 + 6);
        sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
        sheet.getPrintSetup().setLandscape(true);
        sheet.setFitToPage(true);
        sheet.getPrintSetup().setFitWidth((short) 1);
        sheet.getPrintSetup().setFitHeight((short) 1); // scale the view to print on "1" pages wide and 1 pages tall
        sheet.setDisplayGridlines(true);
        sheet.setPrintGridlines(false);

        return workbook;
    }

    // Creates one detail row at the cursor's next position and returns it for the caller's SUM
    // bounds. The parameters list sender before recipient, but the recipient goes into column A
    // and the sender into B. Only the outer cells get the left and right border styles. The factor
    // cell starts empty; a blank cell counts as zero in spreadsheet arithmetic, so the row's
    // revenue shows 0 until a factor is typed in.
    @Nonnull
    private SXSSFRow detailsRow(final SXSSFSheet sheet,
                                final CellStyle styleLeft,
                                final CellStyle styleMiddle,
                                final CellStyle styleRight,
                                final AtomicInteger rowNum,
                                final String sender,
                                final String recipient,
                                final BigDecimal value,
                                final String quotationNumber,
                                final String remarks) {

        // Number and formula styles are derived from styleMiddle so numeric cells match the plain
        // text cells around them. A new set is requested for every row.
        final CellStyles middleStyle = CellStyles.create(styleMiddle,
                styleMiddle,
                CellStyles.decimal0CellStyle(sheet, styleMiddle),
                CellStyles.decimal2CellStyle(sheet, styleMiddle),
                CellStyles.formulaCellStyle(sheet, styleMiddle)
        );

        final SXSSFRow blankDetailsRow = newRow(sheet, rowNum);
        createText(styleLeft, recipient, blankDetailsRow, DETAIL_RECIPIENT_ROW_IDX);
        createText(styleMiddle, sender, blankDetailsRow, DETAIL_SENDER_ROW_IDX);
        // this is a simple (non-formula) BigDecimal input
        final SXSSFCell valueCell = createNumber(middleStyle, value, blankDetailsRow, DETAIL_INCENTIVE_WAGE_ROW_IDX);
        createText(styleMiddle, quotationNumber, blankDetailsRow, DETAIL_QUOTATION_NUMBER_ROW_IDX);
        // this is the editable factor
        final SXSSFCell factorCell = createNumber(middleStyle, (Integer) null, blankDetailsRow, DETAIL_FACTOR_ROW_IDX);

        // will calculate at the very end...
        final String f1 = new CellAddress(valueCell).formatAsString();
        // The formula is built from the real addresses of this row's cells, not from fixed row
        // numbers, so it always multiplies within its own row. At row index 8 it reads "C9*E9".
        final String f2 = new CellAddress(factorCell).formatAsString();
        numericFormula(middleStyle, String.format("%s*%s", f1, f2), blankDetailsRow, DETAIL_REVENUE_ROW_IDX);
        createText(styleRight, remarks, blankDetailsRow, DETAIL_REMARKS_ROW_IDX);

        return blankDetailsRow;
    }

    // Builds one grouped row in the same way as detailsRow, across nine columns. It has no remarks
    // parameter and always writes "" into column I, which still gets styleRight so the right table
    // border is drawn. The factor cell is preset, so at row index 4 the formula "F5*G5" turns an
    // amount of 120.50 into 361.50.
    @Nonnull
    private SXSSFRow groupedRow(final SXSSFSheet sheet,
                                final CellStyle styleLeft,
                                final CellStyle styleMiddle,
                                final CellStyle styleRight,
                                final AtomicInteger rowNum,
                                final String senderCC,
                                final String sender,
                                final String recipientCC,
                                final String recipient,
                                final BigDecimal value,
                                final String quotationNumber) {

        final CellStyles middleStyle = CellStyles.create(styleMiddle,
                styleMiddle,
                CellStyles.decimal0CellStyle(sheet, styleMiddle),
                CellStyles.decimal2CellStyle(sheet, styleMiddle),
                CellStyles.formulaCellStyle(sheet, styleMiddle)
        );

        final SXSSFRow blankDetailsRow = newRow(sheet, rowNum);
        createText(styleLeft, senderCC, blankDetailsRow, GROUPED_SENDER_CC_ROW_IDX);
        createText(styleMiddle, sender, blankDetailsRow, GROUPED_SENDER_ROW_IDX);
        createText(styleMiddle, recipientCC, blankDetailsRow, GROUPED_RECIPIENT_CC_ROW_IDX);
        createText(styleMiddle, recipient, blankDetailsRow, GROUPED_RECIPIENT_ROW_IDX);
        // this is a simple (non-formula) BigDecimal input
        final SXSSFCell valueCell = createNumber(middleStyle, value, blankDetailsRow, GROUPED_INCENTIVE_WAGE_ROW_IDX);
        createText(styleMiddle, quotationNumber, blankDetailsRow, GROUPED_QUOTATION_NUMBER_ROW_IDX);
        // this is the editable factor preset to 3
        final SXSSFCell factorCell = createNumber(middleStyle, DEFAULT_GROUPED_FACTOR, blankDetailsRow, GROUPED_FACTOR_ROW_IDX);

        // will calculate at the very end...
        final String f1 = new CellAddress(valueCell).formatAsString();
        // References come from the created cells themselves, so the product stays within this row
        // however many rows precede it.
        final String f2 = new CellAddress(factorCell).formatAsString();
        numericFormula(middleStyle, String.format("%s*%s", f1, f2), blankDetailsRow, GROUPED_REVENUE_ROW_IDX);

        final String remarks = "";
        createText(styleRight, remarks, blankDetailsRow, GROUPED_REMARKS_ROW_IDX);

        return blankDetailsRow;
    }

}

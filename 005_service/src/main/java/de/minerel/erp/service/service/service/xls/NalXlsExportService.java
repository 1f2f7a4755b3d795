/*
 * Builds streamed Excel workbooks that list measurement records, either one row per ungrouped
 * record or one row per grouped record. Each of the two column enums ties a header text, a
 * zero-based cell index, an extractor function and a DSOType. Each public method walks its enum's
 * values once to write the header row, then once per input record to fill a detail row. The
 * column's DSOType decides whether the extracted value is written as text or as a number, and a
 * value of the wrong type becomes an empty string or zero. Fonts and cell styles are created once
 * per workbook, and a row counter is shared with the inherited newRow helper.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementGrouped;
import de.minerel.erp.service.model.internal.dashboard.NotAccountedMeasurementUngrouped;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;

import java.math.BigDecimal;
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
public class NalXlsExportService extends AbstractXlsExportService {
    private static final Logger log = LogManager.getLogger(NalXlsExportService.class);

    /**
     * Selects the character filter that text cleaning applies, and each constant carries one
     * matcher from the base class. Only TEXT is passed to text() in this file, and the export
     * switch treats NON_DECIMAL like TEXT.
     */
    enum DSOType {
        NON_DECIMAL(AbstractXlsExportService.INT),
        DECIMAL(AbstractXlsExportService.DEC),
        TEXT(AbstractXlsExportService.STR_TECH)
        ;

        private final CharMatcher charMatcher;

        DSOType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Column layout for ungrouped records: 28 columns at indexes 0 to 27, with every text value
     * capped at 50 characters after cleaning.
     */
    private enum NALColumnUngrouped {
        PROJECT_NAME("Projektteam (Alias)", 0, item -> text(item.getProjectName(), 50, DSOType.TEXT), DSOType.TEXT),
        /**
         * Leading zeros are stripped after cleaning, so "000123" becomes "123" and an all-zero id
         * such as "000" becomes an empty cell. The regex is anchored at the start, so inner zeros
         * as in "10203" stay.
         */
        PROJECT_NUMBER("Projektteam", 1, item -> StringUtils.replaceFirst(text(item.getProjectReferenceId(), 50, DSOType.TEXT), "^0+", ""), DSOType.TEXT),
        COST_CENTER("KST", 2, item -> text(item.getCostCenter(), 50, DSOType.TEXT), DSOType.TEXT),
        STAGE_NUMBER("Q-Nummer", 3, item -> text(item.getStageNumber(), 50, DSOType.TEXT), DSOType.TEXT),
        MEASUREMENT_NUMBER("Aufmaß Nr.", 4, item -> text(item.getMeasurementNumber(), 50, DSOType.TEXT), DSOType.TEXT),

        RELEASE_ORDER("Abrufbezeichnung", 5, item -> text(item.getReleaseOrderName(), 50, DSOType.TEXT), DSOType.TEXT),

        /**
         * Decimal columns return the getter value unchanged. The export loop writes it as a number
         * and substitutes zero when it is not a BigDecimal, for example when it is null.
         */
        OVERALL_WAGE("Gesamtlohn", 6, NotAccountedMeasurementUngrouped::getWageOverall, DSOType.DECIMAL),
        COMPANY_WAGE("FirmenLohn", 7, NotAccountedMeasurementUngrouped::getCompanyWageOverall, DSOType.DECIMAL),

        MATERIAL_PURCHASE_PRICE_OVERALL("Material EK", 8, NotAccountedMeasurementUngrouped::getMaterialPurchasePriceOverall, DSOType.DECIMAL),
        EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL("Fremdleistung EK", 9, NotAccountedMeasurementUngrouped::getExternalServicePurchasePriceOverall, DSOType.DECIMAL),
        NAL_PURCHASE_PRICE_OVERALL("Firmenlohn + Mat EK + Fremd EK", 10, NotAccountedMeasurementUngrouped::getNalPurchasePriceOverall, DSOType.DECIMAL),

        MATERIAL_SELLING_PRICE_OVERALL("Material VK", 11, NotAccountedMeasurementUngrouped::getMaterialSellingPriceOverall, DSOType.DECIMAL),
        EXTERNAL_SERVICE_SELLING_PRICE_OVERALL("Fremdleistung VK", 12, NotAccountedMeasurementUngrouped::getExternalServiceSellingPriceOverall, DSOType.DECIMAL),
        NAL_SELLING_PRICE_OVERALL("Firmenlohn + Mat VK + Fremd VK", 13, NotAccountedMeasurementUngrouped::getNalSellingPriceOverall, DSOType.DECIMAL),

        VALUE_OVERALL("Gesamtwert", 14, NotAccountedMeasurementUngrouped::getValueOverall, DSOType.DECIMAL),

        /**
         * format yields an empty string for a missing date, so an absent start date gives an empty
         * cell instead of an error.
         */
        PROJECT_EXECUTION_START("Ausführung von", 15, item -> format(item.getProjectExecutionStartDate(), AbstractXlsExportService.GERMAN_FULL_DATE), DSOType.TEXT),
        PROJECT_EXECUTION_END("Ausführung bis", 16, item -> format(item.getProjectExecutionEndDate(), AbstractXlsExportService.GERMAN_FULL_DATE), DSOType.TEXT),

        MEASUREMENT_STATE("Aufmaß Status", 17, item -> text(item.getMeasurementStateDE(), 50, DSOType.TEXT), DSOType.TEXT),

        ACCOUNTING_MONTH("Abrechnungszeitraum (Lohn)", 18, item -> format(item.getAccountingMonth(), AbstractXlsExportService.GERMAN_MM_YYYY), DSOType.TEXT),
        ACCOUNTING_MONTH_PLANNED("Abrechnungsplanung", 19, item -> format(item.getAccountingMonthPlanned(), AbstractXlsExportService.GERMAN_MM_YYYY), DSOType.TEXT),
        MEASUREMENT_LAST_STATE_CHANGE("Letzter Statuswechsel", 20, item -> format(item.getMeasurementStateOn().toLocalDate(), AbstractXlsExportService.GERMAN_FULL_DATE), DSOType.TEXT),
        MEASUREMENT_CREATED_ON("Erstellt", 21, item -> format(item.getCreatedOn().toLocalDate(), AbstractXlsExportService.GERMAN_FULL_DATE), DSOType.TEXT),
        MEASUREMENT_LAST_CHANGE("Geändert", 22, item -> format(item.getUpdatedOn().toLocalDate(), AbstractXlsExportService.GERMAN_FULL_DATE), DSOType.TEXT),

        CONSTRUCTION_SITE("Bauvorhaben", 23, item -> text(item.getConstructionSite(), 50, DSOType.TEXT), DSOType.TEXT),
        STAGE_ALIAS("Q-Nummer (Alias)", 24, item -> text(item.getStageAlias(), 50, DSOType.TEXT), DSOType.TEXT),
        STAGE_CUSTOMER_NAME("Kunde", 25, item -> text(item.getCustomerName(), 50, DSOType.TEXT), DSOType.TEXT),

        REMARKS("Bemerkungen", 26, item -> text(item.getRemarks(), 50, DSOType.TEXT), DSOType.TEXT),
        REMARKS_INTERNAL("Bemerkungen Intern", 27, item -> text(item.getRemarksInternal(), 50, DSOType.TEXT), DSOType.TEXT),
        ;

        private final String name;
        /**
         * The index is the cell column in both the header and detail rows. In both enums it equals
         * the constant's position, so inserting a column in the middle means renumbering the
         * following ones, or two columns will write the same cell.
         */
        private final int index;
        /**
         * Turns one record into its cell value: a cleaned String for text columns, or the raw
         * getter result for decimal columns.
         */
        private final Function<NotAccountedMeasurementUngrouped, Object> fn;
        private final DSOType dsoType;

        /**
         * Replaces null with "", keeps only the characters the DSOType's matcher accepts, then
         * cuts the result to maxLength. A 60-character value whose characters are all accepted
         * comes back as its first 50 characters. Rejected characters are dropped, not replaced, so
         * the remaining ones close up.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final DSOType text) {

            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);
            return StringUtils.left(cleanedValue, maxLength);
        }

        /**
         * Returns "" for null so that a date column always produces a String and the text branch
         * of the export writes it as an empty cell.
         */
        @Nonnull
        private static String format(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {
            return null != localDate ? formatter.format(localDate) : "";
        }

        NALColumnUngrouped(final String name, final int index, final Function<NotAccountedMeasurementUngrouped, Object> fn, final DSOType dsoType) {
            this.name = name;
            this.index = index;
            this.fn = fn;
            this.dsoType = dsoType;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public Function<NotAccountedMeasurementUngrouped, Object> getFn() {
            return fn;
        }

        public DSOType getDsoType() {
            return dsoType;
        }
    }


    /**
     * Column layout for grouped records: 13 columns at indexes 0 to 12. It has no date columns, so
     * it needs no format helper.
     */
    private enum NALColumnGrouped {
        QUOTATION_NUMBER("Angebotsnr.", 0, item -> text(item.getQuotationNumber(), 50, DSOType.TEXT), DSOType.TEXT),
        STAGE_NUMBER("Q-Nummer", 1, item -> text(item.getStageNumber(), 50, DSOType.TEXT), DSOType.TEXT),
        STAGE_ALIAS("Q-Nummer (Alias)", 2, item -> text(item.getStageAlias(), 50, DSOType.TEXT), DSOType.TEXT),

        OVERALL_WAGE("Gesamtlohn", 3, NotAccountedMeasurementGrouped::getWageOverall, DSOType.DECIMAL),
        COMPANY_WAGE("Firmenlohn", 4, NotAccountedMeasurementGrouped::getCompanyWageOverall, DSOType.DECIMAL),

        MATERIAL_PURCHASE_PRICE_OVERALL("Material EK", 5, NotAccountedMeasurementGrouped::getMaterialPurchasePriceOverall, DSOType.DECIMAL),
        MATERIAL_SELLING_PRICE_OVERALL("Material VK", 6, NotAccountedMeasurementGrouped::getMaterialSellingPriceOverall, DSOType.DECIMAL),

        NAL_PURCHASE_PRICE_OVERALL("Firmenlohn + Mat EK + Fremd EK", 7, NotAccountedMeasurementGrouped::getNalPurchasePriceOverall, DSOType.DECIMAL),
        NAL_SELLING_PRICE_OVERALL("Firmenlohn + Mat VK + Fremd VK", 8, NotAccountedMeasurementGrouped::getNalSellingPriceOverall, DSOType.DECIMAL),

        EXTERNAL_SERVICE_PURCHASE_PRICE_OVERALL("Fremdleistung EK", 9, NotAccountedMeasurementGrouped::getExternalServicePurchasePriceOverall, DSOType.DECIMAL),
        EXTERNAL_SERVICE_SELLING_PRICE_OVERALL("Fremdleistung VK", 10, NotAccountedMeasurementGrouped::getExternalServiceSellingPriceOverall, DSOType.DECIMAL),

        PROJECT_NUMBER("Projektteam", 11, item -> StringUtils.replaceFirst(text(item.getProjectReferenceId(), 50, DSOType.TEXT), "^0+", ""), DSOType.TEXT),
        PROJECT_NAME("Projektteam (Alias)", 12, item -> text(item.getProjectName(), 50, DSOType.TEXT), DSOType.TEXT),
        ;

        private final String name;
        private final int index;
        private final Function<NotAccountedMeasurementGrouped, Object> fn;
        private final DSOType dsoType;

        /**
         * Same cleaning as the ungrouped enum's text: null becomes "", the matcher filters the
         * characters, and the result is cut to maxLength.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final DSOType text) {
            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);
            return StringUtils.left(cleanedValue, maxLength);
        }

        NALColumnGrouped(final String name, final int index, final Function<NotAccountedMeasurementGrouped, Object> fn, final DSOType dsoType) {
            this.name = name;
            this.index = index;
            this.fn = fn;
            this.dsoType = dsoType;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public Function<NotAccountedMeasurementGrouped, Object> getFn() {
            return fn;
        }

        public DSOType getDsoType() {
            return dsoType;
        }
    }

    /**
     * Builds the workbook for ungrouped records: a title row, a header row with one cell per
     * NALColumnUngrouped, then one detail row per record in iteration order. An empty iterable
     * yields just the two header rows. The caller owns the result and must write it out; SXSSF
     * keeps flushed rows in temporary files until the workbook is disposed.
     */
    @Nonnull
    public SXSSFWorkbook ungroupedXLS(@NonNull final Iterable<NotAccountedMeasurementUngrouped> notAccountedMeasurements,
                                      @NonNull final String sheetName) {
        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        // Gzips the temporary files that SXSSF uses for flushed rows, trading CPU time for disk
        // space.
        workbook.setCompressTempFiles(true);
        final SXSSFSheet sheet = workbook.createSheet(sheetName);

        // Only the last 100 rows stay in memory, and older rows are flushed and can no longer be
        // changed. Rows must therefore be written strictly top to bottom, which the single pass
        // below does.
        sheet.setRandomAccessWindowSize(100);

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);

        final Font detailsFont = workbook.createFont();
        detailsFont.setBold(false);

        // 15 * 250 is 3750 in POI's 1/256-character units, which is roughly 14.6 characters per
        // column.
        for (final NALColumnUngrouped nalColumn : NALColumnUngrouped.values()) {
            sheet.setColumnWidth(nalColumn.index, 15 * 250);
        }

        //
        // header style
        //
        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);

        //
        // details
        //
        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFont);

        // Styles are created once per workbook and reused for every cell, because a workbook holds
        // only a limited number of cell styles. The decimal and formula variants are given
        // detailsStyle, so they start from the detail style.
        final CellStyles cellStyles = CellStyles.create(headerStyle,
                                                        detailsStyle,
                                                        CellStyles.decimal0CellStyle(sheet, detailsStyle),
                                                        CellStyles.decimal2CellStyle(sheet, detailsStyle),
                                                        CellStyles.formulaCellStyle(sheet, detailsStyle));

        // Row counter starting at 0 and passed to every newRow call, so the title, header and
        // detail rows follow one another in that order. It is local, so each call builds its own
        // rows independently of other calls on this service.
        final AtomicInteger rowNum = new AtomicInteger();

        //
        // headers
        //

        final SXSSFRow header1 = newRow(sheet, rowNum);
        // The title goes into the first cell only, and the other cells of this row stay empty.
        createText(headerStyle, "Auswertung unfertige Leistung (Kostenstellen)", header1, 0);

        final SXSSFRow header2 = newRow(sheet, rowNum);
        // The header text of each column is placed at that column's index, which keeps it aligned
        // with the detail cells written under the same index.
        for (final NALColumnUngrouped nalColumn : NALColumnUngrouped.values()) {
            createText(headerStyle, nalColumn.name, header2, nalColumn.index);
        }

        for (final NotAccountedMeasurementUngrouped notAccountedMeasurement : notAccountedMeasurements) {

            final SXSSFRow detailRow = newRow(sheet, rowNum);

            // Cells are filled in enum declaration order, but the target column comes from index,
            // not from the position in this loop.
            for (final NALColumnUngrouped column : NALColumnUngrouped.values()) {
                final DSOType dsoType = column.getDsoType();

                final Object value = column.getFn().apply(notAccountedMeasurement);
                // There is no default branch because every DSOType constant is handled.
                // NON_DECIMAL falls through to the text case, though no column here declares it.
                switch (dsoType) {

                    case NON_DECIMAL:
                    case TEXT:
                        // A text column whose extractor returns something other than a String gets
                        // an empty cell. The text extractors here return the non-null result of
                        // text or format.
                        final String stringValue = value instanceof String ? (String) value : "";
                        createText(detailsStyle, stringValue, detailRow, column.index);
                        break;

                    case DECIMAL:
                        // Missing amounts become 0, so a null wage is shown as 0 instead of
                        // leaving an empty cell.
                        final BigDecimal bdValue = value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
                        createNumber(cellStyles, bdValue, detailRow, column.index);
                        break;
                }
            }
        }

        // Gridlines affect only how the sheet is displayed, not the cell data.
        sheet.setDisplayGridlines(true);

        //
        // done
        //
        return workbook;
    }

    /**
     * Same layout and flow as ungroupedXLS, but with the 13 columns of NALColumnGrouped and
     * NotAccountedMeasurementGrouped records. The title row text is the same.
     */
    @Nonnull
    public SXSSFWorkbook groupedXLS(@NonNull final Iterable<NotAccountedMeasurementGrouped> notAccountedMeasurements,
                                    @NonNull final String sheetName) {
        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        workbook.setCompressTempFiles(true);
        final SXSSFSheet sheet = workbook.createSheet(sheetName);
        // The same 100-row window applies, so the detail rows below are likewise written once, top
        // to bottom.
        sheet.setRandomAccessWindowSize(100);

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);

        final Font detailsFont = workbook.createFont();
        detailsFont.setBold(false);

        for (final NALColumnUngrouped ungroupedColumn : NALColumnUngrouped.values()) {
            sheet.setColumnWidth(ungroupedColumn.index, 15 * 250);
        }

        //
        // header style
        //
        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);

        //
        // details
        //
        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFont);

        final CellStyles cellStyles = CellStyles.create(headerStyle,
                                                        detailsStyle,
                                                        CellStyles.decimal0CellStyle(sheet, detailsStyle),
                                                        CellStyles.decimal2CellStyle(sheet, detailsStyle),
                                                        CellStyles.formulaCellStyle(sheet, detailsStyle));

        // Fresh counter for this workbook, starting at 0, so the title lands before the header and
        // the detail rows.
        final AtomicInteger rowNum = new AtomicInteger();

        //
        // headers
        //

        final SXSSFRow header1 = newRow(sheet, rowNum);
        createText(headerStyle, "Auswertung unfertige Leistung (Kostenstellen)", header1, 0);

        final SXSSFRow header2 = newRow(sheet, rowNum);
        // Header cells come from NALColumnGrouped, so the header row has 13 cells at indexes 0 to
        // 12.
        for (final NALColumnGrouped nalColumn : NALColumnGrouped.values()) {
            createText(headerStyle, nalColumn.name, header2, nalColumn.index);
        }

        // One detail row per grouped record, in iteration order. An empty iterable leaves only the
        // title and header rows.
        for (final NotAccountedMeasurementGrouped notAccountedMeasurement : notAccountedMeasurements) {
            final SXSSFRow detailRow = newRow(sheet, rowNum);

            // As in the ungrouped loop, the DSOType of each column picks the branch and index
            // picks the cell.
            for (final NALColumnGrouped nalColumn : NALColumnGrouped.values()) {
                final DSOType dsoType = nalColumn.getDsoType();

                final Object value = nalColumn.getFn().apply(notAccountedMeasurement);
                switch (dsoType) {

                    case NON_DECIMAL:
                    case TEXT:
                        final String stringValue = value instanceof String ? (String) value : "";
                        createText(detailsStyle, stringValue, detailRow, nalColumn.index);
                        break;

                    case DECIMAL:
                        // As in the ungrouped export, any value that is not a BigDecimal,
                        // including null, is written as 0.
                        final BigDecimal bdValue = value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
                        createNumber(cellStyles, bdValue, detailRow, nalColumn.index);
                        break;
                }
            }
        }

        sheet.setDisplayGridlines(true);

        //
        // done
        //
        return workbook;
    }
}

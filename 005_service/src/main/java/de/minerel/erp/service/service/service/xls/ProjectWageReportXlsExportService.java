/*
 * Builds a two-sheet streaming Excel workbook of project-based wage data for one cost center and
 * accounting month. detailXLS walks the buckets three times. The first pass gathers the project
 * names that become columns. The second writes one provision row per bucket on the first sheet,
 * with SUM formulas across each row and down each column. The third lists every incentive wage
 * item on the second sheet. The two private helpers turn cell positions into SUM formula text, and
 * integerValue turns numeric strings into numbers for the cells.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;
import com.google.common.primitives.Ints;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.payroll.ProjectBasedWageIncentiveWageItem;
import de.minerel.erp.service.model.internal.payroll.ProjectBasedWageReportBucket;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class ProjectWageReportXlsExportService extends AbstractXlsExportService {

    private static final Logger log = LogManager.getLogger(ProjectWageReportXlsExportService.class);
    
    /**
     * Fixed columns of the provision sheet. Column 3 stays empty as a narrow spacer, with its
     * width set to 30 units further down, and the project columns follow from column 5 on.
     */
    public static final int S1_NAME_COL_IDX = 0;
    public static final int S1_PNO_COL_IDX = 1;
    public static final int S1_SUM_COL_IDX = 2;
    public static final int S1_WAGE_ACCOUNT_COL_IDX = 4;
    
    /**
     * Columns of the paid-wage sheet, one per field of an incentive wage item, in the order the
     * header row lists them.
     */
    public static final int S2_SENDER_PNR_COL_IDX = 0;
    public static final int S2_SENDER_NAME_COL_IDX = 1;
    public static final int S2_SENDER_CC_COL_IDX = 2;
    public static final int S2_RECIPIENT_PNR_COL_IDX = 3;
    public static final int S2_RECIPIENT_NAME_COL_IDX = 4;
    public static final int S2_RECIPIENT_CC_COL_IDX = 5;
    public static final int S2_STAGE_NUMBER = 6;
    public static final int S2_STAGE_ALIAS = 7;
    public static final int S2_STAGE_PROJECT_NAME = 8;
    public static final int S2_STAGE_PROJECT_REF_ID = 9;
    public static final int S2_STAGE_WAGE = 10;
    
    
    /**
     * Pairs each column kind with the CharMatcher held by the constant INT, DEC or STR_TECH;
     * getCharMatcher hands that same matcher back.
     */
    enum ColumnType {
        
        NON_DECIMAL(INT),
        DECIMAL(DEC),
        TEXT(STR_TECH);

        private final CharMatcher charMatcher;

        ColumnType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }
    
    /**
     * All four arguments must be non-null. buckets is iterated three times, so it must yield the
     * same items on every pass. projectMapping maps a project name to its reference id as text.
     */
    @Nonnull
    public SXSSFWorkbook detailXLS(@NonNull final YearMonth accountingMonth, @NonNull final String costCenter, @NonNull final Map<String, String> projectMapping, @NonNull final Iterable<ProjectBasedWageReportBucket> buckets) {

        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        // Rows pushed out of the memory window go to temporary files; compressing those files
        // trades CPU time for disk space.
        workbook.setCompressTempFiles(true);
        final SXSSFSheet sheet1 = workbook.createSheet("Lohnrückstellungen");
        // Only the most recent 100 rows of each sheet stay reachable and earlier rows are flushed,
        // which is why sumForColIndex cannot read the first detail row back.
        sheet1.setRandomAccessWindowSize(100);
        final SXSSFSheet sheet2 = workbook.createSheet("Lohn ausbezahlt");
        sheet2.setRandomAccessWindowSize(100);
        
        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);
        final Font detailsFont = workbook.createFont();
        detailsFont.setBold(false);
        
        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);
        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFont);
        
        // Each sheet gets its own style set because the decimal and formula style helpers take the
        // sheet as an argument.
        final CellStyles cellStylesSheet1 = CellStyles.create(headerStyle, detailsStyle, CellStyles.decimal0CellStyle(sheet1, detailsStyle), CellStyles.decimal2CellStyle(sheet1, detailsStyle), CellStyles.formulaCellStyle(sheet1, detailsStyle));
        final CellStyles cellStylesSheet2 = CellStyles.create(headerStyle, detailsStyle, CellStyles.decimal0CellStyle(sheet2, detailsStyle), CellStyles.decimal2CellStyle(sheet2, detailsStyle), CellStyles.formulaCellStyle(sheet2, detailsStyle));
        
        // Shared row counter for sheet 1; every newRow call on this sheet passes it, so rows are
        // appended one after another.
        final AtomicInteger rowNumSheet1 = new AtomicInteger();
        
        final var ccRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Lohrückstellungen Kst.:", ccRow, 0);
        createText(headerStyle, costCenter, ccRow, 1);
        
        final var periodeRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Zeitraum:", periodeRow, 0);
        // The period is formatted from the first day of the accounting month.
        createText(headerStyle, DateTimeHelperService.germanMonthDotYear(accountingMonth.atDay(1)), periodeRow, 1);
        
        final var dateRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Erstellungsdatum:", dateRow, 0);
        createText(headerStyle, DateTimeHelperService.germanDate(DateTimeHelper.today()), dateRow, 1);
        
        // Union of project names across all buckets. ImmutableSet drops duplicates and keeps
        // first-seen order, so column order follows the order in which buckets first mention each
        // project.
        final ImmutableSet<String> projectNames = Streams.stream(buckets).flatMap(item -> item.getWageInProjects().keySet().stream()).collect(ImmutableSet.toImmutableSet());
        
        // column labels
        newRow(sheet1, rowNumSheet1);
        final var lblProjectTeamRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Rückstellungen Lohn projektbezogen", lblProjectTeamRow, 5); // ~ should be above project start column

        // Created above the label row and filled in the loop below with each project's reference
        // number.
        final var projectTeamNumberRow = newRow(sheet1, rowNumSheet1);
        final var lblRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Mitarbeiter", lblRow, S1_NAME_COL_IDX);
        createText(headerStyle, "PNr", lblRow, S1_PNO_COL_IDX);
        
        createText(headerStyle, "Summe Rückstellungen", lblRow, S1_SUM_COL_IDX);
        createText(headerStyle, "Guthaben", lblRow, S1_WAGE_ACCOUNT_COL_IDX);
        int projectStartIndex = 5;
        int index = projectStartIndex;
        log.info("projectNames: {}", projectNames);
        log.info("projectMapping: {}", projectMapping);
        for (final String projectName : projectNames) {
            // A project missing from the mapping gets an empty reference id, which integerValue
            // turns into null.
            final var referenceId = projectMapping.getOrDefault(projectName, "");
            final var projectNumber = integerValue(referenceId);
            createNumber(cellStylesSheet1, projectNumber, projectTeamNumberRow, index);
            createText(headerStyle, projectName, lblRow, index);
            index++;
        }
        
        // Built from the same set in the same order, so each project maps to the column its header
        // was written to; for example, the third project name gets column 7.
        final Map<String, Integer> projectColumnIndex = Maps.newHashMap();
        index = projectStartIndex;
        for (final String projectName : projectNames) {
            projectColumnIndex.put(projectName, index++);
        }
        
        // one detail row per bucket, its sum cell covers wage account and all project columns
        final List<SXSSFRow> detailRows = Lists.newArrayList();
        for (final ProjectBasedWageReportBucket stageWageItem : buckets) {
            final var detailRow = newRow(sheet1, rowNumSheet1);
            final boolean snapShotData = stageWageItem.isSnapShotData();
            // Snapshot buckets get a trailing asterisk. The others still end with a space, because
            // the third placeholder is formatted either way.
            createText(detailsStyle, String.format("%s %s %s", stageWageItem.getFirstName(), stageWageItem.getLastName(), snapShotData ? "*" : ""), detailRow, S1_NAME_COL_IDX);
            createNumber(cellStylesSheet1, stageWageItem.getPersonalNumber(), detailRow, S1_PNO_COL_IDX);
            
            // The row sum runs from the wage account column to the last project column. With three
            // projects the end is 5 + 3 - 1 = 7, giving a range from column E to column H on this
            // row. With no projects the range collapses to the single wage account cell in column
            // E.
            final String ruleForSummeRow = sumForRowIndex(detailRow, Pair.of(S1_WAGE_ACCOUNT_COL_IDX, projectStartIndex + projectColumnIndex.size() - 1));
            numericFormula(cellStylesSheet1, ruleForSummeRow, detailRow, S1_SUM_COL_IDX);
            
            final BigDecimal wageAccountBalance = stageWageItem.getWageAccountBalance();
            createNumber(cellStylesSheet1, wageAccountBalance, detailRow, S1_WAGE_ACCOUNT_COL_IDX);

            final Map<String, BigDecimal> wageInProjects = stageWageItem.getWageInProjects();
            
            for (final String projectName : projectNames) {
                // Projects this bucket has no wage for leave their cell empty, which SUM treats as
                // adding nothing.
                if (wageInProjects.containsKey(projectName)) {
                    final BigDecimal wageInProject = wageInProjects.get(projectName);
                    final Integer colIdx = projectColumnIndex.get(projectName);
                    createNumber(cellStylesSheet2, wageInProject, detailRow, colIdx);
                }
            }
            
            // Collected so the column sums below can locate the first and last detail row.
            detailRows.add(detailRow);
        }
        
        // An empty row separates the detail rows from the sum row.
        newRow(sheet1, rowNumSheet1);
        final var sumRow = newRow(sheet1, rowNumSheet1);
        createText(headerStyle, "Summe", sumRow, S1_NAME_COL_IDX);
        
        // sumForColIndex reads the last element of the list, so with no buckets the sum row keeps
        // only its label.
        if (!detailRows.isEmpty()) {
            final String sumFormula = sumForColIndex(detailRows, S1_SUM_COL_IDX);
            numericFormula(cellStylesSheet1, sumFormula, sumRow, S1_SUM_COL_IDX);
            
            final String wageAccountFormula = sumForColIndex(detailRows, S1_WAGE_ACCOUNT_COL_IDX);
            numericFormula(cellStylesSheet1, wageAccountFormula, sumRow, S1_WAGE_ACCOUNT_COL_IDX);
            
            for (final String projectName : projectNames) {
                final Integer prjIdx = projectColumnIndex.get(projectName);
                final String prjFormula = sumForColIndex(detailRows, prjIdx);
                numericFormula(cellStylesSheet1, prjFormula, sumRow, prjIdx);
            }
        }
        
        final var columnWidthsBuilder = ImmutableList.<Integer>builder();
        // Widths for columns 0 to 3, with column 3 being the spacer, followed by one width per
        // project name; the list is applied from column 0 upward.
        columnWidthsBuilder.add(100, 50, 150, 30);
        projectNames.forEach(item -> columnWidthsBuilder.add(100));
        final var columnWidths = columnWidthsBuilder.build();
        int colWidthIdx = 0;
        for (Integer columnWidth : columnWidths) {
            // POI counts column width in 1/256 of a character, so 100 * 75 = 7500 is about 29
            // characters wide.
            sheet1.setColumnWidth(colWidthIdx++, columnWidth * 75);
        }
        
        // sheet 2
        final AtomicInteger rowNumSheet2 = new AtomicInteger();
        
        // Sheet 2 has a single header row and no sum row; its own counter starts it at the top.
        final var s2HeaderRow = newRow(sheet2, rowNumSheet2);
        createText(headerStyle, "Sender PNr", s2HeaderRow, S2_SENDER_PNR_COL_IDX);
        createText(headerStyle, "Sender Name", s2HeaderRow, S2_SENDER_NAME_COL_IDX);
        createText(headerStyle, "Sender KST", s2HeaderRow, S2_SENDER_CC_COL_IDX);
        createText(headerStyle, "Empfänger PNr", s2HeaderRow, S2_RECIPIENT_PNR_COL_IDX);
        createText(headerStyle, "Empfänger Name", s2HeaderRow, S2_RECIPIENT_NAME_COL_IDX);
        createText(headerStyle, "Empfänger KST", s2HeaderRow, S2_RECIPIENT_CC_COL_IDX);
        createText(headerStyle, "Stage Number", s2HeaderRow, S2_STAGE_NUMBER);
        createText(headerStyle, "Stage Alias", s2HeaderRow, S2_STAGE_ALIAS);
        createText(headerStyle, "Projektteam Name", s2HeaderRow, S2_STAGE_PROJECT_NAME);
        createText(headerStyle, "Projektteam Nummer", s2HeaderRow, S2_STAGE_PROJECT_REF_ID);
        createText(headerStyle, "Wert", s2HeaderRow, S2_STAGE_WAGE);
        
        // One row per incentive wage item, bucket by bucket, in the order the buckets and their
        // items iterate.
        for (final ProjectBasedWageReportBucket bucket : buckets) {
            
            final Iterable<ProjectBasedWageIncentiveWageItem> incentiveWages = bucket.getIncentiveWages();
            for (final ProjectBasedWageIncentiveWageItem incentiveWage : incentiveWages) {
                
                final var detailRow = newRow(sheet2, rowNumSheet2);
                
                createNumber(cellStylesSheet2, incentiveWage.getSenderPersonalNumber(), detailRow, S2_SENDER_PNR_COL_IDX);
                createText(detailsStyle, incentiveWage.getSenderFullName(), detailRow, S2_SENDER_NAME_COL_IDX);
                // Cost centers and project reference ids arrive as text but are written as
                // numbers; text that does not parse reaches createNumber as null.
                final Integer senderCostCenter = integerValue(incentiveWage.getSenderCostCenter());
                createNumber(cellStylesSheet2, senderCostCenter, detailRow, S2_SENDER_CC_COL_IDX);
                
                createNumber(cellStylesSheet2, incentiveWage.getRecipientPersonalNumber(), detailRow, S2_RECIPIENT_PNR_COL_IDX);
                createText(detailsStyle, incentiveWage.getRecipientFullName(), detailRow, S2_RECIPIENT_NAME_COL_IDX);
                final Integer recipientCostCenter = integerValue(incentiveWage.getRecipientCostCenter());
                createNumber(cellStylesSheet2, recipientCostCenter, detailRow, S2_RECIPIENT_CC_COL_IDX);
                
                createText(detailsStyle, incentiveWage.getStageNumber(), detailRow, S2_STAGE_NUMBER);
                createText(detailsStyle, incentiveWage.getStageAlias(), detailRow, S2_STAGE_ALIAS);
                createText(detailsStyle, incentiveWage.getStageProjectName(), detailRow, S2_STAGE_PROJECT_NAME);
                final Integer proReferenceId = integerValue(incentiveWage.getStageProjectReferenceId());
                createNumber(cellStylesSheet2, proReferenceId, detailRow, S2_STAGE_PROJECT_REF_ID);
                createNumber(cellStylesSheet2, incentiveWage.getAmount(), detailRow, S2_STAGE_WAGE);
            }
        }
        
        sheet1.setDisplayGridlines(true);
        sheet2.setDisplayGridlines(true);
        
        // Makes the spreadsheet application recompute the SUM formulas of both sheets when the
        // file is opened.
        sheet1.setForceFormulaRecalculation(true);
        sheet2.setForceFormulaRecalculation(true);
        
        // The workbook still holds temporary files for flushed rows; the caller writes it out and
        // is responsible for disposing of it.
        return workbook;
    }
    
    /**
     * Returns null for null input and for any text Ints.tryParse rejects, such as "12a", while
     * "42" yields 42. The catch also maps any exception thrown during parsing to null.
     */
    @Nullable
    private Integer integerValue(@Nullable final String input) {
        
        if (null == input) {
            return null;
        }
        try {
            return Ints.tryParse(input);
        } catch (Exception ignored) {
        }
        return null;
    }
    
    /**
     * Builds a SUM over one column from the first to the last detail row. The list must be
     * non-empty and its rows consecutive, which holds because detail rows are created back to
     * back. For example, three rows with the last at row index 9 in column 2 give a first index of
     * 9 - 2 = 7 and SUM(C8:C10), since addresses show one-based rows.
     */
    @Nonnull
    private static String sumForColIndex(@NonNull final List<SXSSFRow> detailRows, @NonNull final Integer index) {
        
        // Creating a blank cell where none exists lets an address be formed even for a column this
        // row never filled. The formula range needs only the corner addresses.
        // The first row may already be flushed by the streaming sheet, and a flushed row reports row
        // number -1, so its number is counted back from the last, still open, row.
        final String firstAddress = new CellAddress(detailRows.get(detailRows.size() - 1).getRowNum() - (detailRows.size() - 1), index).formatAsString();
        final String lastAddress = new CellAddress(detailRows.get(detailRows.size() - 1).getCell(index, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)).formatAsString();
        return String.format("SUM(%s:%s)", firstAddress, lastAddress);
    }

    /**
     * Builds a SUM over one row between the two column indices of the pair, creating blank cells
     * at both ends when needed so their addresses can be formed. For example, columns 4 and 7 on
     * row index 7 give SUM(E8:H8).
     */
    @Nonnull
    private static String sumForRowIndex(@NonNull final SXSSFRow detailRow, @NonNull final Pair<Integer, Integer> index) {
        
        final String firstAddress = new CellAddress(detailRow.getCell(index.getLeft(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)).formatAsString();
        final String lastAddress = new CellAddress(detailRow.getCell(index.getRight(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)).formatAsString();
        return String.format("SUM(%s:%s)", firstAddress, lastAddress);
    }
}

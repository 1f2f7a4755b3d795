/*
 * Fills the measurement sheet of a prepared workbook in place. It writes the measurement number
 * into B1 and today's date into B2, then collects position numbers from column A of rows 11 to
 * 200. Export items are grouped by surrogate position number, and their products are summed per
 * group. Each sum is written into column C of the row whose position number matches after
 * lower-casing and trimming. Rows with no matching item, and items with no matching row, are left
 * as they are. The workbook is flagged for formula recalculation, so totals built on column C
 * refresh when the file is opened.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import liquibase.util.StringUtil;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillOfQuantitiesMeasurementXlsCluster35ExportService extends AbstractXlsExportService {

    /**
     * Logger for this class
     */
    private static final Logger log = LogManager.getLogger(BillOfQuantitiesMeasurementXlsCluster35ExportService.class);

    private final MessageService messageService;

    @Autowired
    public BillOfQuantitiesMeasurementXlsCluster35ExportService(final MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Links each kind of column to the character filter that text() applies to its values.
     */
    enum BoQColumnType {
        NON_DECIMAL(INT),
        DECIMAL(DEC),
        TEXT(STR_TECH);

        private final CharMatcher charMatcher;

        BoQColumnType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }
    }

    /**
     * Each constant pairs a column header, a column letter and a function that turns an export
     * item into cell text. Number columns are rendered as German-formatted strings through
     * number().
     */
    private enum BoQColumn {

        POSITION_NUMBER("POS.",
                "A",
                item -> text(item.getSurrogatePositionNumber(), 50, BoQColumnType.TEXT),
                BoQColumnType.TEXT),
        SHORT_TEXT("Art der Arbeit",
                "B",
                item -> text(item.getShortText(), 250, BoQColumnType.TEXT),
                BoQColumnType.TEXT),
        AMOUNT("Menge",
                "C",
                item -> number(item.getProduct()),
                BoQColumnType.TEXT),
        UNIT("Eh.",
                "D",
                item -> text(item.getUnit(), 25, BoQColumnType.TEXT),
                BoQColumnType.TEXT),
        PRICE_PER_UNIT("EP",
                "E",
                item -> number(item.getPricePerUnit()),
                BoQColumnType.TEXT),
        DISCOUNT("Nachlass",
                "F",
                item -> number(item.getDiscount()),
                BoQColumnType.TEXT),
        PRICE_AGGREGATED("GP",
                "G",
                item -> number(item.getPriceAggregated()),
                BoQColumnType.TEXT);

        /**
         * A null input is treated as "". Characters the matcher rejects are removed, and the
         * result is then cut to maxLength, so a 60-character position number keeps its first 50
         * characters.
         */
        @Nonnull
        private static String text(@Nullable final String input,
                                   final int maxLength,
                                   @NonNull final BoQColumnType text) {
            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher()
                                            .retainFrom(originalValue);

            return StringUtils.left(cleanedValue, maxLength);
        }

        // --- INSTANCE ---

        private final String name;
        private final String column;
        /**
         * Every current function returns a String, produced by text() or number().
         */
        private final Function<BillOfQuantitiesMeasurementExport, Object> fn;
        private final BoQColumnType boQColumnType;

        BoQColumn(final String name,
                  final String column,
                  final Function<BillOfQuantitiesMeasurementExport, Object> fn,
                  final BoQColumnType boQColumnType) {
            this.name = name;
            this.column = column;
            this.fn = fn;
            this.boQColumnType = boQColumnType;
        }

        @Nonnull
        private static String number(@Nullable final BigDecimal value) {
            // A null value becomes zero, is rounded half-up to two places, and is then formatted.
            // For example, 1234.565 becomes "1234,57" and null becomes "0,00".
            BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
            BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);

            return NUMBER_FORMAT.format(valueWithScale);
        }

        @Nonnull
        public String address(final int rowIndex) {
            // The row index is appended as given, so it is a one-based spreadsheet row number:
            // AMOUNT.address(12) gives "C12".
            return String.format("%s%s", column, rowIndex);
        }

        public int columnIndex() {
            // Parses a dummy address built from the column letter, and only its zero-based column
            // is used. A gives 0 and C gives 2.
            return new CellAddress(String.format("%s%s", column, 0)).getColumn();
        }

        public String getName() {
            return this.name;
        }

        public String getColumn() {
            return this.column;
        }

        public Function<BillOfQuantitiesMeasurementExport, Object> getFn() {
            return this.fn;
        }

        public BoQColumnType getBoQColumnType() {
            return this.boQColumnType;
        }
    }

    @Nonnull
    public XSSFWorkbook detailXLS(@NonNull final XSSFWorkbook workbook,
                                  @NonNull final String measurementSheetName,
                                  @NonNull final String measurementNumber,
                                  @NonNull final Iterable<BillOfQuantitiesMeasurementExport> billOfQuantitiesMeasurementExports) {
        // The template must contain a sheet with this name and rows 1 and 2, because getSheet and
        // getRow return null for missing entries.
        final XSSFSheet measurementSheet = workbook.getSheet(measurementSheetName);

        final CellAddress cellAddressB1 = new CellAddress("B1");
        final XSSFRow rowB1 = measurementSheet.getRow(cellAddressB1.getRow());
        updateText(measurementNumber, rowB1, cellAddressB1.getColumn());

        final CellAddress cellAddressB2 = new CellAddress("B2");
        final XSSFRow rowB2 = measurementSheet.getRow(cellAddressB2.getRow());
        // Today's date is written as text, so the cell holds a string rather than a spreadsheet
        // date.
        String todayAsString = DateTimeHelperService.germanDate(DateTimeHelper.today());
        updateText(todayAsString, rowB2, cellAddressB2.getColumn());

        // The linked map keeps sheet order. If two rows normalize to the same key, the later row
        // replaces the earlier one.
        Map<String, XSSFRow> rowMappingBuilder = Maps.newLinkedHashMap();

        // Zero-based indexes 10 to 199 are spreadsheet rows 11 to 200. Positions outside this
        // range are never matched.
        for (int i = 10; i < 200; i++) {
            XSSFRow detailRow = measurementSheet.getRow(i);
            if (null != detailRow) {
                XSSFCell firstCell = detailRow.getCell(0);
                // Rows without a first cell are skipped, because textValue(Cell) needs a non-null
                // cell. POSITION_NUMBER is column A, so it is this same cell.
                if (null != firstCell) {
                    // A numeric position cell yields its raw stored value, so a position typed as
                    // the number 1 is read as "1".
                    Optional<String> valueCandidate = textValue(detailRow, BoQColumn.POSITION_NUMBER.columnIndex());
                    if (valueCandidate.isPresent()) {
                        final String value = valueCandidate.get();
                        if (StringUtils.isNotBlank(value)) {
                            String key = key(value);
                            rowMappingBuilder.put(key, detailRow);
                        }
                    }
                }
            }
        }

        final ImmutableMap<String, XSSFRow> rowMapping = ImmutableMap.copyOf(rowMappingBuilder);

        // Groups the items by surrogate position number in iteration order. Guava's index throws a
        // NullPointerException if any item has a null position number.
        final ImmutableListMultimap<String, BillOfQuantitiesMeasurementExport> positionsBySPN = Multimaps.index(
                billOfQuantitiesMeasurementExports, BillOfQuantitiesMeasurementExport::getSurrogatePositionNumber);

        final ImmutableSet<String> spns = positionsBySPN
                .keySet();

        // Two position numbers that differ only in case or surrounding spaces share one key. Each
        // sum is written to the same row, and the last one wins.
        for (final String spn : spns) {
            final ImmutableList<BillOfQuantitiesMeasurementExport> billOfQuantitiesMeasurementExportsForSPN =
                    positionsBySPN.get(spn);

            final String key = key(spn);

            // Null products are skipped and an empty group sums to zero. For example, 2.5, null
            // and 1.25 give 3.75.
            BigDecimal productSum = billOfQuantitiesMeasurementExportsForSPN
                    .stream()
                    .map(BillOfQuantitiesMeasurementExport::getProduct)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            final XSSFRow mappedRow = rowMapping.get(key);

            if (null != mappedRow) {
                // The sum replaces column C as a double, and the template's cell style is kept.
                // Positions without a matching row are dropped without a message.
                updateNumber(productSum, mappedRow, BoQColumn.AMOUNT.columnIndex());
            }
        }

        // Tells the spreadsheet application to recalculate all formulas on open, so cells that
        // reference the updated amounts show new values.
        workbook.setForceFormulaRecalculation(true);

        return workbook;
    }

    @Nonnull
    private Optional<String> textValue(@NonNull final Sheet sheet,
                                       @NonNull final String cellAddressString) {
        final CellAddress cellAddress = new CellAddress(cellAddressString);
        final Row row = sheet.getRow(cellAddress.getRow());
        final Cell cell = row.getCell(cellAddress.getColumn());
        return textValue(cell);
    }

    @Nonnull
    protected static Optional<String> textValue(@NonNull final Row row,
                                                final int cellIndex) {
        return textValue(row.getCell(cellIndex));
    }

    @Nonnull
    protected static Optional<String> textValue(@NonNull final Cell cell) {
        // Text cells return their text, numeric cells their raw stored string, and formulas with a
        // cached text result that text. Booleans, errors and other formula results give empty.
        // Blank cells reach the default branch, where POI returns "", which detailXLS then
        // discards as blank.
        switch (cell.getCellType()) {
            case STRING:
                return Optional.of(cell.getStringCellValue());
            case NUMERIC:
                return Optional.of(((XSSFCell) cell).getRawValue());
            case BOOLEAN:
                break;
            case ERROR:
                log.warn("ERROR Cell: {}", cell.getErrorCellValue());
                break;
            case FORMULA:
                final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (cachedFormulaResultType == CellType.ERROR) {
                    cell.getErrorCellValue();
                    break;
                } else if (cachedFormulaResultType == CellType.STRING) {
                    return Optional.of(cell.getStringCellValue());
                } else if (cachedFormulaResultType == CellType.NUMERIC) {
                    break;
                }
                log.warn("TODO: {}", cell.getCellType().name());
                break;
            default:
                return Optional.of(cell.getStringCellValue());
        }
        return Optional.empty();
    }

    private static String key(@NonNull final String input) {
        // Lower-cases the value and trims surrounding whitespace, so " 1.A " and "1.a" map to the
        // same key "1.a".
        return StringUtil.trimToEmpty(org.apache.commons.lang3.StringUtils.lowerCase(input));
    }

}

/*
 * Fills a workbook template from a Measurement entity and a stream of bill of quantities items.
 * detailXLS first derives header texts from the measurement, its release order, its assigned user
 * and its quotation, and writes them to fixed A1-style addresses on the measurement sheet. It then
 * lists the measurement positions from row 19 downward and fills the position sheet row by row
 * through the BoQColumn table. The address-based updateText and updateBigDecimal helpers turn a
 * reference like R6 into a row lookup plus the base class's row-and-column writers. The textValue
 * overloads and key read and normalise cell contents rather than write them.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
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

@Log4j2
@Service
public class BillOfQuantitiesMeasurementXlsSubContractorExportService extends AbstractXlsExportService {

    private final MessageService messageService;

    /**
     * Column kinds for the position sheet; every column uses TEXT, whose base-class matcher
     * decides which characters text() keeps.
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
            return this.charMatcher;
        }
    }

    /**
     * Position sheet columns in write order, each with a zero-based column index, an extractor
     * from the export item, and a type. Every column here, short text and remarks included, is
     * cleaned with the TEXT matcher.
     */
    @RequiredArgsConstructor
    @Getter
    private enum BoQColumn {
        POSITION_NUMBER(
            "POS.",
            0,
            item -> text(item.getSurrogatePositionNumber(), 50, BoQColumnType.TEXT),
            BoQColumnType.TEXT
        ),
        UNIT(
            "Eh.",
            1,
            item -> text(item.getUnit(), 25, BoQColumnType.TEXT),
            BoQColumnType.TEXT
        ),
        SHORT_TEXT(
            "Art der Arbeit",
            2,
            item -> text(item.getShortText(), 250, BoQColumnType.TEXT),
            BoQColumnType.TEXT
        ),
        /**
         * The price becomes formatted text via number() and is therefore written as a string cell,
         * not a numeric one.
         */
        PRICE_PER_UNIT(
            "EP",
            3,
            item -> number(item.getPricePerUnit()),
            BoQColumnType.TEXT
        ),
        REMARKS(
            "Art der Arbeit",
            4,
            item -> text(item.getRemarks(), 250, BoQColumnType.TEXT),
            BoQColumnType.TEXT
        ),
        ;

        /**
         * Null input becomes empty text, characters rejected by the type's matcher are dropped,
         * and the rest is cut to maxLength, e.g. a 30-character unit keeps its first 25
         * characters.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final BoQColumnType text) {

            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);
            return StringUtils.left(cleanedValue, maxLength);
        }

        @Nonnull
        private static String date(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {

            return null != localDate ? formatter.format(localDate) : "";
        }

        @Nonnull
        private static String digit(@Nullable final Long value) {

            if (null == value) {
                return "";
            }

            return Long.toString(value);
        }

        /**
         * Null counts as zero, and the value is rounded half-up to two decimals, e.g. 7.005
         * becomes 7.01. The shared base-class formatter is used only while holding its lock.
         */
        @Nonnull
        private static String number(@Nullable final BigDecimal value) {

            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);
            synchronized (AbstractXlsExportService.NUMBER_FORMAT) {
                return AbstractXlsExportService.NUMBER_FORMAT.format(valueWithScale);
            }
        }

        private final String name;
        private final int index;
        private final Function<BillOfQuantitiesMeasurementExport, Object> fn;
        private final BoQColumnType boQColumnType;
    }

    @Nonnull
    public XSSFWorkbook detailXLS(
        @NonNull final XSSFWorkbook workbook,
        @NonNull final String companyName,
        @NonNull final String measurementSheetName,
        @NonNull final String positionSheetName,
        @NonNull final Measurement measurement,
        @NonNull final Stream<BillOfQuantitiesMeasurementExport> billOfQuantitiesMeasurementExportStream
    ) {

        // Find values within measurement record
        final String remarks = StringUtils.defaultString(measurement.getRemarks());
        // A missing release order or assigned user yields empty header text; the dates are
        // formatted by DateTimeHelperService.germanDate.
        final ReleaseOrder releaseOrder = measurement.getReleaseOrder();
        final String releaseOrderText = null != releaseOrder ? releaseOrder.getName() : "";
        final String constructionSite = StringUtils.defaultString(measurement.getConstructionSite());
        final String projectExecutionStartDateTxt = DateTimeHelperService.germanDate(measurement.getProjectExecutionStartDate());
        final String projectExecutionEndDateTxt = DateTimeHelperService.germanDate(measurement.getProjectExecutionEndDate());

        final User assignedUser = measurement.getAssignedUser();
        final String personalNumber = null != assignedUser ? Integer.toString(assignedUser.getPersonalNumber()) : "";
        final String fullName = null != assignedUser ? assignedUser.getFullName() : "";

        // The quotation is dereferenced directly, so the measurement must carry one. Its number,
        // alias and version are trimmed, and a null version gives empty text.
        final Quotation stage = measurement.getQuotation();
        final String stageNumber = StringUtils.trimToEmpty(stage.getQNumber());
        final String stageAlias = StringUtils.trimToEmpty(stage.getAlias());
        final Integer version = stage.getVersion();
        final String stageVersionAsString = null != version ? StringUtils.trimToEmpty(version.toString()) : "";

        // 1st sheet
        final XSSFSheet measurementSheet = workbook.getSheet(measurementSheetName);

        // Each helper call converts the A1-style address, looks up the existing template row and
        // writes into that column.
        updateText(measurementSheet, "A2", companyName);

        updateText(measurementSheet, "C5", releaseOrderText);
        updateText(measurementSheet, "C6", constructionSite);
        updateText(measurementSheet, "C10", projectExecutionStartDateTxt);
        updateText(measurementSheet, "G10", projectExecutionEndDateTxt);
        updateText(measurementSheet, "R5", personalNumber);
        updateText(measurementSheet, "U5", fullName);

        updateText(measurementSheet, "R6", stageNumber);
        updateText(measurementSheet, "R8", stageAlias);
        updateText(measurementSheet, "R9", stageVersionAsString);

        // Remarks and constructionSite fall back to an empty string, because they go into a
        // parameter marked @NonNull.
        updateText(measurementSheet, "C13", remarks);

        // A null position list is treated as empty, so no position rows are written.
        final List<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(
            measurement.getMeasurementPositions(),
            ImmutableList.of()
        );

        // positionIndex is a 1-based spreadsheet row number appended to a column letter. The first
        // position therefore lands in row 19 (zero-based row 18), and the second in row 20.
        int positionIndex = 19;
        for( final MeasurementPosition measurementPosition : measurementPositions ) {

            updateText(measurementSheet, "A" + positionIndex, measurementPosition.getSurrogatePositionNumber());
            // Amount and the three factors fill columns B, C, E and F through updateBigDecimal,
            // which leaves the template cell untouched when the value is null.
            updateBigDecimal(measurementSheet, "B" + positionIndex, measurementPosition.getAmount());
            updateBigDecimal(measurementSheet, "C" + positionIndex, measurementPosition.getFactor1());
            updateBigDecimal(measurementSheet, "E" + positionIndex, measurementPosition.getFactor2());
            updateBigDecimal(measurementSheet, "F" + positionIndex, measurementPosition.getFactor3());

            updateText(measurementSheet, "R" + positionIndex, StringUtils.defaultString(measurementPosition.getRemarks()));
            positionIndex++;
        }

        // 2nd sheet
        final XSSFSheet positionSheet = workbook.getSheet(positionSheetName);

        final CellAddress cellAddressA1 = new CellAddress("A1");
        final XSSFRow rowA1 = positionSheet.getRow(cellAddressA1.getRow());
        updateText(stageNumber, rowA1, cellAddressA1.getColumn());

        // Unlike positionIndex, this counter is a zero-based row index: the first export item goes
        // to spreadsheet row 4, the next to row 5. AtomicInteger lets the lambda advance it.
        final AtomicInteger rowNum = new AtomicInteger(3);
        billOfQuantitiesMeasurementExportStream.forEach(exportItem -> {
            final XSSFRow detailRow = positionSheet.getRow(rowNum.getAndIncrement());
            for (final BoQColumn boQColumn : BoQColumn.values()) {
                final BoQColumnType boQColumnType = boQColumn.getBoQColumnType();
                final Object value = boQColumn.getFn().apply(exportItem);
                final Object valueToUse;
                if (value instanceof Translatable) {
                    valueToUse = this.messageService.getDE((Translatable) value);
                }
                else {
                    valueToUse = value;
                }
                // TEXT and NON_DECIMAL columns are written as strings, with non-String values
                // turned into empty text. DECIMAL columns are written as numbers, using zero when
                // the value is not a BigDecimal.
                switch (boQColumnType) {
                    case NON_DECIMAL,
                        TEXT:
                        final String stringValue = valueToUse instanceof String ? (String) valueToUse : "";
                        updateText(stringValue, detailRow, boQColumn.getIndex());
                        break;
                    case DECIMAL:
                        final BigDecimal bdValue = valueToUse instanceof BigDecimal ? (BigDecimal) valueToUse : BigDecimal.ZERO;
                        updateNumber(bdValue, detailRow, boQColumn.getIndex());
                        break;
                }
            }
        });
        // The flag asks the spreadsheet application to recompute formulas when the file is opened,
        // so any formulas in the template reflect the values just written.
        workbook.setForceFormulaRecalculation(true);
        return workbook;
    }

    /**
     * Skips the write for a null value, keeping whatever the template cell already contains.
     * Otherwise it converts the A1 address to row and column and writes the value as a number.
     */
    private static void updateBigDecimal(
        @NonNull final XSSFSheet sheet,
        @NonNull final String address,
        @Nullable final BigDecimal value
    ) {

        if (null != value) {
            final CellAddress cellAddress = new CellAddress(address);
            final XSSFRow row = sheet.getRow(cellAddress.getRow());
            updateNumber(value, row, cellAddress.getColumn());
        }
    }

    /**
     * Converts an A1-style address such as C13 into zero-based row 12 and column 2, fetches that
     * row from the sheet and delegates to the base class's row-based updateText.
     */
    private static void updateText(
        @NonNull final XSSFSheet sheet,
        @NonNull final String address,
        @NonNull final String value
    ) {

        final CellAddress cellAddress = new CellAddress(address);
        final XSSFRow row = sheet.getRow(cellAddress.getRow());
        updateText(value, row, cellAddress.getColumn());
    }

    /**
     * Resolves an A1-style address to its cell as it exists on the sheet and reads it through
     * textValue(Cell).
     */
    @Nonnull
    private Optional<String> textValue(
        @NonNull final Sheet sheet,
        @NonNull final String cellAddressString
    ) {

        final CellAddress cellAddress = new CellAddress(cellAddressString);
        final Row row = sheet.getRow(cellAddress.getRow());
        final Cell cell = row.getCell(cellAddress.getColumn());
        return textValue(cell);
    }

    /**
     * Reads the cell at a zero-based column index of the given row through textValue(Cell).
     */
    @Nonnull
    protected static Optional<String> textValue(
        @NonNull final Row row,
        final int cellIndex
    ) {

        return textValue(row.getCell(cellIndex));
    }

    /**
     * Returns text for string cells, formulas whose cached result is a string, raw numeric values
     * and the default branch. Booleans, errors, and formulas with numeric, error or other cached
     * results give an empty Optional.
     */
    @Nonnull
    protected static Optional<String> textValue(@NonNull final Cell cell) {
        final Optional<String> value;

        switch (cell.getCellType()) {
            case STRING:
                value = Optional.of(cell.getStringCellValue());
                break;
            // Formulas are not evaluated; only the result cached in the file is inspected, and any
            // cached type other than error, string or numeric is logged with a warning.
            case FORMULA:
                final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (cachedFormulaResultType == CellType.ERROR) {
                    final byte errorCellValue = cell.getErrorCellValue();
                    value = Optional.empty();
                }
                else if (cachedFormulaResultType == CellType.STRING) {
                    value = Optional.of(cell.getStringCellValue());
                }
                else if (cachedFormulaResultType == CellType.NUMERIC) {
                    value = Optional.empty();
                }
                else {
                    log.warn("TODO: {}", cell.getCellType().name());
                    value = Optional.empty();
                }
                break;
            case BOOLEAN:
                value = Optional.empty();
                break;
            // The cast requires an XSSF cell. getRawValue returns the number as stored in the file
            // rather than as the cell's display format shows it.
            case NUMERIC:
                final XSSFCell xssfCell = (XSSFCell) cell;
                value = Optional.of(xssfCell.getRawValue());
                break;
            case ERROR:
                final byte errorCellValue = cell.getErrorCellValue();
                log.warn("ERROR Cell: {}", errorCellValue);
                value = Optional.empty();
                break;
            // Remaining cell types, such as blank cells, are read with getStringCellValue.
            default:
                value = Optional.of(cell.getStringCellValue());
                break;
        }

        return value;
    }

    /**
     * Lower-cases and trims the input, so " Pos. " becomes "pos.", giving one key for texts that
     * differ only in case or surrounding spaces.
     */
    private static String key(@NonNull final String input) {
        final String trimmedLowerCasetTrimmed = StringUtil.trimToEmpty(StringUtils.lowerCase(input));
        return trimmedLowerCasetTrimmed;
    }

    /**
     * Spring injects the MessageService used to resolve Translatable column values.
     */
    @Autowired
    public BillOfQuantitiesMeasurementXlsSubContractorExportService(final MessageService messageService) {
        this.messageService = messageService;
    }
}

/*
 * Fills a workbook template that already exists with bill of quantities data. detailXLS writes
 * header values into fixed cells of the measurement sheet and puts the quotation number into A1 of
 * the position sheet. It then writes one row on the position sheet for each streamed
 * BillOfQuantitiesMeasurementExport item, starting at zero-based row index 3. The BoQColumn enum
 * drives each row: every constant holds its target column index, a function that turns an item
 * into a cell value, and a column type that selects how the value is cleaned and written. The
 * workbook passed in is modified and then returned.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.internal.quotation.BillOfQuantitiesMeasurementExport;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class BillOfQuantitiesMeasurementXlsExportService extends AbstractXlsExportService {

    private final MessageService messageService;

    /**
     * Column kinds, each carrying a CharMatcher from the base class constants. text() uses the
     * matcher to strip characters not allowed in that kind of column, and detailXLS switches on
     * the kind to choose between text and numeric cell writing.
     */
    enum BoQColumnType {
        NON_DECIMAL(INT),
        DECIMAL(DEC),
        TEXT_TEXT(STR_TECH),
        TEXT_FULL(STR_FULL);

        private final CharMatcher charMatcher;

        BoQColumnType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

        public CharMatcher getCharMatcher() {
            return this.charMatcher;
        }
    }

    /**
     * One constant per position sheet column, written in declaration order by detailXLS. index is
     * the zero-based column (0 = A, 4 = E), and fn extracts and formats the value from an export
     * item.
     */
    @RequiredArgsConstructor
    @Getter
    private enum BoQColumn {
        POSITION_NUMBER(
            "POS.",
            0,
            item -> text(item.getSurrogatePositionNumber(), 50, BoQColumnType.TEXT_TEXT),
            BoQColumnType.TEXT_TEXT
        ),
        UNIT(
            "Eh.",
            1,
            item -> text(item.getUnit(), 25, BoQColumnType.TEXT_TEXT),
            BoQColumnType.TEXT_TEXT
        ),
        SHORT_TEXT(
            "Art der Arbeit",
            2,
            item -> text(item.getShortText(), 250, BoQColumnType.TEXT_FULL),
            BoQColumnType.TEXT_FULL
        ),
        /**
         * The price becomes formatted text through number(), which is why this column is typed
         * TEXT_TEXT and written with updateText rather than as a numeric cell.
         */
        PRICE_PER_UNIT(
            "EP",
            3,
            item -> number(item.getPricePerUnit()),
            BoQColumnType.TEXT_TEXT
        ),
        REMARKS(
            "Art der Arbeit",
            4,
            item -> text(item.getRemarks(), 250, BoQColumnType.TEXT_FULL),
            BoQColumnType.TEXT_FULL
        ),
        ;

        /**
         * Null becomes empty text, only characters the column type's matcher accepts are kept, and
         * the result is cut to maxLength, so a 60-character position number keeps its first 50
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
         * Null counts as zero, and the value is rounded half-up to two places before formatting,
         * e.g. 12.345 becomes 12.35 and 12.344 becomes 12.34. The formatter is a shared static of
         * the base class, so formatting holds its lock to keep concurrent exports from using it at
         * the same time.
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
        @NonNull final String quotationNumber,
        @NonNull final String stageAlias,
        @NonNull final String stageVersionText,
        @NonNull final Stream<BillOfQuantitiesMeasurementExport> billOfQuantitiesMeasurementExportStream
    ) {
        // 1st sheet
        final XSSFSheet measurementSheet = workbook.getSheet(measurementSheetName);

        // CellAddress parses A1-style references into zero-based row and column, e.g. R6 gives row
        // 5, column 17. The rows are fetched from the template as they stand, not created.
        final CellAddress cellAddressCompanyName = new CellAddress("A2");
        final CellAddress cellAddressStageNumber = new CellAddress("R6");
        final CellAddress cellAddressStageAlias = new CellAddress("R8");
        final CellAddress cellAddressStageVersion = new CellAddress("R9");

        final XSSFRow rowR2 = measurementSheet.getRow(cellAddressCompanyName.getRow());
        final XSSFRow rowR6 = measurementSheet.getRow(cellAddressStageNumber.getRow());
        final XSSFRow rowR8 = measurementSheet.getRow(cellAddressStageAlias.getRow());
        final XSSFRow rowR9 = measurementSheet.getRow(cellAddressStageVersion.getRow());

        updateText(companyName, rowR2, cellAddressCompanyName.getColumn());
        updateText(quotationNumber, rowR6, cellAddressStageNumber.getColumn());
        updateText(stageAlias, rowR8, cellAddressStageAlias.getColumn());
        updateText(stageVersionText, rowR9, cellAddressStageVersion.getColumn());

        // 2nd sheet
        final XSSFSheet positionSheet = workbook.getSheet(positionSheetName);

        final CellAddress cellAddressA1 = new CellAddress("A1");
        final XSSFRow rowA1 = positionSheet.getRow(cellAddressA1.getRow());
        updateText(quotationNumber, rowA1, cellAddressA1.getColumn());

        // Zero-based row 3 is spreadsheet row 4. An AtomicInteger is used because the lambda
        // cannot reassign a local, and getAndIncrement gives the first item row index 3, the
        // second 4, and so on.
        final AtomicInteger rowNum = new AtomicInteger(3);
        billOfQuantitiesMeasurementExportStream.forEach(exportItem -> {
            final XSSFRow detailRow = positionSheet.getRow(rowNum.getAndIncrement());
            for (final BoQColumn boQColumn : BoQColumn.values()) {
                final BoQColumnType boQColumnType = boQColumn.getBoQColumnType();
                final Object value = boQColumn.getFn().apply(exportItem);
                final Object valueToUse;
                // A Translatable value is replaced by the text messageService.getDE returns for
                // it; any other value is used as is.
                if (value instanceof Translatable) {
                    valueToUse = this.messageService.getDE((Translatable) value);
                }
                else {
                    valueToUse = value;
                }
                // Text-like kinds are written as strings, with anything that is not a String
                // becoming empty text. DECIMAL is written as a number, using zero when the value
                // is not a BigDecimal.
                switch (boQColumnType) {
                    case NON_DECIMAL,
                        TEXT_TEXT,
                        TEXT_FULL:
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
        // Gridlines are switched on for the position sheet before the same workbook instance is
        // handed back.
        positionSheet.setDisplayGridlines(true);
        return workbook;
    }

    /**
     * Spring injects the MessageService used to resolve Translatable cell values.
     */
    @Autowired
    public BillOfQuantitiesMeasurementXlsExportService(final MessageService messageService) {
        this.messageService = messageService;
    }
}

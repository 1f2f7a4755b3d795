/*
 * Exports GaebPosition items to a one-sheet streaming Excel workbook, with a bold header row
 * followed by one row per position. GaebPositionColumn gives each column its header, cell index,
 * extractor and ColType. detailXLS consumes the position stream once and runs every extractor on
 * each position. If the result is a Translatable, it is turned into German text through
 * MessageService, and the ColType then decides between a text cell and a number cell. Row
 * creation, cell creation, the character filters and NUMBER_FORMAT are inherited from
 * AbstractXlsExportService.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;

import de.minerel.erp.service.model.internal.gaeb.GaebPosition;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;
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

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GaebPositionXlsExportService extends AbstractXlsExportService {

    private static final Logger log = LogManager.getLogger(GaebPositionXlsExportService.class);

    /**
     * Set through the constructor; detailXLS uses it to turn Translatable column values into
     * German strings.
     */
    private final MessageService messageService;

    @Autowired
    public GaebPositionXlsExportService(final MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * The CharMatcher drives text filtering, and the constant itself tells detailXLS whether to
     * write a text cell or a numeric cell.
     */
    enum ColType {

        NON_DECIMAL(INT),
        DECIMAL(DEC),
        TEXT(STR_TECH),;

        public CharMatcher getCharMatcher() {
            return charMatcher;
        }

        private final CharMatcher charMatcher;

        ColType(final CharMatcher charMatcher) {
            this.charMatcher = charMatcher;
        }

    }

    /**
     * Declaration order is the order cells are written, and index is the target column. The first
     * five columns render the level pairs L1 to L5; the rest show flags, unit, amount and texts.
     */
    private enum GaebPositionColumn {

        /**
         * Each level column goes through posnr, so a missing level shows "*" instead of a blank
         * cell.
         */
        G1(
                "G1",
                0,
                item -> posnr(item.getL1()),
                ColType.TEXT
        ),

        G2(
                "G2",
                1,
                item -> posnr(item.getL2()),
                ColType.TEXT
        ),

        G3(
                "G3",
                2,
                item -> posnr(item.getL3()),
                ColType.TEXT
        ),

        G4(
                "G4",
                3,
                item -> posnr(item.getL4()),
                ColType.TEXT
        ),

        G5(
                "G5",
                4,
                item -> posnr(item.getL5()),
                ColType.TEXT
        ),

        /**
         * Always returns an empty string, so the column exists but is empty on every row.
         */
        FLAG_ALTERNATIVE_POSITION(
                "ALT",
                5,
                item -> "",
                ColType.TEXT
        ),

        /**
         * Gives "Structure" when isStructureLvl is true, and "Position" otherwise.
         */
        FLAG_STRUCT(
                "Struct",
                6,
                item -> item.isStructureLvl() ? "Structure" : "Position",
                ColType.TEXT
        ),

        UNIT(
                "Einheit",
                7,
                item -> StringUtils.trimToEmpty(item.getUnit()),
                ColType.TEXT
        ),

        /**
         * A null amount becomes zero here, so this DECIMAL cell always holds a number.
         */
        AMOUNT(
                "Menge",
                8,
                item -> MoreObjects.firstNonNull(item.getAmount(), BigDecimal.ZERO),
                ColType.DECIMAL
        ),

        /**
         * trimToEmpty turns null into an empty string and strips surrounding whitespace; unlike
         * text(), no character filter or length cut is applied.
         */
        SHORT_TEXT(
                "Kurztext",
                9,
                item -> StringUtils.trimToEmpty(item.getShortText()),
                ColType.TEXT
        ),

        LONG_TEXT(
                "Langtext",
                10,
                item -> StringUtils.trimToEmpty(item.getLongText()),
                ColType.TEXT
        ),

        ;

        private final String name;

        private final int index;

        private final Function<GaebPosition, Object> fn;

        private final ColType colType;

        /**
         * Takes the pair's right-hand value, ignores the left, and left-pads it with zeros to at
         * least two characters: "3" becomes "03", while "12" and "123" stay as they are. A null
         * pair or a null value both give "*", and an empty value becomes "00".
         */
        private static Object posnr(final Pair<String, String> item) {
            if (null != item) {
                final String value = item.getValue();

                return null != value ? StringUtils.leftPad(value, 2, "0") : "*";
            }

            return "*";
        }

        /**
         * Null becomes empty, then only the characters accepted by the type's CharMatcher are
         * kept, and the result is cut to maxLength characters.
         */
        @Nonnull
        private static String text(@Nullable final String input, final int maxLength, @NonNull final ColType text) {
            final String originalValue = MoreObjects.firstNonNull(input, "");
            final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);

            final String result = StringUtils.left(cleanedValue, maxLength);

            return result;
        }

        /**
         * Formats with the given formatter, or returns an empty string when the date is null.
         */
        @Nonnull
        private static String date(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {
            final String result = null != localDate
                    ? formatter.format(localDate)
                    : ""
                    ;
            return result;
        }

        GaebPositionColumn(
                final String name,
                final int index,
                final Function<GaebPosition, Object> fn,
                final ColType colType
        ) {
            this.name = name;
            this.index = index;
            this.fn = fn;
            this.colType = colType;
        }

        /**
         * Treats null as zero and rounds half-up to two decimals, so 1.005 becomes 1.01. It
         * formats while holding NUMBER_FORMAT's monitor, which stops concurrent callers of this
         * method from formatting through it at the same moment.
         */
        @Nonnull
        private static String number(@Nullable final BigDecimal value) {
            final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);

            final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);

            final String formatedValueGer;
            synchronized (NUMBER_FORMAT) {
                formatedValueGer = NUMBER_FORMAT.format(valueWithScale);
            }

            return formatedValueGer;
        }

        /**
         * Returns the Long in plain decimal form, or an empty string for null.
         */
        @Nonnull
        private static String digit(@Nullable final Long value) {
            if (null == value) {
                return "";
            }

            return Long.toString(value);
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public Function<GaebPosition, Object> getFn() {
            return fn;
        }

        public ColType getColType() {
            return colType;
        }

    }

    /**
     * forEach consumes the stream, so it cannot be reused afterwards. The workbook is returned
     * unwritten and, like any SXSSFWorkbook, keeps temporary files for flushed rows until it is
     * disposed.
     */
    @Nonnull
    public SXSSFWorkbook detailXLS(@NonNull final Stream<GaebPosition> positionStream, @NonNull final String sheetName) {
        final SXSSFWorkbook workbook = new SXSSFWorkbook(); // keep 100 rows in memory, exceeding rows will be flushed to disk
        workbook.setCompressTempFiles(true);

        final SXSSFSheet sheet = workbook.createSheet(sheetName);
        // Only the latest 100 rows stay accessible, so rows must be created top to bottom and not
        // revisited.
        sheet.setRandomAccessWindowSize(100); // keep 100 rows in memory, exceeding rows will be flushed to disk

        final Font topHeaderFont = workbook.createFont();
        topHeaderFont.setBold(true);

        final Font detailsFoont = workbook.createFont();
        detailsFoont.setBold(false);

        for (final GaebPositionColumn column : GaebPositionColumn.values()) {
            // 3750 units of 1/256 of a character width, about 14.6 characters per column.
            sheet.setColumnWidth(column.index, 15 * 250);
        }

        final CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(topHeaderFont);

        final CellStyle detailsStyle = workbook.createCellStyle();
        detailsStyle.setFont(detailsFoont);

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
        // The header gets the first row from the shared counter, and every position row moves the
        // same counter forward.
        final SXSSFRow detailsHeader = newRow(sheet, rowNum);

        for (final GaebPositionColumn column : GaebPositionColumn.values()) {
            createText(headerStyle, column.name, detailsHeader, column.index);
        }

        positionStream.forEach(
                position -> {

                    final SXSSFRow detailRow = newRow(sheet, rowNum);

                    for (final GaebPositionColumn column : GaebPositionColumn.values()) {
                        final ColType colType = column.getColType();

                        final Object value = column.getFn().apply(position);
                        final Object valueToUse;

                        // A Translatable is resolved to its German message text before the type
                        // switch, so the resulting String can fill a TEXT cell.
                        if (value instanceof Translatable) {
                            valueToUse = messageService.getDE((Translatable) value);
                        } else {
                            valueToUse = value;
                        }

                        // A TEXT or NON_DECIMAL column with a non-String value gets an empty cell;
                        // a DECIMAL column with a non-BigDecimal value gets zero.
                        switch (colType) {
                            case NON_DECIMAL:
                            case TEXT:
                                final String stringValue = valueToUse instanceof String
                                        ? (String) valueToUse
                                        : ""
                                        ;
                                createText(detailsStyle, stringValue, detailRow, column.index);
                                break;
                            case DECIMAL:
                                final BigDecimal bdValue = valueToUse instanceof BigDecimal
                                        ? (BigDecimal) valueToUse
                                        : BigDecimal.ZERO
                                        ;
                                createNumber(cellStyles, bdValue, detailRow, column.index);
                                break;
                        }
                    }
                }
        );

        sheet.setDisplayGridlines(true);

        return workbook;
    }

}

/*
 * Holds the shared helpers that subclasses use to write spreadsheet exports with Apache POI. These
 * are a German two-decimal number format, date formatters, character filters for cleaning text,
 * and static methods that create or update cells. The create helpers write new cells into
 * streaming SXSSF rows and style them from a CellStyles holder. The update helpers write into rows
 * of an in-memory XSSF sheet that already exist, reusing a cell that is present and keeping its
 * style. Row numbering goes through a caller-owned AtomicInteger, so every call on one counter
 * shares the same running row position.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;

import de.minerel.erp.service.model.internal.xlsx.CellStyles;
import de.minerel.erp.service.service.service.AbstractDocumentOutputService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public abstract class AbstractXlsExportService extends AbstractDocumentOutputService {

    /**
     * The static block sets German symbols, turns grouping off and fixes exactly two fraction
     * digits, so 1234.5 formats as "1234,50" even though the pattern shows a grouping separator.
     */
    protected static final DecimalFormat          NUMBER_FORMAT     = new DecimalFormat("#,##0.00");
    protected static final DateTimeFormatter      GERMAN_FULL_DATE  = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    protected static final DateTimeFormatter      GERMAN_MM_YYYY    = DateTimeFormatter.ofPattern("MM/yyyy");


    static {
        DecimalFormatSymbols germanySymbols = new DecimalFormatSymbols(Locale.GERMAN);
        NUMBER_FORMAT.setDecimalFormatSymbols(germanySymbols);
        // Turning grouping off overrides the "#,##0" part of the pattern, so thousands are never
        // separated.
        NUMBER_FORMAT.setGroupingUsed(false);
        NUMBER_FORMAT.setMinimumFractionDigits(2);
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Matches ASCII digits only and suits columns that allow no sign, separator or decimal point.
     */
    protected static final CharMatcher INT = CharMatcher.inRange('0', '9');

    /**
     * Keeps ASCII, German umlauts, ß and the superscripts two and three, but drops line breaks,
     * semicolons and double quotes. With retainFrom, "A;1\n" becomes "A1".
     */
    protected static final CharMatcher STR_TECH = CharMatcher.ascii().or(CharMatcher.anyOf("äöüßÄÖÜ²³"))
                                                             .and(CharMatcher.anyOf("\n\r").negate())
                                                             .and(CharMatcher.isNot(';'))
                                                             .and(CharMatcher.isNot('"'))
                                                             .precomputed();

    /**
     * Uses the same character set as STR_TECH, but semicolons and double quotes are kept; only
     * line breaks are dropped.
     */
    protected static final CharMatcher STR_FULL = CharMatcher.ascii().or(CharMatcher.anyOf("äöüßÄÖÜ²³"))
                                                             .and(CharMatcher.anyOf("\n\r").negate())
                                                             .precomputed();

    /**
     * Keeps digits and the comma, which is the German decimal separator. Dots and minus signs are
     * removed.
     */
    protected static final CharMatcher DEC = CharMatcher.inRange('0', '9')
                                                        .or(CharMatcher.anyOf(",")).precomputed();

    @Nonnull
    protected static SXSSFRow newRow(@NonNull final SXSSFSheet sheet,
                                     @NonNull final AtomicInteger rowNum) {
        // getAndIncrement creates the row at the counter's current value and then advances it. A
        // counter at 5 creates row 5 and leaves 6 for the next call.
        return sheet.createRow(rowNum.getAndIncrement());
    }

    @Nonnull
    protected static SXSSFCell createNumber(@NonNull final CellStyles cellStyles,
                                            @Nullable final BigDecimal value,
                                            @NonNull final SXSSFRow row,
                                            final int colIndex) {
        // The value is stored as a double. A null value gives a blank cell that still gets the
        // two-decimal style.
        SXSSFCell cell = row.createCell(colIndex, CellType.NUMERIC);
        if (null != value) {
            cell.setCellValue(value.doubleValue());
        } else {
            cell.setBlank();
        }
        cell.setCellStyle(cellStyles.getDecimal2());
        return cell;
    }

    @Nonnull
    protected static SXSSFCell createNumber(@NonNull final CellStyles cellStyles,
                                            @Nullable final Integer value,
                                            @NonNull final SXSSFRow row,
                                            final int colIndex) {
        // Works like the BigDecimal variant, but applies the zero-decimal style.
        SXSSFCell cell = row.createCell(colIndex, CellType.NUMERIC);
        if (null != value) {
            cell.setCellValue(value.intValue());
        } else {
            cell.setBlank();
        }
        cell.setCellStyle(cellStyles.getDecimal0());
        return cell;
    }

    @Nonnull
    protected static SXSSFCell numericFormula(@NonNull final CellStyles cellStyles,
                                              @NonNull final String formula,
                                              @NonNull final SXSSFRow row,
                                              final int colIndex) {
        // The cell takes the formula style from CellStyles, and POI computes the result only when
        // the workbook is evaluated.
        SXSSFCell cell = row.createCell(colIndex, CellType.FORMULA);
        cell.setCellFormula(formula);
        cell.setCellStyle(cellStyles.getFormula());
        return cell;
    }

    @Nonnull
    protected static XSSFCell updateNumber(@Nullable final BigDecimal value,
                                           @NonNull final XSSFSheet sheet,
                                           final CellAddress cellAddress) {
        // Resolves the address to a row and a column. The row must already exist in the sheet,
        // because only cells are created here, not rows.
        return updateNumber(value, sheet.getRow(cellAddress.getRow()), cellAddress.getColumn());
    }

    @Nonnull
    protected static XSSFCell updateNumber(@Nullable final BigDecimal value,
                                           @NonNull final XSSFRow row,
                                           final int colIndex) {
        // An existing cell is reused so that the style from the template survives. Only a missing
        // cell is created as NUMERIC, and that new cell gets no style.
        XSSFCell candidate = row.getCell(colIndex);

        XSSFCell cell = null != candidate ? candidate :
                row.createCell(colIndex, CellType.NUMERIC);
        if (null != value) {
            cell.setCellValue(value.doubleValue());
        } else {
            cell.setBlank();
        }
        return cell;
    }

    @Nonnull
    protected static SXSSFCell createText(@NonNull final CellStyle style,
                                          @NonNull final String text,
                                          @NonNull final SXSSFRow row,
                                          final int colIndex) {
        SXSSFCell cell = row.createCell(colIndex, CellType.STRING);
        cell.setCellValue(text);
        cell.setCellStyle(style);
        return cell;
    }

    @Nonnull
    protected static XSSFCell updateText(@NonNull final String value,
                                         @NonNull final XSSFSheet sheet,
                                         final CellAddress cellAddress) {
        return updateText(value, sheet.getRow(cellAddress.getRow()), cellAddress.getColumn());
    }

    @Nonnull
    protected static XSSFCell updateText(@NonNull final String text,
                                         @NonNull final XSSFRow row,
                                         final int colIndex) {
        // CREATE_NULL_AS_BLANK creates a blank cell when none exists, which matches the explicit
        // null check in updateNumber. An existing cell keeps its style.
        XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        cell.setCellValue(text);
        return cell;
    }

}

/*
 * Reads an uploaded measurement workbook from a byte array and extracts header data plus position
 * rows into a MeasurementXlsExtractResult. handleMultiPart opens the sheet named "Aufmass" and
 * reads header fields from fixed cell addresses. It then locates the position block by scanning
 * column A and reads each row through the column letters in PositionColumn. All cell access goes
 * through textValue, numericValue and dateValue. Each takes an A1-style address and returns an
 * empty Optional for a missing row, a missing cell or an unhandled cell type, leaving the caller
 * to pick a default.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.collect.ImmutableList;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.measurement.MeasurementXLSImportRow;
import de.minerel.erp.service.model.internal.measurement.MeasurementXlsExtractResult;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.springframework.stereotype.Service;

@SuppressWarnings({"MagicNumber", "MethodMayBeStatic", "MultipleStringLiterals"})
@Service
public class MeasurementXlsImportService
    implements MeasurementBOQDefinition {

  @SuppressWarnings("NonConstantLogger")
  private final static Logger log = LogManager.getLogger(MeasurementXlsImportService.class);

  // Column letters of the position table with their header labels. Columns not listed here, such
  // as D or H, are never read.
  private enum PositionColumn {
    POSITION_NUMBER("A", "Position"), AMOUNT("B", "Faktor"), LENGTH("C", "Länge"),
    WIDTH("E", "Breite"), DEPTH("F", "Tiefe"),
    PRODUCT("G", "Menge"), UNIT("I", "Einheit"), SHORT_TEXT("J", "Art der Leistung"), REMARKS("R", "Bemerkungen"),
    PRICE_PER_UNIT("Y", "EP"), PRICE_AGGREGATED("Z", "GP");

    private final String column;
    private final String name;

    PositionColumn(final String column, final String name) {
      this.column = column;
      this.name   = name;
    }

    @Nonnull
    public String address(final int rowIndex) {
      return String.format("%s%s", this.column, rowIndex);
    }

    public String getColumn() {
      return this.column;
    }

    public String getName() {
      return this.name;
    }
  }

  @Nonnull
  public Optional<MeasurementXlsExtractResult> handleMultiPart(final byte[] buffer) {

    try (final InputStream fis = new ByteArrayInputStream(buffer)) {

      final Workbook myWorkBook = WorkbookFactory.create(fis);

      final Sheet                  mySheet             = myWorkBook.getSheet("Aufmass");
      if (null == mySheet) {
        return Optional.empty();
      }
      // Missing header texts fall back to "n/a". The stage version text falls back to an empty
      // string and then to null, and missing dates fall back to DateTimeHelper.today().
      final String                 releaseOrder        = this.textValue(mySheet, "C5").orElse("n/a");
      final String                 constructionSite    = this.textValue(mySheet, "C6").orElse("n/a");
      final String                 quotationNumber     = this.textValue(mySheet, "R6").orElse("n/a");
      final String                 stageVersionText    = this.textValue(mySheet, "R9").orElse("");
      // The number is truncated by intValue, so 1234.7 becomes 1234. An absent, text or error R5
      // gives null.
      final Integer                personalNumber      = this.numericValue(mySheet, "R5").map(BigDecimal::intValue).orElse(null);
      final LocalDate              projectExecutionStart = this.dateValue(mySheet, "C10").orElse(DateTimeHelper.today());
      final LocalDate              projectExecutionEnd   = this.dateValue(mySheet, "G10").orElse(DateTimeHelper.today());
      final String                 globalRemarks       = this.textValue(mySheet, "C13").orElse("n/a");
      final Integer                stageVersion        = StringUtils.isNotBlank(stageVersionText) ? Integer.parseInt(stageVersionText) : null;

      // the row after the "Position" header is the first position row
      int firstPositionIndex = -1;
      // i is a 1-based sheet row because it is formatted into an A1 address, and rows 1 to 599 are
      // scanned. If no cell reads "Position", ignoring case, firstPositionIndex stays -1 and no
      // rows are extracted.
      for (int i = 1; i < 600; i++) {
        final String scannerText = this.textValue(mySheet, String.format("A%s", i)).orElse("");
        if (StringUtils.equalsIgnoreCase(scannerText, "Position")) {
          firstPositionIndex = 1 + i;
          break;
        }
      }

      int lastPositonIndex = -1;
      // Keeps the last non-blank column A cell up to row 599, so blank rows inside the block are
      // still read. For example, a header in A20 with text in A21 to A45 and again in A50 gives
      // rows 21 to 50, including blank rows 46 to 49. Without a header the scan starts at row 1,
      // but its result is discarded below.
      for (int i = Math.max(firstPositionIndex, 1); i < 600; i++) {
        final String scannerText = this.textValue(mySheet, String.format("A%s", i)).orElse("");
        if (StringUtils.isNotBlank(scannerText)) {
          lastPositonIndex = i;
        }
      }

      final ImmutableList.Builder<MeasurementXLSImportRow> rowBuilder = ImmutableList.builder();
      // Both bounds must be found. A header with no filled cell after it leaves lastPositonIndex
      // at -1.
      if (lastPositonIndex > -1 && firstPositionIndex > -1) {
        for (int rowIndex = firstPositionIndex; rowIndex <= lastPositonIndex; rowIndex++) {
          // Dimension values stay null when absent, while product and both prices default to zero
          // and texts default to an empty string. rowIndex is the 1-based sheet row and is stored
          // with the row.
          final String     position     = this.textValue(mySheet, PositionColumn.POSITION_NUMBER.address(rowIndex)).orElse("");
          final BigDecimal amount       = this.numericValue(mySheet, PositionColumn.AMOUNT.address(rowIndex)).orElse(null);
          final BigDecimal length       = this.numericValue(mySheet, PositionColumn.LENGTH.address(rowIndex)).orElse(null);
          final BigDecimal width        = this.numericValue(mySheet, PositionColumn.WIDTH.address(rowIndex)).orElse(null);
          // The DEPTH column feeds the row's height value.
          final BigDecimal height       = this.numericValue(mySheet, PositionColumn.DEPTH.address(rowIndex)).orElse(null);
          final BigDecimal product      = this.numericValue(mySheet, PositionColumn.PRODUCT.address(rowIndex)).orElse(BigDecimal.ZERO);
          final String     unit         = this.textValue(mySheet, PositionColumn.UNIT.address(rowIndex)).orElse("");
          final String     shortText    = this.textValue(mySheet, PositionColumn.SHORT_TEXT.address(rowIndex)).orElse("");
          final String     remarks      = this.textValue(mySheet, PositionColumn.REMARKS.address(rowIndex)).orElse("");
          final BigDecimal pricePerUnit = this.numericValue(mySheet, PositionColumn.PRICE_PER_UNIT.address(rowIndex)).orElse(BigDecimal.ZERO);
          final BigDecimal priceAggregated = this.numericValue(mySheet, PositionColumn.PRICE_AGGREGATED.address(rowIndex)).orElse(BigDecimal.ZERO);

          rowBuilder.add(MeasurementXLSImportRow.of(
              rowIndex,
              position,
              shortText,
              amount,
              length,
              width,
              height,
              product,
              unit,
              remarks,
              pricePerUnit,
              priceAggregated
          ));
        }

        final ImmutableList<MeasurementXLSImportRow> positions = rowBuilder.build();
        // The last argument is always an empty list here.
        return Optional.of(MeasurementXlsExtractResult.of(quotationNumber, stageVersion, personalNumber, releaseOrder,
                                                          constructionSite, projectExecutionStart, projectExecutionEnd, globalRemarks, positions, ImmutableList.of()));
      }
    } catch (final IOException e) {
      // The exception is only printed, and the method then falls through to the empty result.
      e.printStackTrace();
    }

    return Optional.empty();
  }

  @Nonnull
  private Optional<BigDecimal> numericValue(@NonNull final Sheet sheet, @NonNull final String cellAddressString) {

    final CellAddress cellAddress = new CellAddress(cellAddressString);

    final Row row = sheet.getRow(cellAddress.getRow());
    if (null != row) {
      final Cell cell = row.getCell(cellAddress.getColumn());
      if (null != cell) {

        if (cell.getCellType() == CellType.BLANK) {
          return Optional.empty();
        }

        switch (cell.getCellType()) {
          case NUMERIC:
            return Optional.of(BigDecimal.valueOf(cell.getNumericCellValue()));
          case BOOLEAN:
            break;
          case STRING:
            break;
          case FORMULA:
            final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
            if (cachedFormulaResultType == CellType.ERROR) {
              cell.getErrorCellValue();
            } else if (cachedFormulaResultType == CellType.STRING) {
              // parse to number again
              final String stringCellValue = cell.getStringCellValue();
              final BigDecimal bigDecimal = BigDecimalHelper.parseGermanCurrency(stringCellValue);
              return Optional.of(bigDecimal);
            } else if (cachedFormulaResultType == CellType.NUMERIC) {
              final double numericCellValue = cell.getNumericCellValue();
              final BigDecimal value = BigDecimal.valueOf(numericCellValue);
              return Optional.of(value);
            } else {
              log.warn("TODO: {}", cell.getCellType().name());
            }
            break;
          case ERROR:
            // Error cells are logged with their error code and treated as absent.
            log.warn("ERROR Cell: {}", cell.getErrorCellValue());
            break;
          default:
            final String rawValue = ((XSSFCell) cell).getRawValue();
            log.warn("TODO: {}", rawValue);
        }
      }
    }

    return Optional.empty();
  }

  @Nonnull
  private Optional<String> textValue(@NonNull final Sheet sheet, @NonNull final String cellAddressString) {

    final CellAddress cellAddress = new CellAddress(cellAddressString);

    final Row row = sheet.getRow(cellAddress.getRow());
    if (null != row) {
      final Cell cell = row.getCell(cellAddress.getColumn());
      if (null != cell) {

        switch (cell.getCellType()) {
          case STRING:
            return Optional.of(cell.getStringCellValue());
          case NUMERIC:
            return Optional.of(cell instanceof XSSFCell ? ((XSSFCell) cell).getRawValue()
                                                        : NumberToTextConverter.toText(cell.getNumericCellValue()));
          case BOOLEAN:
            break;
          case FORMULA:
            final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
            if (cachedFormulaResultType == CellType.ERROR) {
              cell.getErrorCellValue();
            } else if (cachedFormulaResultType == CellType.STRING) {
              return Optional.of(cell.getStringCellValue());
            } else if (cachedFormulaResultType == CellType.NUMERIC) {
              // numeric formula results are not read as text
            } else {
              log.warn("TODO: {}", cell.getCellType().name());
            }
            break;
          case ERROR:
            log.warn("ERROR Cell: {}", cell.getErrorCellValue());
            break;
          default:
            return Optional.of(cell.getStringCellValue());
        }
      }
    }

    return Optional.empty();
  }

  @Nonnull
  private Optional<LocalDate> dateValue(@NonNull final Sheet sheet, @NonNull final String cellAddressString) {

    final CellAddress cellAddress = new CellAddress(cellAddressString);

    final Row row = sheet.getRow(cellAddress.getRow());
    if (null != row) {
      final Cell cell = row.getCell(cellAddress.getColumn());
      if (null != cell) {
        switch (cell.getCellType()) {
          case STRING:
            final String stringCellValue = StringUtils.trimToEmpty(cell.getStringCellValue());
            return DateTimeHelperService.parseGermanDate(stringCellValue);
          case NUMERIC:
            if (DateUtil.isCellDateFormatted(cell)) {
              final Date dateCellValue = cell.getDateCellValue();
              return Optional.of(DateTimeHelper.toLocalDateTime(dateCellValue).toLocalDate());
            }
            break;
          case ERROR:
            log.warn("ERROR Cell: {}", cell.getErrorCellValue());
            break;
          default:
            break;
        }
      }
    }

    return Optional.empty();
  }
}

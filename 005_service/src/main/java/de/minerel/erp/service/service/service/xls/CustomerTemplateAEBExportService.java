/*
 * Fills an Excel template supplied by a customer for one quotation stage. The workbook is read
 * from the input stream, and header cells on the sheet "Übersicht" receive stage, order,
 * measurement, project and contact data. Amount cells in the position rows are then filled from
 * the given measurement positions, and the whole workbook is written to the output stream.
 * Positions are indexed twice, once by external position number and once by a cleaned surrogate
 * position number, and apply matches each template row against the external number first and only
 * then against the first word of the short text. The textValue helpers read cell text: string
 * cells, numeric cells and formulas with a cached string result become text, and every other cell
 * type gives an empty result.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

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
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class CustomerTemplateAEBExportService extends CustomerTemplateExportService {

  private static final Logger log = LogManager.getLogger(CustomerTemplateAEBExportService.class);

  /**
   * Reports AEB as the algorithm this exporter implements.
   */
  @Nonnull
  @Override
  public ECustomerTemplateAlgorithm algorithm() {

    return ECustomerTemplateAlgorithm.AEB;
  }

  /**
   * The filled workbook is declared as a generic binary stream, not as a spreadsheet-specific
   * media type.
   */
  @Nonnull
  @Override
  public String mediaType() {

    return MediaType.APPLICATION_OCTET_STREAM_VALUE;
  }

  /**
   * Returns true whenever the workbook has been written, and failures to read or write surface as
   * IOException instead. The input must be an .xlsx workbook containing a sheet named "Übersicht",
   * because the header cells and the position rows all come from that sheet.
   */
  @Override
  public boolean detailXLS(
      @NonNull final InputStream bis,
      @NonNull final OutputStream bos,
      @NonNull final Quotation stage,
      @NonNull final String projectNumber,
      @NonNull final String orderNumber,
      @NonNull final String orderText,
      @NonNull final Iterable<MeasurementPosition> measurementPositions) throws IOException {

    final XSSFWorkbook workbook = new XSSFWorkbook(bis);

    // Multimaps.index keeps every position under its key, so all positions that share an external
    // number are summed later. Guava rejects a null key with a NullPointerException, so each
    // position needs an external number here.
    final Multimap<String, MeasurementPosition> byExternalPosNr =
        Multimaps.index(measurementPositions, MeasurementPosition::getPositionNumberExternal);

    final Multimap<String, MeasurementPosition> byCleanedSPN =
        Multimaps.index(measurementPositions, item -> {

          final boolean standardPositionType = item.getAlternativePositionType() == EAlternativePositionType.NO;

          if (!standardPositionType) {
            return StringUtils.removeStart(
                StringUtils.remove(StringUtils.substringBeforeLast(item.getSurrogatePositionNumber(), "."), "."), "0");
          }
          // removeStart strips only one leading zero, so "00.1" gives "001" and then "01".
          return StringUtils.removeStart(StringUtils.remove(item.getSurrogatePositionNumber(), "."), "0");
        });

    final XSSFSheet sheet = workbook.getSheet("Übersicht");

    final String stageNumber = stage.getQNumber();

    final ContactPerson contactPerson = stage.getContactPerson();
    // A contact person whose names are both blank still yields a single space, and only a missing
    // contact gives an empty string.
    final String contactPersonName = null != contactPerson ? StringUtils.trimToEmpty(contactPerson.getFirstName())
                                                             + " "
                                                             + StringUtils.trimToEmpty(contactPerson.getLastName()) : "";

    // Positions without a measurement or without a measurement number are skipped, e.g. the
    // numbers M2, M1 and M2 give "M1,M2".
    final String measurementNumbers = Streams.stream(measurementPositions)
        .map(MeasurementPosition::getMeasurement)
        .filter(Objects::nonNull)
        .map(Measurement::getMeasurementNumber)
        .filter(Objects::nonNull)
        .sorted()
        .distinct()
        .collect(Collectors.joining(","));

    {
      // Header cells B2 to B7 receive the stage number, order text, measurement numbers, project
      // number, contact name and order number, in that order.
      updateText(stageNumber, sheet, new CellAddress("B2"));
      updateText(orderText, sheet, new CellAddress("B3"));
      updateText(measurementNumbers, sheet, new CellAddress("B4"));
      updateText(projectNumber, sheet, new CellAddress("B5"));
      updateText(contactPersonName, sheet, new CellAddress("B6"));
      updateText(orderNumber, sheet, new CellAddress("B7"));
    }

    // Position rows hold the external position number in column B and the short text in column C,
    // and the amount is written to column E.
    apply(sheet, byExternalPosNr, byCleanedSPN, "B", "C", "E");

    // Makes Excel recompute formulas on opening, so formulas that depend on the amounts written
    // here show current values.
    workbook.setForceFormulaRecalculation(true);
    workbook.write(bos);

    return true;
  }

  /**
   * Writes an amount only into rows that match a position, and every other row keeps what the
   * template already holds.
   */
  private static void apply(final XSSFSheet sheet,
                            final Multimap<String, MeasurementPosition> byExternalPosNr,
                            final Multimap<String, MeasurementPosition> byCleanedSPN,
                            final String extPosCol,
                            final String shortTextCol,
                            final String amountCol) {

    // Rows are scanned from index 2 until the first absent row, and never past index 99. Because
    // CellAddress("B" + i) is one-based, row index i reads the cells of spreadsheet row i, which
    // is POI row i-1, and the null check tests that same row.
    for (int i = 2; i < 100; i++) {
      final CellAddress cellAddressExternalPosNR = new CellAddress(extPosCol + i);
      final CellAddress cellAddressShortText = new CellAddress(shortTextCol + i);
      final CellAddress cellAddressAmount = new CellAddress(amountCol + i);

      if (null == sheet.getRow(i - 1)) {
        break;
      }

      // A missing or non-text cell counts as empty, which sends the row to the short-text
      // fallback.
      final String supposedExternalPosNr = textValue(sheet, cellAddressExternalPosNR).orElse("");

      // When the external number matches, it wins and the short text is not read at all.
      final boolean containsExternalPosNr =
          StringUtils.isNotBlank(supposedExternalPosNr) && byExternalPosNr.containsKey(supposedExternalPosNr);

      if (containsExternalPosNr) {
        final Collection<MeasurementPosition> measurementPositionsByExtPosNr =
            byExternalPosNr.get(supposedExternalPosNr);

        // The amount is the sum of MeasurementHelper.FN_JUMBO_PROD over every position that shares
        // this number, starting from zero.
        final BigDecimal productByPosNr = measurementPositionsByExtPosNr
            .stream()
            .map(MeasurementHelper.FN_JUMBO_PROD)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        updateNumber(productByPosNr, sheet, cellAddressAmount);
      }
      else {
        // A blank short text gives the key "", which matches only positions whose cleaned
        // surrogate number is empty.
        final String supposedShortText = textValue(sheet, cellAddressShortText).orElse("");

        // position number is the first word of the short text, without leading zero and dots
        final String supposedCleanedSPN =
            StringUtils.remove(
                StringUtils.removeStart(
                    StringUtils.substringBefore(
                        supposedShortText,
                        " "), "0"), ".");

        // Example: the short text "01.2 Wall" gives "01.2", then "1.2", then "12", so it matches
        // positions whose cleaned surrogate number is "12". Here the leading zero is stripped
        // before the dots, which is the reverse of the order used for the index key.
        if (byCleanedSPN.containsKey(supposedCleanedSPN)) {
          final Collection<MeasurementPosition> measurementPositionsByPosNr = byCleanedSPN.get(supposedCleanedSPN);

          final BigDecimal productByPosNr = measurementPositionsByPosNr
              .stream()
              .map(MeasurementHelper.FN_JUMBO_PROD)
              .reduce(BigDecimal.ZERO, BigDecimal::add);

          updateNumber(productByPosNr, sheet, cellAddressAmount);
        }
      }
    }
  }


  /**
   * Returns empty when the row or the cell at the address does not exist, and otherwise defers to
   * the cell overload.
   */
  @Nonnull
  protected static Optional<String> textValue(@NonNull final Sheet sheet, @NonNull final CellAddress cellAddress) {

    final Row row = sheet.getRow(cellAddress.getRow());

    if (null != row) {

      final Cell cell = row.getCell(cellAddress.getColumn());

      if (null != cell) {
        return textValue(cell);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns only text that callers can match against: string values, raw numeric values and cached
   * string results of formulas.
   */
  @Nonnull
  protected static Optional<String> textValue(@NonNull final Cell cell) {

    switch (cell.getCellType()) {

      case STRING:
        return Optional.of(cell.getStringCellValue());

      case NUMERIC:
        // The raw stored value is used instead of the displayed format, so a number entered as 12
        // reads "12" whatever the cell format. The cast requires a cell from an XSSF workbook.
        return Optional.of(((XSSFCell) cell).getRawValue());

      // Boolean cells yield an empty result.
      case BOOLEAN:
        break;

      // Only a cached string result is returned, and cached numeric or error results yield an
      // empty result. Any other cached type logs a warning and also yields an empty result.
      case FORMULA:
        final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();

        if (cachedFormulaResultType == CellType.ERROR) {
          cell.getErrorCellValue();
        }
        else if (cachedFormulaResultType == CellType.STRING) {
          return Optional.of(cell.getStringCellValue());
        }
        else if (cachedFormulaResultType == CellType.NUMERIC) {
          // numeric formula results are not returned as text
        }
        else {
          log.warn("TODO: {}", cell.getCellType().name());
        }
        break;

      case ERROR:
        // Error cells are logged with their error code and yield an empty result.
        log.warn("ERROR Cell: {}", cell.getErrorCellValue());
        break;

      default:
        // Blank cells end up here, and for a blank cell POI returns an empty string, so the result
        // is present but empty.
        return Optional.of(cell.getStringCellValue());
    }

    return Optional.empty();
  }
}

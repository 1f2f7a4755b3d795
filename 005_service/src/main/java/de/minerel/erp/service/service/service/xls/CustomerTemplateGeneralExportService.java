package de.minerel.erp.service.service.service.xls;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.jpa.customer.ContactPerson;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Universal XLS customer template population service.
 * <br>
 * This service is not asked on name but on the {@link ECustomerTemplateAlgorithm#GENERAL} algorithm.
 */
@Log4j2
@Service
public class CustomerTemplateGeneralExportService extends CustomerTemplateExportService {


    /**
     * Fields in the Excel template that can be mapped to.
     */
    private enum Field {

        SURROGATE_POSITION_NUMBER,
        EXTERNAL_POSITION_NUMBER,
        AMOUNT_IN_MEASUREMENTS,
        REMARKS_MEASUREMENT_NUMBERS

    }


    @Nonnull
    private static final Map<String, Field> FIELD_MAPPING;

    static {

        final Map<String, Field> htInternal = ImmutableMap.<String, Field>builder()
                .put("PosNr", Field.SURROGATE_POSITION_NUMBER)
                .put("Externe PosNr", Field.EXTERNAL_POSITION_NUMBER)
                .put("Menge in Aufmassen", Field.AMOUNT_IN_MEASUREMENTS)
                .put("Aufmasse", Field.REMARKS_MEASUREMENT_NUMBERS)
                .build();

        FIELD_MAPPING = ImmutableMap.copyOf(htInternal);

    }


    public static final int POSITIONS_HEADER = 9;


    @Override
    @Nonnull
    public ECustomerTemplateAlgorithm algorithm() {
        return ECustomerTemplateAlgorithm.GENERAL;
    }


    @Override
    @Nonnull
    public String mediaType() {
        return "application/octet-stream";
    }


    /**
     * An XLS file that holds positions.
     *
     * @param bis                  input stream to read from which is a kind of template
     * @param bos                  the whole document including header, logo and necessary stuff as well as the positions table is written into the given output stream
     * @param stage                the stage instance with all necessary information to create a correct XLS worksheet
     * @param measurementPositions the measurement positions whose amounts are written into the template
     * @return a Boolean value if the document was successfully created
     * @throws IOException in case of any error
     */
    @Override
    public boolean detailXLS(@NonNull final InputStream bis,
                             @NonNull final OutputStream bos,
                             @NonNull final Quotation stage,
                             @NonNull final String projectNumber,
                             @NonNull final String orderNumber,
                             @NonNull final String orderText,
                             @NonNull final Iterable<MeasurementPosition> measurementPositions) throws IOException {

        // The whole template is loaded into memory; the stream is read but not closed here.
        final XSSFWorkbook workbook = new XSSFWorkbook(bis);
        // The template must contain a sheet named exactly "Vertrag", otherwise this yields null
        // and the header writes fail.
        final XSSFSheet sheetToPopulate = workbook.getSheet("Vertrag");

        final String stageNumber = stage.getQNumber();

        final ContactPerson contactPerson = stage.getContactPerson();
        final String contactPersonName = null != contactPerson
                ? StringUtils.trimToEmpty(contactPerson.getFirstName()) + " " + StringUtils.trimToEmpty(contactPerson.getLastName())
                : "";

        // Distinct measurement numbers across all positions, sorted as strings, e.g. "M10,M2" for
        // M2 and M10, since "M10" sorts before "M2".
        final String measurementNumbers = Streams.stream(measurementPositions)
                .map(MeasurementPosition::getMeasurement)
                .filter(Objects::nonNull)
                .map(Measurement::getMeasurementNumber)
                .filter(Objects::nonNull)
                .sorted()
                .distinct()
                .collect(Collectors.joining(","));

        // Header values go into fixed cells B2 to B7, so the template's header layout must keep
        // these addresses.
        updateText(stageNumber, sheetToPopulate, new CellAddress("B2"));
        updateText(orderText, sheetToPopulate, new CellAddress("B3"));
        updateText(measurementNumbers, sheetToPopulate, new CellAddress("B4"));
        updateText(projectNumber, sheetToPopulate, new CellAddress("B5"));
        updateText(contactPersonName, sheetToPopulate, new CellAddress("B6"));
        updateText(orderNumber, sheetToPopulate, new CellAddress("B7"));

        // Columns are resolved by header text, so template columns may move as long as the header
        // labels stay the same.
        final Map<Field, Integer> fieldColumns = fieldColumns(sheetToPopulate);

        populate(sheetToPopulate, fieldColumns, measurementPositions);

        // Forces Excel to recalculate formulas on open so totals reflect the amounts written
        // below.
        workbook.setForceFormulaRecalculation(true);

        workbook.write(bos);

        return true;
    }


    @Nonnull
    private Pair<Integer, Integer> populate(@NonNull final XSSFSheet sheetToPopulate,
                                            @NonNull final Map<Field, Integer> fieldColumns,
                                            @NonNull final Iterable<MeasurementPosition> measurementPositions) {

        // Groups positions by surrogate position number; a null number would make Multimaps.index
        // throw.
        final Multimap<String, MeasurementPosition> measurementPositionsBySPN =
                Multimaps.index(measurementPositions, MeasurementPosition::getSurrogatePositionNumber);

        final Set<String> surrogatePositionNumbers = measurementPositionsBySPN.keySet();

        // the rows where external position numbers are available
        final Map<String, Integer> rowPositionsExternalPosNr = rowPositions(sheetToPopulate, fieldColumns.getOrDefault(Field.EXTERNAL_POSITION_NUMBER, -1));

        // the rows where the surrogate position numbers are available
        final Map<String, Integer> rowPositionsSurrogatePosNr = rowPositions(sheetToPopulate, fieldColumns.getOrDefault(Field.SURROGATE_POSITION_NUMBER, -1));

        final AtomicInteger successCounter = new AtomicInteger();

        // Each surrogate number is handled once, summing all its positions into a single template
        // row.
        surrogatePositionNumbers.forEach(surrogatePositionNumber -> {

            // find the correct row where to write the summed amount from the measurements
            // by either using the surrogate position number or the external position number
            final Iterable<MeasurementPosition> measurementPositionsForSPN = measurementPositionsBySPN.get(surrogatePositionNumber);

            if (!Iterables.isEmpty(measurementPositionsForSPN)) {

                // Only the first position's external number is used as a fallback key, so all
                // positions of one surrogate number are assumed to share it.
                final MeasurementPosition firstMeasurementPosition = measurementPositionsForSPN.iterator().next();

                final String positionNumberExternal = firstMeasurementPosition.getPositionNumberExternal();

                @Nullable final Integer rowNumber;

                // The surrogate number takes precedence; the external number is only consulted
                // when no row carries the surrogate number.
                if (rowPositionsSurrogatePosNr.containsKey(surrogatePositionNumber)) {
                    rowNumber = rowPositionsSurrogatePosNr.get(surrogatePositionNumber);
                } else if (rowPositionsExternalPosNr.containsKey(positionNumberExternal)) {
                    rowNumber = rowPositionsExternalPosNr.get(positionNumberExternal);
                } else {
                    rowNumber = null;
                }

                if (null != rowNumber) {

                    final Integer cellNumberAmount = fieldColumns.get(Field.AMOUNT_IN_MEASUREMENTS);

                    if (null != cellNumberAmount) {

                        // sum the amount from the measurements and write it to the correct row
                        final BigDecimal sum = measurementPositionsBySPN.get(surrogatePositionNumber).stream()
                                .map(MeasurementPosition::getProduct)
                                .filter(Objects::nonNull)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        final XSSFRow row = sheetToPopulate.getRow(rowNumber);

                        updateNumber(sum, row, cellNumberAmount);

                        // The counter rises once per column written, so one row may count twice
                        // and the error count below can turn negative.
                        successCounter.incrementAndGet();

                    }

                    final Integer cellNumberMeasurementNumbers = fieldColumns.get(Field.REMARKS_MEASUREMENT_NUMBERS);

                    if (null != cellNumberMeasurementNumbers) {

                        // Here the numbers are joined with ", " per row, unlike the "," used for
                        // the header cell.
                        final String measurementNumbers = measurementPositionsBySPN.get(surrogatePositionNumber).stream()
                                .map(MeasurementPosition::getMeasurement)
                                .filter(Objects::nonNull)
                                .map(Measurement::getMeasurementNumber)
                                .sorted(StringUtils::compare)
                                .filter(Objects::nonNull)
                                .reduce((l, r) -> l + ", " + r)
                                .orElse("");

                        final XSSFRow row = sheetToPopulate.getRow(rowNumber);

                        updateText(measurementNumbers, row, cellNumberMeasurementNumbers);

                        successCounter.incrementAndGet();
                    }

                }
            }

        });

        // Expected is one per surrogate number, e.g. 3 numbers with 4 successful writes give
        // success 4 and error -1.
        final int expected = surrogatePositionNumbers.size();
        final int success = successCounter.get();
        final int error = expected - success;

        return Pair.of(success, error);
    }


    /**
     * Get the positions (name to number mapping) row and return it as a map.
     *
     * @param sheet the sheet to work on
     * @return a map of detected fields
     */
    @Nonnull
    private Map<Field, Integer> fieldColumns(@NonNull final XSSFSheet sheet) {

        // Row index 9 is zero based, i.e. row 10 as shown in Excel, and must exist or getRow
        // returns null.
        final XSSFRow row = sheet.getRow(POSITIONS_HEADER);

        final Map<String, Integer> cellContent = Maps.newHashMap();

        // Later cells with the same label overwrite earlier ones, so the rightmost duplicate
        // header wins.
        row
                .cellIterator()
                .forEachRemaining(cell -> cellContent.put(textValue(cell).orElse(""), cell.getColumnIndex()));

        final Map<Field, Integer> fieldPositions = Maps.newHashMap();
        // A label missing from the header is left out of the map, so the null checks in
        // populate skip that field.
        FIELD_MAPPING.forEach((key, value) -> {
            if (cellContent.containsKey(key)) {
                fieldPositions.put(value, cellContent.get(key));
            }
        });
        return ImmutableMap.copyOf(fieldPositions);
    }


    /**
     * Get the position numbers from the given column.
     *
     * @param sheet  the sheet to work on
     * @param column the column holding the position numbers
     * @return a map of rows
     */
    @Nonnull
    private Map<String, Integer> rowPositions(@NonNull final XSSFSheet sheet,
                                              final int column) {

        // Keyed by cell text; if a position number appears in several rows, the last row iterated
        // wins.
        final Map<String, Integer> cellContent = Maps.newHashMap();

        sheet
                .forEach(row -> {

                    // The header row itself is included, so its label could also match as a key.
                    if (row.getRowNum() >= POSITIONS_HEADER) {

                        // A column of -1 stands for a missing header label and yields no cell.
                        final Cell cell = column >= 0 ? row.getCell(column) : null;

                        if (null != cell) {
                            cellContent.put(textValue(cell).orElse(""), row.getRowNum());
                        }

                    }

                });

        return ImmutableMap.copyOf(cellContent);
    }


    private static void apply(final XSSFSheet sheet,
                              final Multimap<String, MeasurementPosition> byExternalPosNr,
                              final Multimap<String, MeasurementPosition> byCleanedSPN,
                              final String extPosCol,
                              final String shortTextCol,
                              final String amountCol) {

        // loop over row numbers, from 2 to 99
        // we cannot iterate over all rows because that stuff normally have more rows with other values included at the end
        // --> if it breaks you have to change that part of the code!
        for (int i = 2; i < 100; i++) {

            final CellAddress cellAddressExternalPosNR = new CellAddress(extPosCol + i);
            final CellAddress cellAddressShortText = new CellAddress(shortTextCol + i);

            final CellAddress cellAddressAmount = new CellAddress(amountCol + i);

            // Stops at the first missing row, so a gap in the template ends the scan early.
            if (null == sheet.getRow(i)) {
                break;
            }

            // get supposed external position number
            final String supposedExternalPosNr = textValue(sheet, cellAddressExternalPosNR).orElse("");

            // check if that external position number exists in the measurement positions
            final boolean containsExternalPosNr =
                    StringUtils.isNotBlank(supposedExternalPosNr)
                            && byExternalPosNr.containsKey(supposedExternalPosNr);

            // A match on the external position number wins; the short text is only parsed when
            // that fails.
            if (containsExternalPosNr) {

                // get all measurement positions with that external position number
                final Collection<MeasurementPosition> measurementPositionsByExtPosNr = byExternalPosNr.get(supposedExternalPosNr);

                // we format the whole summed value as number format
                final BigDecimal productByPosNr = measurementPositionsByExtPosNr.stream()
                        .map(MeasurementHelper.FN_JUMBO_PROD)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                updateNumber(productByPosNr, sheet, cellAddressAmount);

            } else {
                // else we try to derive the position number at the beginning of the short text string

                final String supposedShortText = textValue(sheet, cellAddressShortText).orElse("");

                // we take the first therm of the short text, break it on spaces
                final String supposedCleanedSPN = StringUtils.remove(
                        StringUtils.removeStart(
                                StringUtils.substringBefore(supposedShortText, " "),
                                "0"
                        ),
                        ".");

                if (byCleanedSPN.containsKey(supposedCleanedSPN)) {

                    final Collection<MeasurementPosition> measurementPositionsByPosNr = byCleanedSPN.get(supposedCleanedSPN);

                    // we format the whole summed value as number format
                    final BigDecimal productByPosNr = measurementPositionsByPosNr.stream()
                            .map(MeasurementHelper.FN_JUMBO_PROD)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    updateNumber(productByPosNr, sheet, cellAddressAmount);

                }

            }

        }

    }


    @Nonnull
    protected static Optional<String> textValue(@NonNull final Sheet sheet,
                                                @NonNull final CellAddress cellAddress) {

        final Row row = sheet.getRow(cellAddress.getRow());
        if (null != row) {

            final Cell cell = row.getCell(cellAddress.getColumn());

            if (null != cell) {
                return textValue(cell);
            }

        }

        return Optional.empty();
    }


    @Nonnull
    protected static Optional<String> textValue(@NonNull final Cell cell) {

        // Only text-like values produce a result; booleans, errors and non-text formula results
        // yield empty.
        switch (cell.getCellType()) {

            case FORMULA:

                final CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (cachedFormulaResultType == CellType.ERROR) {
                    // The error value is read but discarded, so error formulas also yield empty.
                    cell.getErrorCellValue();
                } else if (cachedFormulaResultType == CellType.STRING) {
                    return Optional.of(cell.getStringCellValue());
                } else if (cachedFormulaResultType == CellType.NUMERIC) {
                    // numeric formula results yield no text
                } else {
                    log.warn("TODO: {}", cell.getCellType().name());
                }
                break;

            case ERROR:
                log.warn("ERROR Cell: {}", cell.getErrorCellValue());
                break;

            case BOOLEAN:
                break;

            case NUMERIC:
                // The raw stored value is used so numbers keep their stored form, e.g. "10" rather
                // than "10.0" as formatted by a double.
                return Optional.of(((XSSFCell) cell).getRawValue());

            case STRING:
                // fall-through
            default:
                // Blank cells also land here and return their string value.
                return Optional.of(cell.getStringCellValue());

        }

        return Optional.empty();
    }


}

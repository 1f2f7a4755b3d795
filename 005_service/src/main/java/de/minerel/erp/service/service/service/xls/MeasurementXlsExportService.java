/*
 * Builds a streamed Excel workbook with one sheet that lists measurement exports: a header row,
 * then one row per MeasurementExport. The column layout lives in the MeasurementColumn enum. Each
 * constant holds a header label, a zero-based sheet column, an extractor that turns a
 * MeasurementExport into a cell value, and a MeasurementColType that picks the cell writer.
 * detailXLS walks the columns once to set widths, once to write the header, and once per streamed
 * item. It translates Translatable values through MessageService before writing. The workbook is
 * returned unwritten, so writing it out is left to the caller.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;

import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.internal.measurement.MeasurementExport;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("MagicNumber")
@Service
public class MeasurementXlsExportService
    extends AbstractXlsExportService {

  @SuppressWarnings("NonConstantLogger")
  private final static Logger log = LogManager.getLogger(MeasurementXlsExportService.class);
  /**
   * Turns Translatable cell values into display text via getDE while detailXLS fills the detail
   * rows.
   */
  private final MessageService messageService;

  @Autowired
  public MeasurementXlsExportService(final MessageService messageService) {

    super();
    this.messageService = messageService;
  }

  /**
   * Cell kinds for the export columns. Each carries a CharMatcher from the parent service, which
   * text() uses to filter characters, and detailXLS switches on it to choose between createText
   * and createNumber.
   */
  enum MeasurementColType {
    NON_DECIMAL(AbstractXlsExportService.INT),
    DECIMAL(AbstractXlsExportService.DEC),
    TEXT(AbstractXlsExportService.STR_TECH);

    private final CharMatcher charMatcher;

    MeasurementColType(final CharMatcher charMatcher) {

      this.charMatcher = charMatcher;
    }

    public CharMatcher getCharMatcher() {

      return this.charMatcher;
    }
  }

  /**
   * Column definitions for the export sheet. values() order drives width setting, header writing
   * and per-row writing, while index picks the actual sheet column. Every constant declares TEXT,
   * so each cell goes through createText, and the number and date extractors produce preformatted
   * strings.
   */
  @SuppressWarnings("UnnecessaryLambda")
  private enum MeasurementColumn {
    COST_CENTER("KST", 0, i -> text(i.getCostCenter(), 10, MeasurementColType.TEXT), MeasurementColType.TEXT),
    MEASUREMENT_NUMBER("Aufmaß Nr.", 1, i -> text(i.getMeasurementNumber(), 10, MeasurementColType.TEXT), MeasurementColType.TEXT),
    QUOTATION_NUMBER("Angebots Nr.", 2, i -> text(i.getQuotationNumber(), 20, MeasurementColType.TEXT), MeasurementColType.TEXT),
    /**
     * Returns the getter result as is rather than a String. detailXLS translates it when it is
     * Translatable and writes an empty cell when it ends up being neither that nor a String.
     */
    MEASUREMENT_STATE("Aufmaß Status", 3, MeasurementExport::getMeasurementState, MeasurementColType.TEXT),
    RELEASE_ORDER_NAME("Abrufbezeichnung", 4, i -> text(i.getReleaseOrderName(), 50, MeasurementColType.TEXT), MeasurementColType.TEXT),
    CONSTRUCTION_SITE("Bauvorhaben", 5, i -> text(i.getConstructionSite(), 50, MeasurementColType.TEXT), MeasurementColType.TEXT),
    PROJECT_EXECUTION_FROM("Ausführung von", 6, i -> date(i.getProjectExecutionStartDate(), AbstractXlsExportService.GERMAN_FULL_DATE), MeasurementColType.TEXT),
    PROJECT_EXECUTION_TO("Ausführung bis", 7, i -> date(i.getProjectExecutionEndDate(), AbstractXlsExportService.GERMAN_FULL_DATE), MeasurementColType.TEXT),
    ACCOUNTING_MONTH("Abrechnungsmonat", 8, i -> date(i.getAccountingMonth(), AbstractXlsExportService.GERMAN_MM_YYYY), MeasurementColType.TEXT),
    WAGE_OVERALL("Gesamtlohn", 9, i -> number(i.getSquadWageOverall()), MeasurementColType.TEXT),
    VALUE_OVERALL("Gesamtwert", 10, i -> number(i.getValueOverall()), MeasurementColType.TEXT),
    MATERIAL_SELLING_PRICE_OVERALL("Material VK", 11, i -> number(i.getMaterialSellingPriceOverall()), MeasurementColType.TEXT),
    MATERIAL_PURCHASE_PRICE_OVERALL("Material EK", 12, i -> number(i.getMaterialPurchasePriceOverall()), MeasurementColType.TEXT),
    COMPANY_WAGE_OVERALL("Firmenlohn", 13, i -> number(i.getCompanyWageOverall()), MeasurementColType.TEXT),
    INTERNAL_WAGE_OVERALL("Gesamtlohn (kalkuliert)", 14, i -> number(i.getInternalWageOverall()), MeasurementColType.TEXT),
    /**
     * These three values are derived by MeasurementHelper from the whole export item rather than
     * read from a single getter.
     */
    COMPANY_WAGE_PLUS_MATERIAL_SELLING_PRICE("Firmenlohn + Mat VK", 16, i -> number(MeasurementHelper.notAccountedSellingPrice(i)), MeasurementColType.TEXT),
    COMPANY_WAGE_PLUS_MATERIAL_PURCHASE_PRICE("Firmenlohn + Mat EK", 17, i -> number(MeasurementHelper.notAccountedPurchasePrice(i)), MeasurementColType.TEXT),
    WAGE_FACTOR("Lohnfaktor", 18, i -> number(MeasurementHelper.wageFactor(i)), MeasurementColType.TEXT),
    INVOICE_NUMBER("Rechnungs Nr.", 19, i -> text(i.getInvoiceNumber(), 10, MeasurementColType.TEXT), MeasurementColType.TEXT),
    /**
     * digit writes the id as plain decimal text, with no rounding to two decimals and no
     * NUMBER_FORMAT, unlike the number columns.
     */
    PSS_RELEASE_ORDER_ID("PSS ID", 20, i -> digit(i.getPssReleaseOrderId()), MeasurementColType.TEXT),
    PSS_RELEASE_ORDER_STATE("PSS Status", 21, i -> text(i.getPssReleaseOrderState(), 50, MeasurementColType.TEXT), MeasurementColType.TEXT),
    ASSIGNED_USER_FULL_NAME("Mitarbeiter", 22, i -> text(i.getAssignedUserFullName(), 50, MeasurementColType.TEXT), MeasurementColType.TEXT),
    PERSON_RESPONSIBLE_AT_CUSTOMER("Sachbearbeiter", 23, i -> text(i.getPersonResponsibleAtCustomer(), 50, MeasurementColType.TEXT), MeasurementColType.TEXT),
    ADDENDUM_NUMBER("Nachtrag", 24, i -> text(i.getAddendumNumbers(), 100, MeasurementColType.TEXT), MeasurementColType.TEXT),
    MEASUREMENT_TYPE("Aufmaß Art", 25, MeasurementExport::getMeasurementType, MeasurementColType.TEXT);

    private final String                           name;
    private final int                              index;
    private final Function<MeasurementExport, Object> fn;
    private final MeasurementColType               measurementColType;

    @Nonnull
    private static String text(@Nullable final String input, final int maxLength, @NonNull final MeasurementColType text) {

      final String originalValue = MoreObjects.firstNonNull(input, "");
      final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);
      return StringUtils.left(cleanedValue, maxLength);
    }

    @Nonnull
    private static String date(@Nullable final LocalDate localDate, @NonNull final DateTimeFormatter formatter) {

      return null != localDate ? formatter.format(localDate) : "";
    }

    /**
     * index is the zero-based sheet column the value goes to and does not depend on declaration
     * order.
     */
    MeasurementColumn(final String name, final int index, final Function<MeasurementExport, Object> fn, final MeasurementColType measurementColType) {

      this.name = name;
      this.index = index;
      this.fn = fn;
      this.measurementColType = measurementColType;
    }

    @Nonnull
    private static String number(@Nullable final BigDecimal value) {

      final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
      final BigDecimal valueWithScale = safeBigDecimal.setScale(2, RoundingMode.HALF_UP);
      return AbstractXlsExportService.NUMBER_FORMAT.format(valueWithScale);
    }

    @Nonnull
    private static String digit(@Nullable final Long value) {

      if (null == value) {
        return "";
      }
      return Long.toString(value);
    }

    public String getName() {

      return this.name;
    }

    public int getIndex() {

      return this.index;
    }

    public Function<MeasurementExport, Object> getFn() {

      return this.fn;
    }

    public MeasurementColType getMeasurementColType() {

      return this.measurementColType;
    }
  }

  @Nonnull
  public SXSSFWorkbook detailXLS(@NonNull final Stream<MeasurementExport> exportMeasurements, @NonNull final String sheetName) {

    final SXSSFWorkbook workbook = new SXSSFWorkbook();
    // The streaming workbook spills rows to temporary files, and this makes those files
    // compressed, trading CPU time for disk space.
    workbook.setCompressTempFiles(true);

    final SXSSFSheet sheet = workbook.createSheet(sheetName);
    // Only the last 100 rows stay in memory. Older rows are flushed to the temporary file and can
    // no longer be reached through the sheet, so rows have to be written strictly in order.
    sheet.setRandomAccessWindowSize(100);

    final Font topHeaderFont = workbook.createFont();
    topHeaderFont.setBold(true);

    final Font detailsFoont = workbook.createFont();
    detailsFoont.setBold(false);

    for (final MeasurementColumn measurementColumn : MeasurementColumn.values()) {
      // Width is measured in 1/256 of a character, so 3750 gives each column about 14.6
      // characters.
      sheet.setColumnWidth(measurementColumn.index, 3750);
    }

    final CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setFont(topHeaderFont);

    final CellStyle detailsStyle = workbook.createCellStyle();
    detailsStyle.setFont(detailsFoont);

    // The number and formula styles are created up front because createNumber receives them
    // through cellStyles. The text path only uses headerStyle and detailsStyle.
    final CellStyles cellStyles = CellStyles.create(headerStyle, detailsStyle, CellStyles.decimal0CellStyle(sheet, detailsStyle), CellStyles.decimal2CellStyle(sheet, detailsStyle),
                                                    CellStyles.formulaCellStyle(sheet, detailsStyle));

    // A mutable counter object is needed because the forEach lambda can only capture effectively
    // final locals. The same instance goes to newRow for the header and for every detail row.
    final AtomicInteger rowNum = new AtomicInteger();

    final SXSSFRow detailsHeader = newRow(sheet, rowNum);

    for (final MeasurementColumn measurementColumn : MeasurementColumn.values()) {

      // Header cells are placed by each column's index, so they line up with the detail cells
      // written under the same index.
      createText(headerStyle, measurementColumn.name, detailsHeader, measurementColumn.index);
    }

    exportMeasurements.forEach(measurementExport -> {

      final SXSSFRow detailRow = newRow(sheet, rowNum);
      for (final MeasurementColumn measurementColumn : MeasurementColumn.values()) {
        final MeasurementColType measurementColType = measurementColumn.getMeasurementColType();
        final Object value = measurementColumn.getFn().apply(measurementExport);

        final Object valueToUse;
        // Translation happens before the type check below, so a translated value counts as a
        // String.
        if (value instanceof Translatable) {
          valueToUse = this.messageService.getDE((Translatable) value);
        } else {
          valueToUse = value;
        }
        // Only a String reaches a text cell and only a BigDecimal reaches a numeric cell. Any
        // other value is written as an empty string or as zero respectively.
        switch (measurementColType) {
          case NON_DECIMAL:
          case TEXT: {
            final String stringValue = valueToUse instanceof String ? (String) valueToUse : "";
            createText(detailsStyle, stringValue, detailRow, measurementColumn.index);
            break;
          }
          case DECIMAL: {
            final BigDecimal bdValue = valueToUse instanceof BigDecimal ? (BigDecimal) valueToUse : BigDecimal.ZERO;
            createNumber(cellStyles, bdValue, detailRow, measurementColumn.index);
            break;
          }
          default:
            break;
        }
      }
    });

    sheet.setDisplayGridlines(true);
    return workbook;
  }
}

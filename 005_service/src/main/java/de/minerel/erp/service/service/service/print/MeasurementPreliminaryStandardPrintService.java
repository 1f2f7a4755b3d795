/*
 * Renders a preliminary standard measurement print as a landscape A4 PDF and returns its bytes.
 * generatePDF builds every table first: a two-part header, a footer, a details table with one row
 * per position, and a discount summary. It then hands the details and discount tables to the
 * inherited page planner, which maps page numbers to what is drawn there. Each planned page is
 * created, the header list drawn at its top and its assigned tables stacked below. writeMeta then
 * receives the footer and the document is saved to a byte array. The column definitions made in
 * generatePDF drive standardDetails: each column carries a text function and a numeric value
 * function, and its flag decides which one fills the cell.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.ECellPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.print.AddendumGroupPrice;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionPrintPreliminaryStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPreliminaryStandardPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintPreliminaryStandard;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * Spring service bean; the two type arguments bind the inherited print machinery to the
 * preliminary standard print model and its configuration.
 */
@Service
public class MeasurementPreliminaryStandardPrintService
        extends MeasurementPrintService<MeasurementPrintPreliminaryStandard, MeasurementPreliminaryStandardPrintConfiguration> {

    /**
     * Layout settings passed to PrintHelper.printSetup, from which the measurement-specific logo
     * padding, logo height and logo buffer getters are read.
     */
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * Unlike the other three arguments, printLayoutConfig carries no Lombok null check, so a null
     * value is not rejected when the bean is constructed.
     */
    protected MeasurementPreliminaryStandardPrintService(
            @NonNull
            final UserService userService,
            @NonNull
            final DateTimeHelperService dateTimeHelperService,
            @NonNull
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Any IOException from building, drawing or saving is rethrown as UncheckedIOException, and
     * the try-with-resources closes the document on success and on failure alike.
     */
    @Nonnull
    @Override
    public byte[] generatePDF(
            @NonNull
            final MeasurementPrintPreliminaryStandard measurementPrint,
            @NonNull
            final MeasurementPreliminaryStandardPrintConfiguration printConfiguration,
            @NonNull
            final EPrintFontSize printFontSize,
            @NonNull
            final ConfigurationCompany configurationCompany) {

        // Width and height are swapped so that A4 height becomes the page width, giving a
        // landscape page of about 842 by 595 points; this box is used for every page and for
        // sizing the tables.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

        // The PDDocument has to stay open until save runs at the end of this block; the
        // try-with-resources closes it afterwards.
        try (final PDDocument document = document(measurementPrint, printConfiguration)) {

            // The print setup supplies fonts, font sizes and the logo bytes for this company; the
            // three method references pick the measurement variants of logo padding, logo height
            // and logo buffer from the layout config.
            final PrintSetup printSetup = PrintHelper.printSetup(this.printLayoutConfig,
                                                                 configurationCompany,
                                                                 printFontSize,
                                                                 document,
                                                                 PrintLayoutConfig::getMeasurementLogoPadding,
                                                                 PrintLayoutConfig::getMeasurementLogoHeight,
                                                                 PrintLayoutConfig::getMeasurementLogoBuffer);

            final Table footer = footer(printConfiguration, printSetup, mediaBox);
            final List<Table> headers = header(measurementPrint, document, mediaBox, printSetup);
            // Combined height of both header tables; the same list is drawn by printHeader on
            // every page, so this height is reserved at the top of each one.
            final float headerHeight = height(headers);
            final float footerHeight = footer.getHeight();
            // The room left for tables on a page, computed once and reused for all pages because
            // every page gets the same header list.
            final float maxDetailsHeight = maxDetailsHeight(mediaBox, headerHeight, footerHeight, 0);
            // With PRINT_REDUCED_SURROGATE_POSITION_NUMBER set, only the Position column switches
            // to the reduced number; value cells in standardDetails are still keyed by the full
            // surrogate position number.
            final boolean printReducedSPN = Iterables
                    .contains(printConfiguration.getBooleanPrintOptions(),
                              EBooleanPrintOption.PRINT_REDUCED_SURROGATE_POSITION_NUMBER);
            final Function<MeasurementPositionPrintPreliminaryStandard, String> surrogatePositionNumberFN = printReducedSPN
                    ? MeasurementPositionPrintPreliminaryStandard::getSurrogatePositionNumberReduced
                    : MeasurementPositionPrintPreliminaryStandard::getSurrogatePositionNumber;

            // Column order here is the order on paper. Widths are 0.125, 0.0625, 0.0625, 0.25,
            // 0.0625 and 0.0625, adding up to 0.625. Columns flagged true (Menge, EP in EUR, GP in
            // EUR) become numeric value cells fed by the value function and keyed by their
            // EValueSource. The other columns show the text function, and their value function
            // returns zero with EValueSource.IGNORE as a placeholder.
            final Iterable<PrintColumn<MeasurementPositionPrintPreliminaryStandard>> columns =
                    ImmutableList.of(column("Position",
                                            0.125F,
                                            false,
                                            surrogatePositionNumberFN,
                                            i -> BigDecimal.ZERO,
                                            EValueSource.IGNORE),
                                     column("Menge",
                                            0.0625F,
                                            true,
                                            item -> nullSafeString(item.getProduct()),
                                            item -> BigDecimalHelper.nullSafeScale(item.getProduct(), 3),
                                            EValueSource.PRODUCT),
                                     column("Einheit",
                                            0.0625F,
                                            false,
                                            MeasurementPositionPrintPreliminaryStandard::getUnit,
                                            i -> BigDecimal.ZERO,
                                            EValueSource.IGNORE),
                                     column("Art der Leistung",
                                            0.25F,
                                            false,
                                            item -> validText(item.getShortText()),
                                            i -> BigDecimal.ZERO,
                                            EValueSource.IGNORE),
                                     column("EP in EUR",
                                            0.0625F,
                                            true,
                                            item -> nullSafeString(item.getPricePerUnit()),
                                            MeasurementPositionPrintPreliminaryStandard::getPricePerUnit,
                                            EValueSource.PRICE_PER_UNIT),
                                     column("GP in EUR",
                                            0.0625F,
                                            true,
                                            item -> nullSafeString(item.getPriceAggregated()),
                                            MeasurementPositionPrintPreliminaryStandard::getPriceAggregated,
                                            EValueSource.PRICE_AGGREGATED));

            // Headline row plus one row per position; standardDetails uses each column flag to
            // choose between a text cell and a value cell.
            final Table details = standardDetails(measurementPrint, printSetup, columns, mediaBox);

            // The sum and discount block is built as a separate table, so the planner can place it
            // on its own after the details.
            final Table discounts = discounts(measurementPrint,
                                              mediaBox,
                                              printSetup);

            // The order in which tables are added is the order the planner receives them, so the
            // details come before the discounts.
            final ImmutableList.Builder<PrintPlanInput> allTablesBuilder = ImmutableList.builder();

            // Details are registered with false and 1, the discounts below with false and 0; both
            // get MARGIN_BETWEEN_TABLES.
            allTablesBuilder.add(PrintPlanInput.of("details",
                                                   details,
                                                   false,
                                                   1,
                                                   MARGIN_BETWEEN_TABLES));
            allTablesBuilder.add(PrintPlanInput.of("discounts",
                                                   discounts,
                                                   false,
                                                   0,
                                                   MARGIN_BETWEEN_TABLES));

            final Iterable<PrintPlanInput> allTables = allTablesBuilder.build();

            // The same maxDetailsHeight is passed for both height arguments. The result is keyed
            // by page number, and one key can hold several outputs.
            final Multimap<Integer, PrintPlanOutput> printPlan = printPlan(allTables,
                                                                           maxDetailsHeight,
                                                                           maxDetailsHeight);

            if (details.getRows().isEmpty()) {
                // Without detail rows a single page is added through printEmptyPage with an empty
                // list of tables, and the plan is not drawn.
                printEmptyPage(document,
                               mediaBox,
                               ImmutableList.of());
            } else {
                // Copying the keys into a TreeSet draws the pages in ascending page-number order,
                // whatever key order the multimap keeps; each key produces exactly one new PDPage.
                final Set<Integer> pages = Sets.newTreeSet(printPlan.keySet());
                for (final Integer pageNumber : pages) {
                    final PDPage pdPage = page(document,
                                               mediaBox);

                    // The outputs for one page are stacked top to bottom in the order the multimap
                    // returns them for that key.
                    final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

                    // The content stream is closed by try-with-resources before the next page is
                    // created and before writeMeta and save use the document; PDFBox needs a
                    // page's content stream closed before the document is saved.
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document,
                                                                                           pdPage)) {
                        // printHeader draws both header tables and returns the y coordinate from
                        // which the tables continue.
                        float yOffset = printHeader(contentStream,
                                                    pdPage,
                                                    headers);

                        // Add initial margin before the first table.
                        yOffset -= (10f);

                        // yOffset moves downward in PDF coordinates, where y grows upward. For
                        // each table the cursor first drops by its margin, the table is drawn with
                        // its top at the cursor, and the cursor then drops by the table height.
                        // Example: a header ending at 480 and the initial 10 give 470; a margin of
                        // 10 gives 460; a 200-point table then leaves 260.
                        for (final PrintPlanOutput printPlanOutput : printPlanOutputs) {
                            final Table table = printPlanOutput.getTable();
                            final float marginAfterTable = printPlanOutput.getMarginAfterTable();

                            yOffset -= marginAfterTable;
                            // Every table starts 20 points from the left page edge, whatever its
                            // width.
                            TableDrawer.builder()
                                       .page(pdPage)
                                       .contentStream(contentStream)
                                       .startX(20f)
                                       .startY(yOffset)
                                       .table(table)
                                       .build()
                                       .draw();
                            yOffset -= table.getHeight();
                        }
                    }
                }
            }

            // Runs once, after every page has been created, so it works on the final set of pages;
            // it receives the footer table built before planning.
            writeMeta(printSetup,
                      document,
                      footer);

            // The document is saved into memory while it is still open; the byte array is the
            // method's only output.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return outputStream.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Wraps the six settings in an anonymous PrintColumn whose getters return them unchanged,
     * except getTextFn. getTextFn appends StringUtils.trimToEmpty, so a padded or null text
     * becomes a trimmed non-null string: "  m2 " becomes "m2" and null becomes "". A new composed
     * function is built on each getTextFn call, and standardDetails makes that call once per cell.
     */
    @Nonnull
    private static PrintColumn<MeasurementPositionPrintPreliminaryStandard> column(
            @NonNull
            final String name,
            final float width,
            final boolean valueCell,
            @NonNull
            final Function<MeasurementPositionPrintPreliminaryStandard, String> textFn,
            @NonNull
            final Function<MeasurementPositionPrintPreliminaryStandard, BigDecimal> valueFn,
            @NonNull
            final EValueSource source) {
        return new PrintColumn<>() {
            @Nonnull @Override public String getName() {return name;}

            @Override public float getWidth() {return width;}

            @Override public boolean isValueCell() {return valueCell;}

            @Nonnull
            @Override
            public Function<MeasurementPositionPrintPreliminaryStandard, String> getTextFn() {return textFn.andThen(StringUtils::trimToEmpty);}

            @Nonnull
            @Override
            public Function<MeasurementPositionPrintPreliminaryStandard, BigDecimal> getValueFn() {return valueFn;}

            @Nonnull
            @Override
            public EValueSource getSource() {return source;}
        };
    }

    /**
     * Builds the two header tables drawn at the top of every page. The first has widths 0.15, 0.6
     * and 0.25 and holds the logo, the title Summenaufmaß and the overall value with discount. The
     * second has five widths (0.125, 0.3, 0.225, 0.15, 0.2) and four rows: order, release order,
     * contact with execution period, and measurement numbers. Both width lists sum to 1.0.
     */
    @Nonnull
    protected List<Table> header(
            @NonNull
            final MeasurementPrintPreliminaryStandard measurementPrintInfo,
            @NonNull
            final PDDocument document,
            @NonNull
            final PDRectangle mediaBox,
            @NonNull
            final PrintSetup printSetup) throws IOException {

        final byte[] logoBuffer = printSetup.getLogoBuffer();
        // The logo bytes come from the print setup; if they are not a readable image this call
        // throws and the whole PDF fails.
        final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");
        final Table.TableBuilder header1Builder = table(mediaBox, ImmutableList.of(0.15f, 0.6f, 0.25f));
        // The header total comes from the value with discount already in the print model, not from
        // the sum that discounts() computes from the group prices.
        final String valueOverallAsString = PrintHelper.asCurrency(measurementPrintInfo.getValueOverallWithDiscount(),
                                                                   "",
                                                                   true);
        // The logo cell has no padding except on the left, where the configured logo padding
        // applies; the image is capped at the configured logo height.
        final Row header1Row1 = Row.builder()
                                   .add(ImageCell.builder()
                                                 .horizontalAlignment(HorizontalAlignment.CENTER)
                                                 .padding(0)
                                                 .paddingLeft(printSetup.getLogoPaddingLeft())
                                                 .verticalAlignment(VerticalAlignment.MIDDLE)
                                                 .image(pdImageXObject)
                                                 .maxHeight(printSetup.getLogoHeight())
                                                 .borderWidth(NORMAL_BORDER_WIDTH)
                                                 .build())
                                   .add(titleCell(printSetup, "Summenaufmaß"))
                                   .add(titleCell(printSetup, valueOverallAsString))
                                   .build();
        header1Builder.addRow(header1Row1);

        // Only the release order name is trimmed to empty; the contact person below is passed to
        // headerCell as it comes.
        final String releaseOrderName = StringUtils.trimToEmpty(measurementPrintInfo.getReleaseOrderName());
        final String personResponsibleAtCustomer = measurementPrintInfo.getPersonResponsibleAtCustomer();

        final Table.TableBuilder header2Builder = table(mediaBox, ImmutableList.of(0.125f, 0.3f, 0.225f, 0.15f, 0.2f));

        final String orderDescriptionCustomer = measurementPrintInfo.getOrderDescriptionCustomer();
        final String orderNumber = measurementPrintInfo.getOrderNumber();

        // isNotBlank treats null, empty and whitespace-only text as not set, so such parts are
        // left out of both the label and the value.
        final boolean orderDescriptionSet = StringUtils.isNotBlank(orderDescriptionCustomer);
        final boolean orderNumberSet = StringUtils.isNotBlank(orderNumber);

        // The label and value lists are filled under the same conditions and in the same order.
        // Description "Hall 3" with number "4711" gives the label "Auftrag; Bestellnummer:" and
        // the value "Hall 3; 4711". A number alone gives "Bestellnummer:" and "4711". Neither
        // gives ":" and an empty value.
        final List<String> orderLabelParts = Lists.newArrayList();
        if (orderDescriptionSet) {
            orderLabelParts.add("Auftrag");
        }
        if (orderNumberSet) {
            orderLabelParts.add("Bestellnummer");
        }
        final String orderLabel = StringUtils.join(orderLabelParts, "; ");

        final List<String> orderValueParts = Lists.newArrayList();
        if (orderDescriptionSet) {
            orderValueParts.add(orderDescriptionCustomer);
        }
        if (orderNumberSet) {
            orderValueParts.add(orderNumber);
        }
        final String orderValue = StringUtils.join(orderValueParts, "; ");

        // The cells line up with the five widths: a label, its value, an empty spacer, a second
        // label and its value. TLB goes on each label cell, TB on the inner cells and TBR on the
        // last cell.
        final Row header2Row1 = Row.builder()
                                   .add(headerCell(printSetup, String.format("%s:", orderLabel), TLB))
                                   .add(headerCell(printSetup, orderValue, TB))
                                   .add(headerCell(printSetup, "", TB))
                                   .add(headerCell(printSetup, "Kostenträger:", TLB))
                                   .add(headerCell(printSetup, measurementPrintInfo.getQuotationNumber(), TBR))
                                   .build();
        // The second row keeps the five-cell layout but leaves the right-hand label and value
        // empty.
        final Row header2Row2 = Row.builder()
                                   .add(headerCell(printSetup, "Abruf:", TLB))
                                   .add(headerCell(printSetup, releaseOrderName, TB))
                                   .add(headerCell(printSetup, "", TB))
                                   .add(headerCell(printSetup, "", TLB))
                                   .add(headerCell(printSetup, "", TBR))
                                   .build();
        // Guava's lowerEndpoint and upperEndpoint throw IllegalStateException for an unbounded
        // side, so the execution range must be bounded on both ends; the result reads "from - to"
        // in German date format.
        final Range<LocalDate> projectExecutionRange = measurementPrintInfo.getProjectExecutionRange();
        final LocalDate projectExecutionFrom = projectExecutionRange.lowerEndpoint();
        final String projectExecutionFromString = DateTimeHelperService.germanDate(projectExecutionFrom);
        final LocalDate projectExecutionTo = projectExecutionRange.upperEndpoint();
        final String projectExecutionToString = DateTimeHelperService.germanDate(projectExecutionTo);
        final String projectExecutionRangeString = String.format("%s - %s", projectExecutionFromString, projectExecutionToString);
        final Row header2Row3 = Row.builder()
                                   .add(headerCell(printSetup, "Ansprechpartner:", TLB))
                                   .add(headerCell(printSetup, personResponsibleAtCustomer, TB))
                                   .add(headerCell(printSetup, "", TB))
                                   .add(headerCell(printSetup, "Ausführungszeitraum:", TLB))
                                   .add(headerCell(printSetup, projectExecutionRangeString, TBR))
                                   .build();
        // Guava's Joiner throws NullPointerException on a null element; an empty collection yields
        // an empty cell. Numbers 12 and 15 give "12, 15".
        final String measurementNumbersString = Joiner.on(", ").join(measurementPrintInfo.getMeasurementNumbers());
        // This row has only two cells; the value cell gets 4 as its last argument, and together
        // with the label cell that covers the five column widths.
        final Row header2Row4 = Row.builder()
                                   .add(headerCell(printSetup, "Aufmaßnummern:", TLB))
                                   .add(headerCell(printSetup, measurementNumbersString, TBR, 4))
                                   .build();

        header2Builder.addRow(header2Row1);
        header2Builder.addRow(header2Row2);
        header2Builder.addRow(header2Row3);
        header2Builder.addRow(header2Row4);
        // The list order is the drawing order, so the logo and title table sits above the order
        // details.
        return ImmutableList.of(header1Builder.build(), header2Builder.build());
    }

    /**
     * Creates the positions table: a headline of column names on DETAIL_BG_COLOR_HEADER, then one
     * row per position in getPositions() order with one cell per column. An empty position list
     * yields a table with only the headline.
     */
    @Nonnull
    private Table standardDetails(
            @NonNull
            final MeasurementPrintPreliminaryStandard measurementPrintStandard,
            @NonNull
            final PrintSetup printSetup,
            @NonNull
            final Iterable<PrintColumn<MeasurementPositionPrintPreliminaryStandard>> columns,
            @NonNull
            final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int fontSize = printSetup.getDetailsFontSize();
        final List<MeasurementPositionPrintPreliminaryStandard> measurementPositions = measurementPrintStandard
                .getPositions();
        // Widths, names and cells all follow the same column order, so the headline cells and the
        // data cells line up column by column.
        final Iterable<PrintColumn<MeasurementPositionPrintPreliminaryStandard>> columnsList = ImmutableList.copyOf(columns);
        final List<Float> columnWidths =
                ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getWidth).iterator());
        final List<String> columnNames =
                ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getName).iterator());

        final Table.TableBuilder tableBuilder = table(mediaBox, columnWidths);

        final Row.RowBuilder headlineBuilder = Row.builder()
                                                  .backgroundColor(DETAIL_BG_COLOR_HEADER);

        columnNames.forEach(item -> headlineBuilder.add(detailHeader(printSetup, item)));

        final Row headline = headlineBuilder.build();

        tableBuilder.addRow(headline);

        for (final MeasurementPositionPrintPreliminaryStandard measurementPositionPrintStandard : measurementPositions) {
            final Row.RowBuilder rowBuilder = Row.builder();

            // Both the text function and the value function run for every column, whatever the
            // flag selects, so a value function that throws breaks the print even in a text
            // column.
            columnsList.forEach(column -> {
                final boolean valueCell = column.isValueCell();
                final String text = column.getTextFn().apply(measurementPositionPrintStandard);
                final BigDecimal value = column.getValueFn().apply(measurementPositionPrintStandard);
                final EValueSource source = column.getSource();

                // Value cells are addressed by the full surrogate position number as row key and
                // the EValueSource constant name, such as PRICE_AGGREGATED, as column key. They
                // are right-aligned with ALL borders and hide zero values, and the text computed
                // above is not used for them.
                if (valueCell) {
                    final String rowKey = measurementPositionPrintStandard.getSurrogatePositionNumber();
                    final String columnKey = source.name();

                    rowBuilder.add(valueCell(printFonts.getRegular(),
                                             fontSize,
                                             rowKey,
                                             columnKey,
                                             value,
                                             source,
                                             HorizontalAlignment.RIGHT,
                                             ALL,
                                             ImmutableList.of(ECellPrintOption.HIDE_ZERO_VALUE)));
                } else {
                    // Text cells use the default details background and left alignment; the
                    // BigDecimal computed for them is discarded.
                    rowBuilder.add(descriptionCell(printFonts,
                                                   fontSize,
                                                   text,
                                                   DEFAULT_BG_COLOR_DETAILS,
                                                   HorizontalAlignment.LEFT));
                }
            });

            final Row detail = rowBuilder.build();
            tableBuilder.addRow(detail);
        }

        return tableBuilder.build();
    }

    /**
     * Builds the sum block under the details. It starts with the total before discount. Each
     * addendum group with a non-zero discount then adds a row with its aggregated price and a row
     * with its discount. The net total after discount and a line row close the block. The widths
     * 0.5, 0.0625 and 0.0625 are laid out against maxWidth(mediaBox), not the media box the other
     * tables receive.
     */
    @Nonnull
    private Table discounts(
            @NonNull
            final MeasurementPrintPreliminaryStandard measurementPrintPreliminaryStandard,
            @NonNull
            final PDRectangle mediaBox,
            @NonNull
            final PrintSetup printSetup) {
        final PrintFonts printFonts = printSetup.getPrintFonts();

        final Iterable<AddendumGroupPrice> groupPrices = measurementPrintPreliminaryStandard.getGroupPrices();
        final Iterable<Float> columnWidths =
                ImmutableList.of(0.5f, 0.0625f, 0.0625f);
        // With three widths this is 3, so the columnAmount - 2 passed below is 1.
        final int columnAmount = Iterables.size(columnWidths);
        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // The opening total is the model's value without discount as delivered, not a sum over the
        // group prices.
        final BigDecimal valueOverall = measurementPrintPreliminaryStandard.getValueOverallWithoutDiscount();
        final Row sumNetWithoutDiscountRow = Row.builder()
                                                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                                .add(descriptionCell(printSetup,
                                                                     DETAIL_TEXT_COLOR,
                                                                     "Summe in EUR:",
                                                                     HorizontalAlignment.RIGHT))
                                                .add(descriptionCell(printSetup,
                                                                     DETAIL_TEXT_COLOR,
                                                                     "",
                                                                     HorizontalAlignment.RIGHT))
                                                .add(descriptionCell(printSetup,
                                                                     DETAIL_TEXT_COLOR,
                                                                     PrintHelper.asString(valueOverall,
                                                                                          "",
                                                                                          true),
                                                                     HorizontalAlignment.RIGHT))
                                                .build();

        tableBuilder.addRow(sumNetWithoutDiscountRow);

        // getGroupPrices is traversed twice, here and in the sum below, so it must be an Iterable
        // that can be iterated more than once.
        for (final AddendumGroupPrice addendumGroupPrice : groupPrices) {
            // A missing addendum number falls back to 0 before it is turned into a title.
            final Long addendumNumber = MoreObjects.firstNonNull(addendumGroupPrice.getAddendumNumber(), 0L);
            final BigDecimal sumNetOriginal = addendumGroupPrice.getPriceAggregated();
            final BigDecimal discount = addendumGroupPrice.getDiscount();
            final BigDecimal discountValue = addendumGroupPrice.getDiscountValue();
            final String title = PrintHelper.addendumName(addendumNumber);

            // compareTo ignores scale, so 0 and 0.00 both count as no discount, which equals would
            // not do. Groups without a discount print no rows but still count toward the final
            // sum. A null discount throws NullPointerException here.
            final boolean hasDiscount = discount.compareTo(BigDecimal.ZERO) != 0;

            if (hasDiscount) {
                final Row sumNetRow = Row.builder()
                                         .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                         .add(descriptionCell(printSetup,
                                                              DETAIL_TEXT_COLOR,
                                                              columnAmount - 2,
                                                              title + " in EUR:",
                                                              HorizontalAlignment.RIGHT))
                                         .add(descriptionCell(printSetup,
                                                              DETAIL_TEXT_COLOR,
                                                              "",
                                                              HorizontalAlignment.RIGHT))
                                         .add(descriptionCell(printSetup,
                                                              DETAIL_TEXT_COLOR,
                                                              PrintHelper.asString(sumNetOriginal,
                                                                                   "",
                                                                                   true),
                                                              HorizontalAlignment.RIGHT))
                                         .build();
                tableBuilder.addRow(sumNetRow);

                // The middle cell shows the absolute discount rate followed by " %", and the last
                // cell shows the discount value with its sign flipped. A discount of 5 or -5 shows
                // 5 %; a discount value of 12.50 prints as -12.50, and an already negative value
                // prints as positive.
                final String discountName = PrintHelper.discountName(discount);
                final BigDecimal discountAbs = discount.abs();
                final BigDecimal discountValueNegated = discountValue.negate();

                final Row discountRow = Row.builder()
                                           .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                           .add(descriptionCell(printSetup,
                                                                DETAIL_TEXT_COLOR,
                                                                columnAmount - 2,
                                                                discountName + " in EUR:",
                                                                HorizontalAlignment.RIGHT))
                                           .add(descriptionCell(printSetup,
                                                                DETAIL_TEXT_COLOR,
                                                                String.format("%s %%",
                                                                              PrintHelper.asString(discountAbs,
                                                                                                   "",
                                                                                                   true)),
                                                                HorizontalAlignment.RIGHT))
                                           .add(descriptionCell(printSetup,
                                                                DETAIL_TEXT_COLOR,
                                                                PrintHelper.asString(discountValueNegated,
                                                                                     "",
                                                                                     true),
                                                                HorizontalAlignment.RIGHT))
                                           .build();
                tableBuilder.addRow(discountRow);
            }
        }

        // The final net total is recomputed as the sum of every group's price with discount,
        // including groups without a discount, and no groups gives 0. Groups of 100 and 250 give
        // 350. A null element makes BigDecimal::add throw.
        final BigDecimal valueOverallWithDiscount = IterableHelper.stream(groupPrices)
                .map(AddendumGroupPrice::getPriceAggregatedWithDiscount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        final Row sumNetWithDiscountRow = Row.builder()
                                             .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                             .add(descriptionCell(printSetup,
                                                                  DETAIL_TEXT_COLOR,
                                                                  "Summenaufmaßwert Netto in EUR:",
                                                                  HorizontalAlignment.RIGHT))
                                             .add(descriptionCell(printSetup,
                                                                  DETAIL_TEXT_COLOR,
                                                                  "",
                                                                  HorizontalAlignment.RIGHT))
                                             .add(descriptionCell(printSetup,
                                                                  DETAIL_TEXT_COLOR,
                                                                  PrintHelper.asString(valueOverallWithDiscount,
                                                                                       "",
                                                                                       true),
                                                                  HorizontalAlignment.RIGHT))
                                             .build();
        tableBuilder.addRow(sumNetWithDiscountRow);
        // The closing line row gets the span pairs 2 and 1, which together cover the three
        // columns; only the one-column part is given true.
        tableBuilder.addRow(hLineTB(ImmutableList.of(Pair.of(2, false),
                                                     Pair.of(1, true))));

        return tableBuilder.build();
    }

}

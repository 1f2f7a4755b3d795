/*
 * Builds a landscape A4 PDF for a grouped measurement print and returns it as bytes. generatePDF
 * measures the inherited header and footer, chooses the columns, and has groupedDetails turn each
 * measurement group into one table. It then splits those tables into pages and draws the shared
 * header and the page's tables top to bottom on each page. Columns are small anonymous PrintColumn
 * objects from column(). Each one pairs a display-text function with a numeric-value function, so
 * the same list drives both the header row and every detail row.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementGroupedPrintConfiguration;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionTransposedPrintGroup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintGrouped;
import de.minerel.erp.service.model.internal.print.measurement.TransposedItem;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;

/**
 * A Spring service that reuses the inherited measurement print helpers (document, header, footer,
 * page, printHeader, writeMeta, cell builders) and adds only the grouped table layout.
 */
@Service
public class MeasurementGroupedPrintService
        extends MeasurementPrintService<MeasurementPrintGrouped, MeasurementGroupedPrintConfiguration> {

    /**
     * Used only to build the PrintSetup, through the measurement-specific logo padding, height and
     * buffer getters.
     */
    private final PrintLayoutConfig printLayoutConfig;

    public MeasurementGroupedPrintService(@NonNull final UserService userService,
                                          @NonNull final DateTimeHelperService dateTimeHelperService,
                                          @NonNull final PrintHelper printHelper,
                                          @NonNull final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    @Nonnull
    @Override
    public byte[] generatePDF(@NonNull final MeasurementPrintGrouped measurementPrintGrouped,
                              @NonNull final MeasurementGroupedPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        // Passing A4 height as width and A4 width as height gives a landscape page, about 842 by
        // 595 points.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
        // The document is saved into the byte array inside this block, so the bytes exist before
        // try-with-resources closes it.
        try (final PDDocument document = document(measurementPrintGrouped, printConfiguration)) {

            // --- EXTRA HEIGHTS
            final PrintSetup printSetup = PrintHelper.printSetup(this.printLayoutConfig, configurationCompany, printFontSize, document, PrintLayoutConfig::getMeasurementLogoPadding,
                    PrintLayoutConfig::getMeasurementLogoHeight, PrintLayoutConfig::getMeasurementLogoBuffer
            );

            // Header and footer are built before any detail page so their heights can shrink the
            // space left for detail tables.
            final Table footer = footer(printConfiguration, printSetup, mediaBox);
            final List<Table> headers = header(measurementPrintGrouped, printConfiguration, document, mediaBox, printSetup);
            final float headerHeight = height(headers);
            final float footerHeight = footer.getHeight();
            // No space is reserved on every page beyond header and footer.
            final float extraHeightAllPages = 0;
            // The vertical room per page for detail tables, computed from the page box and the
            // header and footer heights.
            final float maxDetailsHeight = maxDetailsHeight(mediaBox, headerHeight, footerHeight, extraHeightAllPages);

            final boolean isWageToBePrinted = isWageToBePrinted(printConfiguration);

            // This option changes only the displayed text of the Position column; the cell keys
            // built in groupedDetails still use the full surrogate position number.
            final boolean printReducedSPN = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.PRINT_REDUCED_SURROGATE_POSITION_NUMBER);
            Function<TransposedItem, String> surrogatePositionNumberFN = printReducedSPN
                    ? TransposedItem::getSurrogatePositionNumberReduced
                    : TransposedItem::getSurrogatePositionNumber
                    ;

            final ImmutableList.Builder<PrintColumn<TransposedItem>> columnsBuilder = ImmutableList.builder();
            // The four fixed column widths add up to 1.0 (4 × 0.125 + 0.5); the optional wage
            // column adds another 0.125.
            columnsBuilder.add(column("Position", 0.125f, false, surrogatePositionNumberFN, p -> BigDecimal.ZERO, EValueSource.IGNORE));
            // Menge is a value cell: its number is scaled to 3 decimal places, and its text comes
            // from the unscaled product.
            columnsBuilder.add(column("Menge", 0.125f, true, p -> nullSafeString(p.getProduct()), p -> BigDecimalHelper.nullSafeScale(p.getProduct(), 3), EValueSource.AMOUNT));
            columnsBuilder.add(column("Einheit", 0.125f, false, p -> StringUtils.trimToEmpty(p.getUnit()), p -> BigDecimal.ZERO, EValueSource.IGNORE));
            columnsBuilder.add(column("Art der Leistung", 0.5f, false, p -> StringUtils.trimToEmpty(p.getShortText()), p -> BigDecimal.ZERO, EValueSource.IGNORE));

            // The wage column is appended last, and only when the inherited check on the print
            // configuration allows it.
            if (isWageToBePrinted) {
                columnsBuilder.add(column("Lohn", 0.125f, true, p -> nullSafeString(p.getInternalSquadWageAggregated()), TransposedItem::getInternalSquadWageAggregated, EValueSource.WAGE));
            }

            final Iterable<PrintColumn<TransposedItem>> columns = columnsBuilder.build();

            final List<Table> details =  groupedDetails(measurementPrintGrouped, printConfiguration, printSetup, columns, mediaBox);
            // The 10-point spacing passed here matches the gap left below the header and after
            // each table when drawing, so the split heights agree with what is drawn.
            final Iterable<Iterable<Table>> pagedTables = splitVertically(details, 2, maxDetailsHeight, 10.0f);

            for (final Iterable<Table> tablesOnPage : pagedTables) {
                final PDPage page = page(document, mediaBox);
                try (final PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                    // printHeader returns the y position just below the header; the details start
                    // 10 points further down.
                    float yOffset = printHeader(contentStream, page, headers);
                    yOffset -= 10.0f;
                    for (final Table table : tablesOnPage) {
                        // Tables are drawn at x = 20 from the current y. After each one, y drops
                        // by the table height plus 10 points, so the next table starts below it.
                        TableDrawer.builder().page(page).contentStream(contentStream).startX(20.0f).startY(yOffset).table(table).build().draw();
                        yOffset -= table.getHeight();
                        yOffset -= 10.0f;
                    }
                }
            }

            // Runs only after every page has been created, with the footer table built at the
            // start.
            writeMeta(printSetup, document, footer);

            // pdf als outputStream speichern
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return outputStream.toByteArray();
        } catch (final IOException e) {
            // IOException from building or saving is rethrown unchecked, because the overridden
            // signature declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns each measurement group into one table: a group headline, a column-name headline, then
     * one row per item that has a product. Tables come back in the same order as the groups.
     */
    @Nonnull
    private List<Table> groupedDetails(@NonNull final MeasurementPrintGrouped measurementPrintGrouped,
                                       @NonNull final MeasurementGroupedPrintConfiguration groupedPrintConfiguration,
                                       @NonNull final PrintSetup printSetup,
                                       @NonNull final Iterable<PrintColumn<TransposedItem>> columns,
                                       @NonNull final PDRectangle mediaBox) {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int fontSize = printSetup.getDetailsFontSize();

        final List<MeasurementPositionTransposedPrintGroup> measurementPositions = measurementPrintGrouped.getMeasurementPositions();

        // Count, widths and names do not change between groups, so they are derived from the
        // columns once, before the loop.
        final int columnAmount = Iterables.size(columns);
        final List<Float> columnWidths = ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getWidth).iterator());
        final List<String> columnNames = ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getName).iterator());

        final ImmutableList.Builder<Table> tablesBuilder = ImmutableList.builder();

        for (final MeasurementPositionTransposedPrintGroup measurementPositionTransposedPrintGroup : measurementPositions) {
            final String remarks = measurementPositionTransposedPrintGroup.getRemarks();
            final List<TransposedItem> transposedItems = ImmutableList.copyOf(measurementPositionTransposedPrintGroup.getValues()); // erzeugt Kopie
            // The first headline has a "Gruppe" cell plus the remarks spanning columnAmount - 1
            // columns, so together they cover the full width. For example, with 5 columns the
            // remarks span 4.
            final Table.TableBuilder tableBuilder = table(mediaBox, columnWidths);

            // erste Überschriftenzeile
            final Row headline1 = Row.builder().backgroundColor(groupedPrintConfiguration.getHeaderBgColor())
                                     .add(detailHeader(printSetup, "Gruppe"))
                                     .add(detailHeader(printSetup, remarks, columnAmount - 1)).build();

            // zweite Überschriftenzeile
            final Row.RowBuilder headline2Builder = Row.builder()
                                                  .backgroundColor(DETAIL_BG_COLOR_HEADER);
            // The second headline repeats the column names in column order, so it always matches
            // the detail cells below it.
            columnNames.forEach(item -> headline2Builder.add(detailHeader(printSetup, item)));
            final Row headline2 = headline2Builder.build();

            // Überschriften in Tabelle schreiben
            tableBuilder.addRow(headline1);
            // Both headline rows are added before any item row so they sit at the top of the
            // group's table.
            tableBuilder.addRow(headline2);

            // alle Positionen in Tabelle schreiben
            for (final TransposedItem transposedItem : transposedItems) {
                final BigDecimal product = transposedItem.getProduct();
                // Items without a product are skipped entirely. A group whose items all lack a
                // product still yields a table, holding only the two headline rows.
                if (null != product) {
                    final Row.RowBuilder rowBuilder = Row.builder();
                    columns.forEach(column -> {
                        final boolean valueCell = column.isValueCell();
                        final String text = column.getTextFn().apply(transposedItem);
                        final BigDecimal value = column.getValueFn().apply(transposedItem);
                        final EValueSource source = column.getSource();
                        if (valueCell) {
                            // A value cell is keyed by the full surrogate position number as row
                            // and the value source name as column, whatever text the Position
                            // column shows.
                            final String rowKey = transposedItem.getSurrogatePositionNumber();
                            final String columnKey = source.name();
                            rowBuilder.add(valueCell(printFonts.getRegular(), fontSize, rowKey, columnKey, value, source, HorizontalAlignment.RIGHT, ALL, ImmutableList.of()));
                        } else {
                            // A description cell shows only the column's text; its value function
                            // result is not used.
                            rowBuilder.add(descriptionCell(printSetup, text));
                        }
                    });
                    final Row detailRow = rowBuilder.build();
                    tableBuilder.addRow(detailRow);
                }
            }

            // eine gruppe ist fertig, table hinzufügen
            final Table table = tableBuilder.build();
            // Exactly one table is added per group.
            tablesBuilder.add(table);
        }

        return tablesBuilder.build();
    }


    /**
     * Wraps the given settings in an anonymous PrintColumn that hands each one back unchanged,
     * except for the text function.
     */
    @Nonnull
    private static PrintColumn<TransposedItem> column(@NonNull final String name,
                                                      final float width,
                                                      final boolean valueCell,
                                                      @NonNull final Function<TransposedItem, String> textFn,
                                                      @NonNull final Function<TransposedItem, BigDecimal> valueFn,
                                                      @NonNull final EValueSource source) {
        return new PrintColumn<>() {
            @Nonnull
            @Override
            public String getName() {
                return name;
            }

            @Override
            public float getWidth() {
                return width;
            }

            @Override
            public boolean isValueCell() {
                return valueCell;
            }

            @Nonnull
            @Override
            public Function<TransposedItem, String> getTextFn() {
                // Each call returns a new function that trims the text, turning a null from textFn
                // into an empty string.
                return textFn.andThen(StringUtils::trimToEmpty);
            }

            @Nonnull
            @Override
            public Function<TransposedItem, BigDecimal> getValueFn() {
                return valueFn;
            }

            @Nonnull
            @Override
            public EValueSource getSource() {
                return source;
            }
        };
    }
}

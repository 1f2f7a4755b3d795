/*
 * Renders a measurement as a landscape A4 PDF and returns the saved bytes. In the PDF, stage
 * position numbers run across the page as columns and remarks run down it as rows. generatePDF
 * first builds the shared print setup, the footer and the header tables. It then asks
 * rotatedDetails for one detail table per slice of at most maxColsPerPage positions and gives each
 * detail table its own page, with the headers, optional fill-up tables and aggregation rows. A
 * multimap of every position's products across all remarks is built once and reused by the "Menge
 * Gesamt" row on each page. Document metadata is written only after all pages exist, and then the
 * document is saved.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.ECellPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintTransposed;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementTransposedPrintConfiguration;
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
import java.util.Map;
import java.util.stream.IntStream;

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
import org.vandeseer.easytable.structure.Column;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;

@Service
public class MeasurementTransposedPrintService extends MeasurementPrintService<MeasurementPrintTransposed, MeasurementTransposedPrintConfiguration> {

    /**
     * Layout settings handed to PrintHelper.printSetup together with the measurement-specific logo
     * padding, height and buffer getters.
     */
    private final PrintLayoutConfig printLayoutConfig;

    protected MeasurementTransposedPrintService(@NonNull final UserService userService,
                                                @NonNull final DateTimeHelperService dateTimeHelperService,
                                                @NonNull final PrintHelper printHelper,
                                                final PrintLayoutConfig printLayoutConfig) {
        // The three required collaborators go to the superclass; printLayoutConfig is kept here
        // only for building the print setup.
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Any IOException is passed on to the caller as an unchecked exception.
     */
    @Override
    @Nonnull
    public byte[] generatePDF(@NonNull final MeasurementPrintTransposed measurementPrintTransposed,
                              @NonNull final MeasurementTransposedPrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {

        // Checked before any PDF document is opened, so an invalid configuration fails without
        // allocating anything; rotatedDetails repeats the same checks for its own use of these
        // values.
        Preconditions.checkArgument(printConfiguration.getMaxColsPerPage() > 0, "printConfiguration.maxColsPerPage() must be > 0");
        Preconditions.checkArgument(printConfiguration.getMaxRowsPerPage() > 0, "printConfiguration.maxRowsPerPage() must be > 0");
        Preconditions.checkArgument(printConfiguration.getMaxHeaderTextLength() > 0, "printConfiguration.maxHeaderTextLength() must be > 0");

        // Read once for the whole document; when set, every page gets a third aggregation row,
        // "Lohn pro Blatt", and rotatedDetails adds wage rows to the details.
        final boolean printWages = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.PRINT_INTERNAL_WAGE_ENABLED);

        // Width and height of A4 are swapped to get a landscape page, roughly 842 points wide and
        // 595 points high.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

        // try-with-resources closes the document even when building a page throws; the bytes are
        // taken out before it closes.
        try (final PDDocument document = document(measurementPrintTransposed, printConfiguration)) {

            // The print setup carries the fonts and the details font size used by every table
            // below, so it must exist before the footer, headers and details are built.
            final PrintSetup printSetup = PrintHelper.printSetup(
                    printLayoutConfig,
                    configurationCompany,
                    printFontSize,
                    document,
                    PrintLayoutConfig::getMeasurementLogoPadding,
                    PrintLayoutConfig::getMeasurementLogoHeight,
                    PrintLayoutConfig::getMeasurementLogoBuffer
            );

            // Regular and bold fonts are taken from the setup once and used for the aggregation
            // rows on every page.
            final PrintFonts printFonts = printSetup.getPrintFonts();

            // bottom
            final Table footer = footer(printConfiguration, printSetup, mediaBox);

            // top
            final List<Table> headers = header(
                    measurementPrintTransposed,
                    printConfiguration,
                    document,
                    mediaBox,
                    printSetup
            );

            // transposed items
            final ImmutableMultimap.Builder<String, BigDecimal> posProductsPerSPNBuilder = ImmutableMultimap.builder();
            // Each remark contributes one entry per position it has an item for, so a position
            // measured under three remarks ends up with three values. A null product is stored as
            // zero because the Guava builder rejects null values. The list-backed multimap keeps
            // duplicate pairs, so two remarks both giving zero for one position both stay in.
            measurementPrintTransposed
                    .getTransposedItemsByRemark()
                    .forEach((remark, values) -> values
                            .forEach((spn, ti) -> {
                                final BigDecimal value = MoreObjects.firstNonNull(ti.getProduct(), BigDecimal.ZERO);
                                posProductsPerSPNBuilder.put(spn, value);
                            }));
            // Built once outside the page loop because it covers all remarks and positions, not
            // just those on one page.
            final ImmutableMultimap<String, BigDecimal> posProductPerSPN = posProductsPerSPNBuilder.build();

            // Measured once and reused on every page, since all detail pages share the same header
            // and footer tables.
            final float headerHeight = height(headers);
            final float footerHeight = footer.getHeight();

            final float maxDetailsWidth = maxDetailsWidth(mediaBox);
            // The vertical space left for details between header and footer; it is given to
            // splitVertically and later decides whether a fill-up table is needed below the data.
            final float maxDetailsHeight = maxDetailsHeight(mediaBox, headerHeight, footerHeight, 0);

            // Info: Important: we produce the cols and rows inverted (inside the details method)
            final List<Table> details = rotatedDetails(
                    measurementPrintTransposed,
                    printConfiguration,
                    printSetup,
                    mediaBox
            );

            // The loops below draw each table of each group on a page of its own, so the number of
            // detail pages equals the total number of tables over all groups.
            final Iterable<Iterable<Table>> splittedDetails = splitVertically(details, 3, maxDetailsHeight, 10, true);

            // details is empty only when the measurement has no stage position numbers, because
            // Iterables.partition yields no partition for an empty list; the document then still
            // gets a page carrying the headers.
            if (details.isEmpty()) {
                printEmptyPage(
                        document,
                        mediaBox,
                        headers
                );
            } else {
                // writing details
                for (Iterable<Table> splittedDetail : splittedDetails) {

                    for (Table detailsTable : splittedDetail) {

                        // A fresh landscape page per detail table; the content stream opened on it
                        // is closed at the end of this iteration, before the next page is created.
                        final PDPage page = page(
                                document,
                                mediaBox
                        );

                        try (final PDPageContentStream contentStream = new PDPageContentStream(document, page)) {

                            // printHeader returns the y coordinate below the drawn headers; PDF
                            // coordinates grow upwards, so moving down the page means subtracting
                            // from yOffset.
                            float yOffset = printHeader(contentStream, page, headers);

                            // spacer
                            yOffset -= 10;

                            // The detail table's top-left corner sits 20 points from the left edge
                            // and just below the spacer.
                            TableDrawer.builder()
                                    .page(page)
                                    .contentStream(contentStream)
                                    .startX(20)
                                    .startY(yOffset)
                                    .table(detailsTable)
                                    .build()
                                    .draw();

                            // Width and height are measured before drawing any fill-up, so the
                            // comparisons below see only the data table.
                            final float dataTableWidth = width(detailsTable);
                            final float dataTableHeight = height(detailsTable);

                            // calculate fill up cols, and attach them to the data table
                            final ImmutableList.Builder<Column> filledUpColumnsBuilder = ImmutableList.builder();
                            // When fill-up is enabled and the data table is narrower than the
                            // available width, an extra table is drawn flush to its right at x =
                            // 20 + dataTableWidth. A case of this is a last partition with 2 of 5
                            // position columns.
                            final boolean fillUpTable = Iterables.contains(
                                    printConfiguration.getBooleanPrintOptions(),
                                    EBooleanPrintOption.FILL_UP_TABLE_ENABLED
                            );
                            if (fillUpTable) {
                                if (!almostSame(dataTableWidth, maxDetailsWidth)) {
                                    final Table fillUpTableRight = fillUpTableRight(printSetup, detailsTable, mediaBox, maxDetailsHeight);

                                    TableDrawer.builder()
                                            .page(page)
                                            .contentStream(contentStream)
                                            .startX(20 + dataTableWidth)
                                            .startY(yOffset)
                                            .table(fillUpTableRight)
                                            .build()
                                            .draw();

                                    // The fill-up columns are remembered so the aggregation tables
                                    // below can be given the same extra columns as the details.
                                    filledUpColumnsBuilder.addAll(fillUpTableRight.getColumns());
                                }
                            }

                            // Stays empty when fill-up is disabled or the table already spans the
                            // full width.
                            final List<Column> fillUpColumns = filledUpColumnsBuilder.build();

                            // move down
                            yOffset -= detailsTable.getHeight();

                            if (fillUpTable) {
                                // If the data does not reach the full detail height, a second
                                // fill-up table is drawn directly beneath it, and yOffset moves
                                // past it plus a 10 point gap.
                                if (!almostSame(dataTableHeight, maxDetailsHeight)) {
                                    final Table fillUpTableBelow = fillUpTableBelow(printSetup, detailsTable, 3, maxDetailsHeight);

                                    TableDrawer.builder()
                                            .page(page)
                                            .contentStream(contentStream)
                                            .startX(20)
                                            .startY(yOffset)
                                            .table(fillUpTableBelow)
                                            .build()
                                            .draw();

                                    // move down
                                    yOffset -= fillUpTableBelow.getHeight();

                                    // extra spacing
                                    yOffset -= 10;
                                }
                            }

                            // extra spacing
                            yOffset -= 10;

                            // Two amount rows are always collected here, plus the wage row when
                            // wages are printed; they are drawn together by writeAggregation.
                            final ImmutableList.Builder<Table> aggregationTablesBuilder = ImmutableList.builder();

                            // "Menge Gesamt" is the only aggregation given posProductPerSPN, the
                            // products of all remarks per position, while the per-page rows
                            // receive only detailsTable. Each lambda keeps the value of cells
                            // tagged AMOUNT and counts every other cell, including the
                            // IGNORE-tagged remark labels, as zero.
                            final Table aggregationTableAmounts = aggregationTable(
                                    printSetup,
                                    printFonts.getRegular(),
                                    detailsTable,
                                    posProductPerSPN,
                                    3,
                                    "Menge Gesamt",
                                    fillUpColumns,
                                    // for each column, add the product of the transposed item
                                    item -> item.getSource() == EValueSource.AMOUNT ? item.getValue() : BigDecimal.ZERO
                            );
                            aggregationTablesBuilder.add(aggregationTableAmounts);

                            final Table aggregationTableAmountsPerPage = aggregationTable(
                                    printSetup,
                                    printFonts.getRegular(),
                                    detailsTable,
                                    3,
                                    "Menge pro Blatt",
                                    fillUpColumns,
                                    // for each column, add the product of the transposed item
                                    item -> item.getSource() == EValueSource.AMOUNT ? item.getValue() : BigDecimal.ZERO
                            );
                            aggregationTablesBuilder.add(aggregationTableAmountsPerPage);

                            if (printWages) {
                                // Sums cells tagged WAGE, which rotatedDetails creates only under
                                // the same PRINT_INTERNAL_WAGE_ENABLED option, so this row and the
                                // wage cells appear together; the bold font matches the bold wage
                                // cells.
                                final Table aggregationTableWages = aggregationTable(
                                        printSetup,
                                        printFonts.getBold(),
                                        detailsTable,
                                        3,
                                        "Lohn pro Blatt",
                                        fillUpColumns,
                                        // for each column, add the wage of the transposed item
                                        item -> item.getSource() == EValueSource.WAGE ? item.getValue() : BigDecimal.ZERO
                                );
                                aggregationTablesBuilder.add(aggregationTableWages);
                            }

                            final Iterable<Table> aggregationTables = aggregationTablesBuilder.build();

                            // write at the correct height
                            final float aggregationBaseOffset = MARGIN_FOOTER_BOTTOM + footerHeight + 10;
                            // Returns the height used, which is subtracted from yOffset below.
                            final float aggregationHeight = writeAggregation(page, contentStream, aggregationBaseOffset, aggregationTables);

                            //header
                            //header
                            //remark  pos1   pos2   pos3
                            //remark  pos4   pos5   pos6
                            //remark  pos7   pos8   pos9
                            // aggregation

                            // update used space
                            yOffset -= aggregationHeight;

                        }
                    }
                }
            }

            // setting metadata lastly (needed for the page counts)
            writeMeta(printSetup, document, footer);

            // Saved to memory while the document is still open; the surrounding try-with-resources
            // closes it only after the byte array has been taken.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            document.save(outputStream);

            return outputStream.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * extract the needed values for this method prematurely out of the MeasurementPrintTransposed POJO,
     * so that the method itself has less dependencies (and is easier to test)
     *
     * @param measurementPrintTransposed the POJO to extract the values from
     * @param printConfiguration         the print configuration
     * @param printSetup                 the current (initialized) print setup
     * @param mediaBox                   the current used media box (A4 rotated)
     * @return list of tables, one for each partition of position numbers
     */
    @Nonnull
    private List<Table> rotatedDetails(@NonNull final MeasurementPrintTransposed measurementPrintTransposed,
                                       @NonNull final MeasurementTransposedPrintConfiguration printConfiguration,
                                       @NonNull final PrintSetup printSetup,
                                       @NonNull final PDRectangle mediaBox) {

        // A zero maxColsPerPage would make Iterables.partition throw and ratioPerCol below
        // infinite, so the values are rejected again here.
        Preconditions.checkArgument(printConfiguration.getMaxColsPerPage() > 0, "printConfiguration.maxColsPerPage() must be > 0");
        Preconditions.checkArgument(printConfiguration.getMaxRowsPerPage() > 0, "printConfiguration.maxRowsPerPage() must be > 0");
        Preconditions.checkArgument(printConfiguration.getMaxHeaderTextLength() > 0, "printConfiguration.maxHeaderTextLength() must be > 0");

        // Decides both whether each remark gets a second wage row and which borders its amount
        // cells use.
        final boolean printInternalWage = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.PRINT_INTERNAL_WAGE_ENABLED);
        final int fontSize = printSetup.getDetailsFontSize();

        // The order of this list fixes the column order in every table, and the order of remarks
        // fixes the row order.
        final List<String> quotationPositionNumbers = measurementPrintTransposed.getAllStagePositionNumbers();
        final List<String> remarks = measurementPrintTransposed.getAllRemarks();
        final Map<String, Map<String, TransposedItem>> transposedItemsByRemark = measurementPrintTransposed.getTransposedItemsByRemark();
        final Map<String, String> shortTextByPositionNumber = measurementPrintTransposed.getNameByPositionNumber();
        final Map<String, String> unitByPositionNumber = measurementPrintTransposed.getUnitByPositionNumber();

        // split the position numbers
        final int maxColsPerPage = printConfiguration.getMaxColsPerPage();
        // For example, 12 positions with maxColsPerPage 5 give partitions of 5, 5 and 2 positions,
        // and therefore three tables.
        final Iterable<List<String>> positionNumberPartitions = Iterables.partition(quotationPositionNumbers, maxColsPerPage);

        final ImmutableList.Builder<Table> tablesBuilder = ImmutableList.builder();

        // build up each table
        for (List<String> positionNumberPartition : positionNumberPartitions) {

            // static 3 cols for nameCols
            final Iterable<Float> nameCols = ImmutableList.copyOf(IntStream.range(0, 3).mapToObj(item -> 0.083333336f).iterator());

            final float sizeLeft = 1.0f - IterableHelper.sum(nameCols);

            // The share per column is based on maxColsPerPage, not on the positions actually
            // present, so value columns have equal width in every table. With a maximum of 5
            // columns, each gets 0.75 / 5 = 0.15.
            final float ratioPerCol = sizeLeft / maxColsPerPage;

            // A partition is never longer than maxColsPerPage, so this equals the partition size.
            final int colsOnThisPage = Math.min(maxColsPerPage, Iterables.size(positionNumberPartition));

            final Iterable<Float> valueCols = ImmutableList.copyOf(IntStream.range(0, colsOnThisPage).mapToObj(item -> ratioPerCol).iterator());

            final List<Float> columnWidths = ImmutableList.<Float>builder().addAll(nameCols).addAll(valueCols).build();

            // The table width is scaled by the sum of all shares: a last partition with 2 of 5
            // columns gets 0.25 + 2 × 0.15 = 0.55 of the full width, leaving room that the caller
            // may fill up to the right.
            final float maxWidth = maxWidth(mediaBox) * IterableHelper.sum(columnWidths);

            final Table.TableBuilder tableBuilder = table(maxWidth, columnWidths);

            // header rows
            final Row.RowBuilder headerRow1Builder = Row.builder().add(detailHeader(printSetup, "", 2)).add(detailHeader(printSetup, "Position"));
            final Row.RowBuilder headerRow2Builder = Row.builder().add(detailHeader(printSetup, "", 2)).add(detailHeader(printSetup, "Einheit"));
            final Row.RowBuilder headerRow3Builder = Row.builder().add(detailHeader(printSetup, "", 2)).add(detailHeader(printSetup, "Leistung"));

            positionNumberPartition.forEach(positionNumber -> {
                // A position with no unit entry shows "-"; a null or blank unit prints as an empty
                // cell.
                final String unit = StringUtils.trimToEmpty(unitByPositionNumber.getOrDefault(positionNumber, "-"));
                // Long texts are cut by rotatedHeaderName to keep the narrow value columns
                // readable.
                final String shortText = rotatedHeaderName(
                        shortTextByPositionNumber.getOrDefault(positionNumber, "-"),
                        printConfiguration
                );
                headerRow1Builder.add(detailHeader(printSetup, positionNumber));
                headerRow2Builder.add(detailHeader(printSetup, unit));
                headerRow3Builder.add(detailHeader(printSetup, shortText));
            });

            final Row headerRow1 = headerRow1Builder.build();
            final Row headerRow2 = headerRow2Builder.build();
            final Row headerRow3 = headerRow3Builder.build();

            tableBuilder.addRow(headerRow1);
            tableBuilder.addRow(headerRow2);
            tableBuilder.addRow(headerRow3);

            // Every table repeats all remarks, giving one amount row per remark over this
            // partition's positions, followed by a wage row when wages are printed.
            for (String remark : remarks) {
                // A remark without any items still gets a full row of empty items.
                final Map<String, TransposedItem> transposedItemsByPositionNumber = transposedItemsByRemark.getOrDefault(remark, ImmutableMap.of());
                final Row.RowBuilder amountRowBuilder = Row.builder();

                // Label
                final Iterable<EBorder> amountBorders = printInternalWage ? TLR : ALL;
                final int remarkRowSpan = printInternalWage ? 2 : 1;

                // The label cell is tagged IGNORE with a zero value, so the aggregation lambdas,
                // which keep only AMOUNT or WAGE values, add nothing for it.
                amountRowBuilder.add(
                        genericCell(
                                printSetup.getPrintFonts().getRegular(),
                                fontSize,
                                remark,
                                "remark",
                                remark,
                                BigDecimal.ZERO,
                                EValueSource.IGNORE,
                                3,
                                remarkRowSpan,
                                DETAIL_TEXT_COLOR,
                                DEFAULT_BG_COLOR_DETAILS,
                                HorizontalAlignment.LEFT,
                                defaultBorder(ALL)
                        )
                );

                // add transposed cells (by position: transposedItemsByPositionNumber)
                for (String quotationPositionNumber : positionNumberPartition) {

                    // Missing positions fall back to TransposedItem.EMPTY, so every row has
                    // exactly one cell per position and the columns stay aligned.
                    TransposedItem transposedItem = transposedItemsByPositionNumber.getOrDefault(quotationPositionNumber, TransposedItem.EMPTY);

                    // Products are scaled to three decimals before display; these AMOUNT-tagged
                    // cells are what the amount aggregation rows add up.
                    final BigDecimal product = BigDecimalHelper.nullSafeScale(transposedItem.getProduct(), 3);

                    // amount
                    amountRowBuilder.add(
                            valueCell(
                                    printSetup.getPrintFonts().getRegular(),
                                    fontSize,
                                    remark,
                                    quotationPositionNumber,
                                    product,
                                    EValueSource.AMOUNT,
                                    HorizontalAlignment.RIGHT,
                                    amountBorders,
                                    ImmutableList.of(ECellPrintOption.HIDE_ZERO_VALUE)
                            )
                    );

                }

                final Row amountRow = amountRowBuilder.build();
                tableBuilder.addRow(amountRow);

                // wage cell
                if (printInternalWage) {
                    // The wage row has no label cell because the remark label above already spans
                    // two rows.
                    final Row.RowBuilder wageRowBuilder = Row.builder();

                    for (String quotationPositionNumber : positionNumberPartition) {

                        TransposedItem transposedItem = transposedItemsByPositionNumber.getOrDefault(quotationPositionNumber, TransposedItem.EMPTY);

                        // The wage is passed on without the three-decimal scaling applied to the
                        // product.
                        final BigDecimal wage = transposedItem.getInternalSquadWageAggregated();

                        // wage
                        wageRowBuilder.add(
                                valueCell(
                                        printSetup.getPrintFonts().getBold(),
                                        fontSize,
                                        remark,
                                        quotationPositionNumber,
                                        wage,
                                        EValueSource.WAGE,
                                        HorizontalAlignment.RIGHT,
                                        LRB,
                                        ImmutableList.of(ECellPrintOption.HIDE_ZERO_VALUE)
                                )
                        );

                    }
                    final Row wageRow = wageRowBuilder.build();
                    tableBuilder.addRow(wageRow);
                }
            }

            // One finished table per partition, in partition order.
            final Table table = tableBuilder.build();
            tablesBuilder.add(table);
        }

        return tablesBuilder.build();
    }

    /**
     * Trims the candidate and returns it unchanged when it fits maxHeaderTextLength. Longer text
     * is shortened with safeSubString to that length and "..." is appended, so the result can be
     * three characters longer than the limit. For example, "Mauerwerk verputzen" (19 characters)
     * with a limit of 10 is shortened and suffixed. Blank input yields an empty string.
     */
    @Nonnull
    @VisibleForTesting
    static String rotatedHeaderName(@NonNull final String candidate, @NonNull final MeasurementTransposedPrintConfiguration printConfiguration) {
        final int maxLengthAllowed = printConfiguration.getMaxHeaderTextLength();
        final String cleaned = StringUtils.trimToEmpty(candidate);

        if (StringUtils.length(cleaned) > maxLengthAllowed) {
            final String shortenedText = safeSubString(candidate, printConfiguration.getMaxHeaderTextLength());
            return shortenedText + "...";
        }

        return cleaned;
    }

}

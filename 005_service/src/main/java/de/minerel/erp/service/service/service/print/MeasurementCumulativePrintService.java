/*
 * Renders measurement data as an A4 PDF ("Aufmaßliste") and returns the saved bytes. generatePDF
 * drives the flow: it builds the print setup and a company footer, then measures header tables
 * built with placeholder page numbers to work out how much height each page leaves for details.
 * details turns the groups and their rows into one table, which is split across pages; each page
 * then gets a header built with its real page number, followed by its slice of the details. The
 * footer is drawn on the first page only, and the margin constants position every table drawn.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintGroup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintInfo;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementCumulativePrintRow;
import de.minerel.erp.service.model.internal.print.payroll.MeasurementCumulativePrintConfiguration;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * The type Measurement cumulative print service.
 */
@SuppressWarnings({"DuplicatedCode", "RedundantSuppression"})
@Service
public class MeasurementCumulativePrintService extends AbstractPrintService<MeasurementCumulativePrintInfo, MeasurementCumulativePrintConfiguration> {

    /**
     * The constant INVOICE_MARGIN_LEFT_RIGHT.
     */
    protected static final float INVOICE_MARGIN_LEFT_RIGHT = 70.75f;
    /**
     * The constant INVOICE_MARGIN_TOP_BOTTOM.
     */
    protected static final float INVOICE_MARGIN_TOP_BOTTOM = 48.11f;
    /**
     * The constant LOGO_HEADER_DISTANCE.
     */
    protected static final float LOGO_HEADER_DISTANCE      = 36.79f;
    // Layout source handed to PrintHelper.printSetup in generatePDF, which picks out the
    // measurement-specific logo padding, height and image buffer.
    private final          PrintLayoutConfig printLayoutConfig;

    /**
     * Instantiates a new Measurement cumulative print service.
     *
     * @param userService           the user service
     * @param dateTimeHelperService the date time helper service
     * @param printHelper           the print helper
     * @param printLayoutConfig     the print layout config
     */
    @Autowired
    public MeasurementCumulativePrintService(
            final UserService userService,
            final DateTimeHelperService dateTimeHelperService,
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig
    ) {
        // The superclass keeps the user, date-time and print helpers; only the layout config is
        // held here.
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    // Fills the PDF metadata and returns the same instance it was given, so callers can chain on
    // it.
    @Nonnull
    @Override
    public PDDocumentInformation apply(
            @NonNull final PDDocumentInformation documentInformation,
            @NonNull final MeasurementCumulativePrintInfo printInfo,
            @NonNull final MeasurementCumulativePrintConfiguration printConfiguration
    ) {
        documentInformation.setKeywords("TODO");
        // Title and subject use a fresh random UUID each, so they change on every call and are not
        // taken from printInfo.
        documentInformation.setTitle(String.format("INVOICE: %s", UUID.randomUUID()));
        documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));
        return documentInformation;
    }

    /**
     * Max width float.
     *
     * @param mediaBox the media box
     *
     * @return the float
     */
    protected static float maxWidth(@NonNull final PDRectangle mediaBox) {
        // Usable table width is the page width less the left and right margins, e.g. an A4 width
        // of about 595.28 pt minus 2 × 70.75 leaves about 453.78 pt.
        return mediaBox.getWidth() - 2 * INVOICE_MARGIN_LEFT_RIGHT;
    }

    // Builds the first-page header: a logo row, the list title with a "Datum" label, a row with
    // the date and "Seite page/pageCount", the measurement label and its numbers, then a blank
    // row. Passing 0, 0 for page and pageCount yields a table of the same height, which
    // generatePDF uses for measuring.
    @SuppressWarnings("UnstableApiUsage")
    @Nonnull
    private Table headersP1(
            @NonNull final MeasurementCumulativePrintInfo printInfo,
            @NonNull final PDDocument document,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount
    ) throws IOException {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final byte[] logoBuffer = printSetup.getLogoBuffer();
        // The logo image is created from the setup's byte buffer on every call, so each header
        // built adds its own image object to the document.
        final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");
        // Three column fractions summing to 1.0; at 453.78 pt they give roughly 304, 77 and 73 pt.
        final ImmutableList<Float> columns = ImmutableList.of(.67f, .17f, .16f);
        final int columnCount = columns.size();
        final Table.TableBuilder headerBuilder = table(maxWidth(mediaBox), columns);
        final float logoPaddingLeft = printSetup.getLogoPaddingLeft();
        // The logo takes the first column and an empty cell spans the other two, so the row keeps
        // all three columns filled.
        headerBuilder.addRow(Row.builder()
                                .add(ImageCell.builder()
                                              .horizontalAlignment(HorizontalAlignment.LEFT)
                                              .padding(0)
                                              .paddingLeft(logoPaddingLeft)
                                              .verticalAlignment(VerticalAlignment.MIDDLE)
                                              .image(pdImageXObject)
                                              .maxHeight(printSetup.getLogoHeight())
                                              .borderWidth(0f)
                                              .build()
                                )
                                .add(emptyCell(printSetup, 2))
                                .build()
        );
        // With cumulativePrint false the format leaves a trailing space ("Aufmaßliste "), which
        // trimToEmpty removes.
        final String measurementListLabel = StringUtils.trimToEmpty(String.format(
                "Aufmaßliste %s",
                printInfo.isCumulativePrint() ? "(kumuliert)" : ""
        ));
        headerBuilder.addRow(Row.builder()
                                .add(descriptionCell(printSetup, printFonts.getBold(),
                                                     FOOTER_TEXT_COLOR, measurementListLabel
                                ))
                                .add(descriptionCell(printSetup, printFonts.getBold(),
                                                     FOOTER_TEXT_COLOR, "Datum"
                                ))
                                .add(emptyCell(printSetup))
                                .build()
        );
        final LocalDate invoiceDate = printInfo.getInvoiceDate();
        // A null invoice date prints as an empty string, so the row then starts with " | Seite".
        final String germanFullDate = null != invoiceDate
                ? DateTimeHelperService.germanFullDate(invoiceDate)
                : "";
        // Page numbers are passed 1-based by generatePDF, e.g. the second of three pages reads "…
        // | Seite 2/3".
        final String dateAndPage = String.format("%s | Seite %s/%s", germanFullDate, page, pageCount);
        // The date-and-page cell spans two columns (span 2, then 1), filling the last two columns
        // after the leading empty cell.
        headerBuilder.addRow(Row.builder()
                                .add(emptyCell(printSetup))
                                .add(descriptionCell(printFonts,
                                                     printSetup.getDetailsFontSize(), dateAndPage, 2, 1,
                                                     FOOTER_TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS,
                                                     HorizontalAlignment.LEFT,
                                                     ImmutableMap.of()
                                ))
                                .build()
        );
        // Numbers are sorted into natural string order before display, so "10" comes before "9".
        final List<String> measurementNumbers = ImmutableList.sortedCopyOf(printInfo.getMeasurementNumbers());
        // Plural label only when more than one number is listed; zero or one number gives
        // "Aufmaß".
        final String measurementLabel = measurementNumbers.size() > 1
                ? "Aufmaße"
                : "Aufmaß";
        headerBuilder.addRow(Row.builder()
                                .add(descriptionCell(printSetup, printFonts.getBold(),
                                                     FOOTER_TEXT_COLOR, measurementLabel
                                ))
                                .add(emptyCell(printSetup, 2))
                                .build()
        );
        // Produces e.g. "A1, A2" for two numbers, and an empty string for none.
        final String measurementNumberString = Joiner.on(", ")
                                                     .skipNulls()
                                                     .join(measurementNumbers);
        headerBuilder.addRow(Row.builder()
                                .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, measurementNumberString))
                                .add(emptyCell(printSetup, 2))
                                .build()
        );
        // Blank row across all three columns that separates the header from the details drawn
        // below it.
        headerBuilder.addRow(Row.builder()
                                .add(emptyCell(printSetup, columnCount))
                                .build()
        );
        return headerBuilder.build();
    }

    // Header for pages after the first: the same logo, title and date/page rows as headersP1 but
    // without the measurement numbers, and with a fixed spacer under the logo. Its height
    // therefore differs from headersP1, which is why generatePDF measures both.
    @SuppressWarnings("UnstableApiUsage")
    @Nonnull
    private Table headersP2(
            @NonNull final MeasurementCumulativePrintInfo printInfo,
            @NonNull final PDDocument document,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount
    ) throws IOException {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final byte[] logoBuffer = printSetup.getLogoBuffer();
        final PDFont fontsBold = printFonts.getBold();
        final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");
        final ImmutableList<Float> columns = ImmutableList.of(.67f, .17f, .16f);
        final int columnCount = columns.size();
        final Table.TableBuilder headerBuilder = table(maxWidth(mediaBox), columns);
        final float logoPaddingLeft = printSetup.getLogoPaddingLeft();
        headerBuilder.addRow(Row.builder()
                                .add(ImageCell.builder()
                                              .horizontalAlignment(HorizontalAlignment.LEFT)
                                              .padding(0)
                                              .paddingLeft(logoPaddingLeft)
                                              .verticalAlignment(VerticalAlignment.MIDDLE)
                                              .image(pdImageXObject)
                                              .maxHeight(printSetup.getLogoHeight())
                                              .borderWidth(0f)
                                              .build()
                                )
                                .add(emptyCell(printSetup, 2))
                                .build()
        );
        // Spacer row of height LOGO_HEADER_DISTANCE; font size 1 keeps the empty cell's text from
        // pushing the row taller than that height.
        headerBuilder.addRow(Row.builder()
                                .fontSize(1)
                                .height(LOGO_HEADER_DISTANCE)
                                .add(emptyCell(1, columns.size()))
                                .build()
        );
        // Same title rule as on the first page: the trailing space is trimmed away when the print
        // is not cumulative.
        final String measurementListLabel = StringUtils.trimToEmpty(String.format(
                "Aufmaßliste %s",
                printInfo.isCumulativePrint() ? "(kumuliert)" : ""
        ));
        headerBuilder.addRow(Row.builder()
                                .add(descriptionCell(printSetup, fontsBold,
                                                     FOOTER_TEXT_COLOR, measurementListLabel
                                ))
                                .add(descriptionCell(printSetup, fontsBold,
                                                     FOOTER_TEXT_COLOR, "Datum"
                                ))
                                .add(emptyCell(printSetup))
                                .build()
        );
        final LocalDate invoiceDate = printInfo.getInvoiceDate();
        final String germanFullDate = null != invoiceDate
                ? DateTimeHelperService.germanFullDate(invoiceDate)
                : "";
        // Same date/page text as headersP1; with page 0 and count 0 it reads "… | Seite 0/0".
        final String dateAndPage = String.format("%s | Seite %s/%s", germanFullDate, page, pageCount);
        headerBuilder.addRow(Row.builder()
                                .add(emptyCell(printSetup))
                                .add(descriptionCell(printFonts,
                                                     printSetup.getDetailsFontSize(), dateAndPage, 2, 1,
                                                     FOOTER_TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS,
                                                     HorizontalAlignment.LEFT,
                                                     ImmutableMap.of()
                                ))
                                .build()
        );
        // Closing blank row across all columns, mirroring headersP1.
        headerBuilder.addRow(Row.builder()
                                .add(emptyCell(printSetup, columnCount))
                                .build()
        );
        return headerBuilder.build();
    }

    /**
     * Generate pdf byte [ ].
     *
     * @param printInfo            the print info
     * @param printConfiguration   the print configuration
     * @param printFontSize        the print font size
     * @param configurationCompany the configuration company
     *
     * @return the byte [ ]
     */
    @Override
    public byte[] generatePDF(
            @NonNull final MeasurementCumulativePrintInfo printInfo,
            @NonNull final MeasurementCumulativePrintConfiguration printConfiguration,
            @NonNull final EPrintFontSize printFontSize,
            @NonNull final ConfigurationCompany configurationCompany
    ) {
        // A4 size in PDF points; every table width and drawing position below is derived from this
        // box.
        final PDRectangle mediaBox    = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
        final String primaryResponsibleUserFullName = StringUtils.trimToEmpty(printInfo.getPrimaryResponsibleUserFullName());
        // The document closes when the try block ends, which is only after its bytes have been
        // saved to the buffer.
        try (final PDDocument document = document(printInfo, printConfiguration, primaryResponsibleUserFullName)) {
            // The three accessor references select the measurement-specific logo padding, height
            // and image from the layout config.
            final PrintSetup printSetup = PrintHelper.printSetup(printLayoutConfig, configurationCompany, printFontSize, document,
                                                                 PrintLayoutConfig::getMeasurementCumulativeLogoPadding,
                                                                 PrintLayoutConfig::getMeasurementCumulativeLogoHeight,
                                                                 PrintLayoutConfig::getMeasurementCumulativeLogoBuffer
            );
            final Table      footer           = legalCompanyFooter(mediaBox, printSetup);
            // Headers with page 0 of 0 are built only to learn their heights; the headers actually
            // drawn are rebuilt per page with real numbers.
            final Table      blankHeaderP1    = headersP1(printInfo, document, mediaBox, printSetup, 0, 0);
            final Table      blankHeaderP2    = headersP2(printInfo, document, mediaBox, printSetup, 0, 0);
            // Height left for details on the first page, derived from the page height minus the
            // first-page header and footer heights, with the last argument passed as 0.
            final float      maxDetailsHeightFirstPage  = maxDetailsHeight(mediaBox, blankHeaderP1.getHeight(), footer.getHeight(), 0f);
            // Same calculation for later pages, using the later-page header; the footer height is
            // subtracted here too, although the loop draws the footer on the first page only.
            final float      maxDetailsHeightRest  = maxDetailsHeight(mediaBox, blankHeaderP2.getHeight(), footer.getHeight(), 0f);
            final Table      details          = details(printInfo, printConfiguration, mediaBox, printSetup);
            // With no detail rows a single empty page is printed, so the saved PDF still has a
            // page.
            if (details.getRows().isEmpty()) {
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {
                // Splits the details table into page-sized tables, giving the first page its own
                // maximum height. The 3 equals the number of rows details adds before the first
                // data row: a line, the column headline and another line.
                final Iterable<Table> pagedTables = splitVertically(details, 3, maxDetailsHeightFirstPage, maxDetailsHeightRest);
                final int pages = Iterables.size(pagedTables);
                for (int pageNumber = 0; pageNumber < pages; pageNumber++) {
                    // Iterables.get walks the iterable up to the given index, so the slice for
                    // each page is looked up by position.
                    final Table detailsTable = Iterables.get(pagedTables, pageNumber);
                    final Iterable<Table> headers =
                            pageNumber == 0
                                    ? ImmutableList.of(headersP1(printInfo, document, mediaBox, printSetup, 1 + pageNumber, pages))
                                    : ImmutableList.of(headersP2(printInfo, document, mediaBox, printSetup, 1 + pageNumber, pages));
                    final PDPage             page          = page(document, mediaBox);
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                        // printHeader returns the y just below the last header, and details start
                        // 10 pt below it.
                        float yOffset = printHeader(contentStream, page, headers);
                        yOffset -= 10f;
                        // The details slice is drawn at the left margin, starting at the y below
                        // the header.
                        TableDrawer.builder()
                                   .page(page)
                                   .contentStream(contentStream)
                                   .startX(INVOICE_MARGIN_LEFT_RIGHT)
                                   .startY(yOffset)
                                   .table(detailsTable)
                                   .build()
                                   .draw();
                        yOffset -= detailsTable.getHeight();
                        // Only the first page gets the legal footer; later pages leave the area
                        // below their details empty.
                        if (0 == pageNumber /* first page */) {
                            yOffset -= printFooter(contentStream, page, footer);
                        }
                    }
                }
            }
            // The whole document is written into memory, and its bytes are the method's result.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.save(baos);
            return baos.toByteArray();
        } catch (final IOException e) {
            // I/O failures from image loading, drawing or saving reach the caller as an unchecked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Print header float.
     *
     * @param contentStream the content stream
     * @param page          the page
     * @param headers       the headers
     *
     * @return the float
     */
    protected static float printHeader(@Nonnull final PDPageContentStream contentStream, @Nonnull final PDPage page, @Nonnull final Iterable<Table> headers) {
        // Draws the header tables top down: it starts one top margin below the page's top edge
        // (PDF y grows upward) and moves down by each table's height. With an A4 height of about
        // 841.89 pt the first table starts at about 793.78. The returned y is where the next
        // content may start.
        final PDRectangle mediaBox = page.getMediaBox();
        float yOffset = mediaBox.getHeight() - INVOICE_MARGIN_TOP_BOTTOM;
        for (final Table header : headers) {
            TableDrawer.builder()
                       .page(page)
                       .contentStream(contentStream)
                       .startX(INVOICE_MARGIN_LEFT_RIGHT)
                       .startY(yOffset)
                       .table(header)
                       .build()
                       .draw();
            yOffset -= header.getHeight();
        }
        return yOffset;
    }

    // Places the footer so that its bottom edge rests on the bottom margin. The start y is the
    // margin plus the footer height, e.g. 48.11 + 60 = 108.11 for a 60 pt footer, and the table is
    // drawn downward from there. The value returned is the bottom margin itself, 48.11.
    private float printFooter(@NonNull final PDPageContentStream contentStream, @NonNull final PDPage page, @NonNull final Table footer) {
        final float footerHeight = footer.getHeight();
        float       yOffset      = INVOICE_MARGIN_TOP_BOTTOM + footerHeight;
        TableDrawer.builder()
                   .page(page)
                   .contentStream(contentStream)
                   .startX(INVOICE_MARGIN_LEFT_RIGHT)
                   .startY(yOffset)
                   .table(footer)
                   .build()
                   .draw();
        yOffset -= footer.getHeight();
        return yOffset;
    }

    /**
     * Details table.
     *
     * @param printInfo          the print info
     * @param printConfiguration the print configuration
     * @param mediaBox           the media box
     * @param printSetup         the print setup
     *
     * @return the table
     */
    @Nonnull
    public Table details(
            @NonNull final MeasurementCumulativePrintInfo printInfo,
            @NonNull final MeasurementCumulativePrintConfiguration printConfiguration,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup
    ) {
        // Builds one table holding every group in order: a lined column headline, then for each
        // group its rows, a "Summe:" row with the group product, and a closing line. A null group
        // list counts as empty, which leaves only the three headline rows.
        final PrintFonts  printFonts = printSetup.getPrintFonts();
        final PDFont      fontBold   = printFonts.getBold();
        final Iterable<MeasurementCumulativePrintGroup> printGroups = MoreObjects.firstNonNull(printInfo.getMeasurementCumulativePrintGroups(), ImmutableList.of());
        // Seven column fractions that are multiples of 1/32 (5, 3, 6, 6, 4, 3, 5) and add up to
        // exactly 1.0, so the columns fill maxWidth.
        final Iterable<Float> columnWidths = ImmutableList.of(.15625f, .09375f, .18750f, .18750f, .12500f, .09375f, .15625f);
        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);
        tableBuilder.addRow(hLineB(Iterables.size(columnWidths)));
        // The headline cell order must match the order of cells in each detail row below, since
        // both use the same seven columns.
        final Row headline1 = Row.builder()
                                 .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Positionsnummer"))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Aufmaß"))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Bemerkung", HorizontalAlignment.LEFT))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Name", HorizontalAlignment.LEFT))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Faktoren", HorizontalAlignment.RIGHT))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "EH", HorizontalAlignment.LEFT))
                                 .add(descriptionCell(printSetup, fontBold, FOOTER_TEXT_COLOR, "Produkt", HorizontalAlignment.RIGHT))
                                 .build();
        tableBuilder.addRow(headline1);
        tableBuilder.addRow(hLineT(Iterables.size(columnWidths)));
        // The print option decides for every row whether the reduced or the full surrogate
        // position number is shown.
        final boolean printReducedSurrogatePositionNumber = Iterables.contains(
                printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.PRINT_REDUCED_SURROGATE_POSITION_NUMBER
        );
        for (final MeasurementCumulativePrintGroup printGroup : printGroups) {
            final Iterable<MeasurementCumulativePrintRow> printRows = printGroup.getRows();
            for (final MeasurementCumulativePrintRow item : printRows) {
                final String productAsString = PrintHelper.asString(item.getProduct(), "0,00", true);
                final String measurementNumber = item.getMeasurementNumber();
                final String surrogatePositionNumber = item.getSurrogatePositionNumber();
                final String surrogatePositionNumberReduced = item.getSurrogatePositionNumberReduced();
                // The option is read once before the loop, so every row in the table shows the
                // same kind of number.
                final String positionNumber = printReducedSurrogatePositionNumber ? surrogatePositionNumberReduced : surrogatePositionNumber;
                // Remarks and short text are limited to 50 characters plus "...", which keeps each
                // row from growing very tall.
                final String remarks = maxLength(item.getRemarks(), 50);
                final String shortText = maxLength(item.getShortText(), 50);
                // Amount and factors are joined with 'x' and nulls are dropped, e.g. amount 2,
                // factor1 3 and other factors null print as "2x3"; if all four are null the cell
                // is empty.
                final String amount = Joiner.on('x')
                                            .skipNulls()
                                            .join(item.getAmount(), item.getFactor1(), item.getFactor2(), item.getFactor3());
                final String unit = StringUtils.trimToEmpty(item.getUnit());
                final Row detail = Row.builder()
                                      .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, positionNumber, HorizontalAlignment.LEFT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, measurementNumber, HorizontalAlignment.LEFT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, remarks, HorizontalAlignment.LEFT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, shortText, HorizontalAlignment.LEFT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, amount, HorizontalAlignment.RIGHT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, unit, HorizontalAlignment.LEFT))
                                      .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, productAsString, HorizontalAlignment.RIGHT))
                                      .build();
                tableBuilder.addRow(detail);
            }
            // The group's product goes into the sum row with an empty string as the second
            // argument, whereas detail rows pass "0,00".
            final String productAsString = PrintHelper.asString(printGroup.getProduct(), "", true);
            // The label spans the first six columns, right-aligned, so "Summe:" sits next to the
            // product column; the total takes the last column.
            final Row aggregationRow1 = Row.builder()
                                           .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                           .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, Iterables.size(columnWidths) - 1, "Summe:", HorizontalAlignment.RIGHT))
                                           .add(descriptionCell(printSetup, FOOTER_TEXT_COLOR, 1, productAsString, HorizontalAlignment.RIGHT))
                                           .build();
            tableBuilder.addRow(aggregationRow1);
            // A line after each group's sum separates it from the next group.
            tableBuilder.addRow(hLineB(Iterables.size(columnWidths)));
        }
        return tableBuilder.build();
    }

    // Caps a string at length characters and appends "..." only when it was longer. With length
    // 50, a 60-character text becomes its first 50 characters plus "..." (53 in all); null becomes
    // "".
    @Nonnull
    private String maxLength(final String value, final int length) {
        final String suffix = StringUtils.length(value) > length ? "..." : "";
        return StringUtils.left(StringUtils.defaultString(value), length) + suffix;
    }

}

/*
 * Renders a quotation stage as a cost-estimate PDF on A4, using PDFBox for the document and
 * easytable for layout, and returns the saved bytes. generatePDF first builds both header variants
 * with page placeholders 0/0 and the company footer, only to measure their heights. It turns those
 * heights into the content height available on the first page and on the following pages. It then
 * builds the details, summarization and signature tables and passes them to the inherited
 * printPlan, which maps 0-based page indexes to the tables placed there. Each page then gets a
 * header with its real page number and its planned tables stacked downward, and the footer is
 * added only on the first page. All layout sizes are PDF points derived from millimetre constants.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.model.internal.print.CompanyPrintInfo;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.UserPrintInfo;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintRow;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintConfiguration;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.structure.Column;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;
import org.vandeseer.easytable.structure.cell.TextCell;

import static org.vandeseer.easytable.settings.HorizontalAlignment.CENTER;
import static org.vandeseer.easytable.settings.HorizontalAlignment.LEFT;
import static org.vandeseer.easytable.settings.HorizontalAlignment.RIGHT;
import static org.vandeseer.easytable.settings.VerticalAlignment.MIDDLE;

/**
 * Spring service bean built on AbstractPrintService for stage print info and configuration; its
 * only instance field is the injected layout config, so everything belonging to one PDF is created
 * inside generatePDF.
 */
@Service
public class QStageCostEstimatePrintService extends AbstractPrintService<QStagePrintInfo, QStagePrintConfiguration> {

    /**
     * Used only when saving or drawing the PDF throws an IOException, just before that exception
     * is rethrown unchecked.
     */
    private final static Logger                  log                       = LogManager.getLogger(QStageCostEstimatePrintService.class);
    /**
     * Multiplying a millimetre value by this factor gives PDF points, since one point is 1/72 inch
     * and 72 / 25.4 is about 2.83; for example 25 mm becomes 70.75 points.
     */
    protected final static float                 MM_PER_UNIT               = 2.83f;

    /**
     * 70.75 points of horizontal margin; every header, content and footer table in this class
     * starts at this x position.
     */
    protected final static float                 STAGE_MARGIN_LEFT_RIGHT   = 25f * MM_PER_UNIT;
    /**
     * 14.15 points kept free at the top and bottom of each page; it is counted twice when the
     * available content height is computed.
     */
    protected final static float                 STAGE_MARGIN_TOP_BOTTOM   = 5f * MM_PER_UNIT;
    /**
     * Same value as the stage side margin, so footerMaxWidth and maxWidth yield the same width.
     */
    protected final static float                 FOOTER_MARGIN_LEFT_RIGHT  = 25f * MM_PER_UNIT;
    /**
     * 36.79 points of vertical space between the logo row and the sender/date block in both header
     * variants.
     */
    protected final static float                 LOGO_HEADER_DISTANCE      = 13f * MM_PER_UNIT;
    /**
     * 2.83 points; height of the thin spacer rows placed between header sections.
     */
    protected final static float                 HEADER_TEXT_SPACE         = 1f * MM_PER_UNIT;
    /**
     * 8.49 points; the last spacer row of the first-page header, separating it from the content
     * drawn below.
     */
    protected final static float                 HEADER_TO_CONTENT_SPACE   = 3f * MM_PER_UNIT;
    protected final static Color                 TEXT_COLOR                = Color.BLACK;
    /**
     * Point size for the small two-line sender address in the first-page header, smaller than the
     * details font taken from printSetup.
     */
    protected final static int                   SENDER_FONT_SIZE          = 7;
    /**
     * German label printed in the following-page header for each stage type; both cost-unit types
     * share one label, and any type missing from the map falls back to "<name fehlt>" in
     * headersP2.
     */
    private final static   Map<EQStageType,String> QSTAGE_TYPE_NUMBER_NAMING = ImmutableMap.<EQStageType,String>builder().put(EQStageType.INQUIRY, "Anfrage")
                                                                                           .put(EQStageType.CALCULATION, "Kalkulation")
                                                                                           .put(EQStageType.QUOTATION, "Angebot")
                                                                                           .put(EQStageType.COMMISSION, "Auftrag")
                                                                                           .put(EQStageType.COMMISSION__ADDENDUM, "Nachtrag")
                                                                                           .put(EQStageType.COMMISSION__COST_ESTIMATE, "Kostenschätzung")
                                                                                           .put(EQStageType.COMMISSION__COST_UNIT, "Unterkostenträger")
                                                                                           .put(EQStageType.COMMISSION__COST_UNIT__CE, "Unterkostenträger")
                                                                                           .build();

    /**
     * Supplies the stage-specific logo padding, logo height and logo image buffer, which
     * generatePDF reads through method references when building the PrintSetup.
     */
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * Receives the inherited services via super and keeps only the layout config for itself.
     */
    @Autowired
    public QStageCostEstimatePrintService(final UserService userService,
                                          final DateTimeHelperService dateTimeHelperService,
                                          final PrintHelper printHelper,
                                          final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Builds the whole PDF in one pass: it measures first, then plans pages, then draws. The page
     * plan depends on the heights computed here, so a layout change to any header or the footer
     * automatically changes how many rows fit on a page. An IOException from PDFBox is logged and
     * rethrown as UncheckedIOException, so callers never see a checked exception.
     */
    @Override
    @SuppressWarnings("DuplicatedCode")
    public byte[] generatePDF(@NonNull final QStagePrintInfo printInfo,
                              @NonNull final QStagePrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        // A4 portrait in points, about 595.28 by 841.89; every width and height calculation below
        // is based on this box.
        final PDRectangle        mediaBox                 = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

        final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo.getResponsiblePrintInfos();
        // Responsible users' full names joined with ", ", skipping null users and null names; the
        // string goes to the inherited document(...) factory with the print info and
        // configuration.
        final String                  bidderList            = concat(responsiblePrintInfos, UserPrintInfo::getFullName);

        // try-with-resources closes the PDDocument after it has been saved into the byte stream,
        // and also when an exception escapes.
        try (final PDDocument document = document(printInfo, printConfiguration, bidderList)) {
            // Collects fonts, header column widths, logo padding, logo height and logo bytes for
            // this company and font size; the three getter references select the stage-specific
            // logo values from the layout config.
            final PrintSetup printSetup = PrintHelper.printSetup(this.printLayoutConfig, configurationCompany, printFontSize, document,
                                                                 PrintLayoutConfig::getStageLogoPadding,
                                                                 PrintLayoutConfig::getStageLogoHeight,
                                                                 PrintLayoutConfig::getStageLogoFileBuffer);

            // The logo bytes become one image object that every header on every page reuses; the
            // empty string is only the image's name.
            final PDImageXObject pdImageXObject            = PDImageXObject.createFromByteArray(document, printSetup.getLogoBuffer(), "");
            final Table          footer                    = legalCompanyFooter(mediaBox, printSetup);
            // Measured once, because the same footer table instance is later drawn on the first
            // page.
            final float          footerHeight              = footer.getHeight();

            // Kopfzeilen ohne Seitenangabe, nur zur Bestimmung der Höhe
            final Table          blankHeaderP1             = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final Table          blankHeaderP2             = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);

            final float          heightHeader0             = blankHeaderP1.getHeight();
            final float          heightHeader1             = blankHeaderP2.getHeight();

            // First-page content height: page height minus both 14.15-point margins, the header
            // height, the footer height, the 10 passed here and the fixed 10 added inside
            // maxDetailsHeight. With a 300-point header and a 40-point footer this is 841.89 −
            // 388.3 = 453.59 points.
            final float          page0DataHeight           = maxDetailsHeight(mediaBox
                                                                               , heightHeader0
                                                                               , footerHeight
                                                                               , 10f
                                                                               , STAGE_MARGIN_TOP_BOTTOM
                                                                               , STAGE_MARGIN_TOP_BOTTOM);
            final float          maxDetailsHeightFirstPage = page0DataHeight;

            // Following pages pass 0 as footer height because the footer is drawn only on the
            // first page, so those pages gain its height for content.
            final float          page1DataHeight           = maxDetailsHeight(mediaBox
                                                                               , heightHeader1
                                                                               , 0
                                                                               , 10f
                                                                               , STAGE_MARGIN_TOP_BOTTOM
                                                                               , STAGE_MARGIN_TOP_BOTTOM);
            final float          maxDetailsHeightRest      = page1DataHeight;

            // The details table is built once and used twice: it is planned for printing, and it
            // supplies the column widths for the summarization table.
            final Table details                   = details(printInfo, mediaBox, printSetup);
            final Table summarization             = summarization(printInfo, mediaBox, printSetup, details);
            final Table signatures                = signatures(printInfo, mediaBox, printSetup);

            // The list order is details, summarization, signatures; the flags and numbers passed
            // to PrintPlanInput.of are interpreted by the inherited printPlan.
            final Iterable<PrintPlanInput> allTables = ImmutableList.<PrintPlanInput>builder()
                                                                    .add(PrintPlanInput.of("details", details, false, 1
                                                                                         , 0
                                                                    ))
                                                                    .add(PrintPlanInput.of("summarization", summarization, false, 1
                                                                                         , 0
                                                                    ))
                                                                    .add(PrintPlanInput.of("signatures", signatures, false, 0
                                                                                         , 0
                                                                    ))
                                                                    .build();

            // Keys are 0-based page indexes, and each key's values are the tables (with their
            // margins) that go on that page.
            final Multimap<Integer,PrintPlanOutput> printPlan = printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

            if (details.getRows().isEmpty()) {
                printEmptyPage(document, mediaBox, ImmutableList.<Table>builder().build());
            } else {
                // A TreeSet orders the page keys ascending so that pages are appended in order;
                // pageCount counts distinct keys, so keys 0, 1 and 2 produce "Seite 1/3", "Seite
                // 2/3" and "Seite 3/3".
                final Set<Integer> pages     = Sets.newTreeSet(printPlan.keySet());
                final int          pageCount = pages.size();

                for (final Integer pageNumber : pages) {
                    // Page index 0 gets the full first-page header with addresses and title, every
                    // later page gets the compact header, and both receive the page number as
                    // 1-based.
                    final Iterable<Table> headers = pageNumber == 0
                                                    ? ImmutableList.of(headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 1
                                                                                         + pageNumber, pageCount
                    ))
                                                    : ImmutableList.of(headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 1
                                                                                         + pageNumber, pageCount
                    ));

                    final PDPage pdPage = page(document, mediaBox);

                    final PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
                    alpha.setNonStrokingAlphaConstant(0.2f);

                    // The tables that printPlan assigned to this page, drawn in the order the
                    // multimap returns them.
                    final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

                    // One content stream per page; closing it at the end of the block finishes the
                    // page before the next page is started or the document is saved.
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {
                        // Header drucken
                        float yOffset = printHeader(contentStream, pdPage, headers);

                        // Table(s) drucken
                        for (final PrintPlanOutput printPlanOutput : printPlanOutputs) {
                            final Table table                = printPlanOutput.getTable();
                            final float marginAfterTable     = printPlanOutput.getMarginAfterTable();

                            // PDF y grows upward, so subtracting moves down the page: first the
                            // table's planned margin, then the table's own height after drawing,
                            // so the next table starts directly below.
                            yOffset -= marginAfterTable;
                            // easytable draws the table with its top edge at startY and the same
                            // left margin as the headers.
                            TableDrawer.builder()
                                       .page(pdPage)
                                       .contentStream(contentStream)
                                       .startX(STAGE_MARGIN_LEFT_RIGHT)
                                       .startY(yOffset)
                                       .table(table)
                                       .build()
                                       .draw();
                            yOffset -= table.getHeight();
                        }

                        // Wir zeichnen die Fußzeile nur auf der Seite "0" (als 1.)
                        if (pageNumber == 0) {
                            // The footer is positioned from the bottom margin by printFooter and
                            // does not depend on the current yOffset.
                            yOffset -= printFooter(contentStream, pdPage, footer);
                        }
                    }
                }
            }

            // Saving happens after all content streams are closed, while the document is still
            // open inside the try block.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);

            return outputStream.toByteArray();
        } catch (IOException e) {
            // The message and stack trace are logged before the exception is rethrown unchecked,
            // so a failure is recorded even if the caller does not log it.
            log.error("Could not generate the cost estimate PDF", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Joins names with ", " after dropping null users and null names; users ["A", null, a user
     * whose name is null, "B"] give "A, B". Blank names are kept, unlike the Bearbeiter row in
     * headersP1, which drops them.
     */
    @Nonnull
    private String concat(@NonNull final Iterable<UserPrintInfo> userPrintInfos, //
                          final Function<UserPrintInfo,String> nameFunction) {
        return Streams.stream(userPrintInfos) //
                      .filter(Objects::nonNull) //
                      .map(nameFunction) //
                      .filter(Objects::nonNull) //
                      .collect(Collectors.joining(", "));
    }

    /**
     * Fills the PDF metadata; title and subject each contain a freshly generated random UUID, so
     * two PDFs built from identical input carry different metadata, and nothing is read from
     * printInfo or printConfiguration.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation,
                                       @NonNull final QStagePrintInfo printInfo,
                                       @NonNull final QStagePrintConfiguration printConfiguration) {
        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("QUOTATION: %s", UUID.randomUUID()));
        documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));

        return documentInformation;
    }

    //<editor-fold desc="Helper">
    protected static float maxWidth(@NonNull final PDRectangle mediaBox) {
        // Content width between the side margins: on A4, 595.28 − 2 × 70.75 = 453.78 points; every
        // stage table is created with this width.
        return mediaBox.getWidth() - STAGE_MARGIN_LEFT_RIGHT - STAGE_MARGIN_LEFT_RIGHT;
    }

    protected static float footerMaxWidth(@NonNull final PDRectangle mediaBox) {
        // Footer width between the footer margins; with the current constants it equals maxWidth.
        return mediaBox.getWidth() - FOOTER_MARGIN_LEFT_RIGHT - FOOTER_MARGIN_LEFT_RIGHT;
    }
    //</editor-fold>

    @SuppressWarnings("DuplicatedCode")
    @Nonnull
    private Table headersP1(@NonNull final QStagePrintInfo printInfo, //
                            @NonNull final PDImageXObject pdImageXObject, //
                            @NonNull final PDRectangle mediaBox, //
                            @NonNull final PrintSetup printSetup, //
                            final int page, //
                            final int pageCount //
    ) throws IOException {
        // Builds the first-page header as one four-column table whose widths come from printSetup.
        // It contains the logo, the small sender address, the submission date with the page count,
        // the recipient address beside the stage number, contact and responsible persons, subject
        // and execution period, a description block and the centered title. Each row's column
        // spans add up to four. Rows that are only spacing use font size 1 so that the text does
        // not make them taller than their fixed height.
        final CompanyPrintInfo senderPrintInfo    = printInfo.getSenderPrintInfo();
        final CompanyPrintInfo recipientPrintInfo = printInfo.getRecipientPrintInfo();

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont     fontBold   = printFonts.getBold();

        // <editor-fold desc="Tabelle zusammenbauen">
        final float                header1Width = printSetup.getHeaderColumn1Width();
        final float                header2Width = printSetup.getHeaderColumn2Width();
        final float                header3Width = printSetup.getHeaderColumn3Width();
        final float                header4Width = printSetup.getHeaderColumn4Width();
        // The order of the four widths defines the columns that every row below fills.
        final ImmutableList<Float> columnWidths = ImmutableList.of(header1Width, header2Width, header3Width, header4Width);
        final int                  columnsCount = columnWidths.size();
        final Table.TableBuilder   header1Builder    = table(maxWidth(mediaBox), columnWidths);

        // <editor-fold desc="Row:1|Logo | d: | - - |">
        {
            // The logo spans the first two columns and is capped at the configured logo height;
            // the two empty cells complete the four columns.
            header1Builder.addRow(Row.builder() //
                                     .add(ImageCell.builder() //
                                                   .horizontalAlignment(LEFT) //
                                                   .padding(0.0f) //
                                                   .paddingLeft(printSetup.getLogoPaddingLeft()).verticalAlignment(MIDDLE) //
                                                   .image(pdImageXObject) //
                                                   .maxHeight(printSetup.getLogoHeight()) //
                                                   .borderWidth(0) //
                                                   .colSpan(2) //
                                                   .build()) //

                                     // 3. Spalte: leer
                                     .add(emptyCell(printSetup)) //
                                     // 4. Spalte: leer
                                     .add(emptyCell(printSetup)) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:2| - - - - |">
        {
            // Spacer row with a fixed height of 36.79 points; a single cell spanning all four
            // columns fills it.
            header1Builder.addRow(Row.builder() //
                                     .fontSize(1) //
                                     .height(LOGO_HEADER_DISTANCE)
                                     .add(emptyCell(1, 4)) // 1. Spalte: leere Zeile
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:3| - - - - |">
        {
            //Absenderdetails
            // <editor-fold desc="Absender- und Empfängerzeilen">
            final String senderRow1Left = StringUtils.trimToEmpty( //
                    Joiner.on(" ") //
                          .skipNulls() //
                          .join( //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerName1()), //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerName2()) //
                          ) //
            );

            // Parts are trimmed before joining and the result is trimmed again, so a missing part
            // leaves no stray space: street "Weg" with an empty number becomes "Weg " and then
            // "Weg". skipNulls never applies here because trimToEmpty never returns null.
            final String senderRow2Left   = StringUtils.trimToEmpty( //
                    Joiner.on(" ") //
                          .skipNulls() //
                          .join( //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreet()), //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreetNo()) //
                          ) //
            );
            final String senderRow2Right  = StringUtils.trimToEmpty( //
                    Joiner.on(" ") //
                          .skipNulls() //
                          .join( //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerZipCode()), //
                                 StringUtils.trimToEmpty(senderPrintInfo.getCustomerCity()) //
                          ) //
            );
            // Street line and zip/city line joined by " | " on one line; when both are empty the
            // text is just " | ".
            final String senderRow2          = String.format("%s | %s", senderRow2Left, senderRow2Right);
            final String recipientOriginalRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
            final String recipientOriginalRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
            final String recipientOriginalRow3 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName3());
            final String recipientOriginalRow4 = StringUtils.trimToEmpty( //
                    Joiner.on(" ") //
                          .skipNulls() //
                          .join( //
                                 StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()), //
                                 StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo()) //
                          ) //
            );
            final String recipientOriginalRow5 = StringUtils.trimToEmpty( //
                    Joiner.on(" ") //
                          .skipNulls() //
                          .join( //
                                 StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()), //
                                 StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity()) //
                          ) //
            );
            // </editor-fold>

            // Absenderzeilen Oberkante Inhalt (der Zelle)
            header1Builder.addRow(Row.builder() //
                                     .add(descriptionCell(SENDER_FONT_SIZE, printFonts, TEXT_COLOR, 2, 2, senderRow1Left + "\n" + senderRow2))
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Datum")) //
                                     // Datum
                                     .add(emptyCell(printSetup)) //
                                     .build());
            // The first-page header dates the document by the submission-of-bid date, whereas
            // headersP2 uses today's date.
            final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());

            // <editor-fold desc="Row:.| Datum | Seite" of ">
            {
                // Page and count come from the caller: the real values while drawing, 0 and 0
                // while measuring, for example "… | Seite 1/3".
                final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);

                // Only one two-column cell is added here; the sender cell in the previous row was
                // created with 2, 2 and covers the left half of this row as well.
                header1Builder.addRow(Row.builder() //
                                         .add(descriptionCell(printFonts //
                                                 , printSetup.getDetailsFontSize() //
                                                 , dateAndPage //
                                                 , 2, 1, TEXT_COLOR //
                                                 , DEFAULT_BG_COLOR_DETAILS //
                                                 , LEFT, ImmutableMap.of()) //
                                         ) //
                                         .build());
            }
            // </editor-fold>
            // </editor-fold>

            // Row
            header1Builder.addRow(Row.builder() //
                                     .fontSize(1) //
                                     .height(HEADER_TEXT_SPACE) //
                                     .add(emptyCell(1, 4)) //
                                     .build());

            // <editor-fold desc="Empfänger | QNummer | Kontakt | Bearbeiter">

            // Adresse des Empfängers
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow1)) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, "")) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "QNummer")) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, printInfo.getStageNumber())) //
                                     .build());

            // trimToEmpty turns a missing printing user into an empty cell instead of the text
            // "null".
            final String printedByUserFullName = StringUtils.trimToEmpty(printInfo.getPrintedByUserFullName());

            // Second recipient name line, with the printing user on the right as the contact
            // person.
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow2)) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, "")) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Ihr Kontakt")) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, printedByUserFullName)) //
                                     .build());

            // The third recipient name gets its own row only when it is non-blank, so the header
            // is one row shorter without it; measurement and drawing use the same printInfo, so
            // the height stays consistent.
            if (StringUtils.isNotBlank(recipientOriginalRow3)) {
                header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow3)) //
                                         .add(descriptionCell(printSetup, TEXT_COLOR, 3, "")) //
                                         .build());
            }

            // The street line of the recipient; the "Bearbeiter" label spans the last two columns.
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow4)) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "")) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Bearbeiter")) //
                                     .build());

            // Responsible persons' names joined with ", "; blank and null names are filtered out,
            // so "A", "  " and "B" become "A, B".
            final String responsibleFullNames = Joiner.on(", ")
                                                      .join(Streams.stream(printInfo.getResponsiblePrintInfos()) //
                                                                   .map(UserPrintInfo::getFullName) //
                                                                   .filter(StringUtils::isNotBlank) //
                                                                   .iterator());

            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow5)) //
                                     .add(emptyCell(printSetup)) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 2, responsibleFullNames)) //
                                     .build());
            // </editor-fold>

            // <editor-fold desc="Row · Betreff | Leistungszeitraum">
            final LocalDate projectExecutionStartDate = printInfo.getProjectExecutionStartDate();
            final LocalDate projectExecutionEndDate   = printInfo.getProjectExecutionEndDate();
            // A missing start or end date becomes an empty string instead of null.
            final String    projectExecutionStartDateString = null != projectExecutionStartDate
                                                    ? DateTimeHelperService.germanDate(projectExecutionStartDate)
                                                    : "";

            final String projectExecutionEndDateString = null != projectExecutionEndDate
                                                  ? DateTimeHelperService.germanDate(projectExecutionEndDate)
                                                  : "";

            // Because empty strings are not null, skipNulls has no effect and the separator always
            // appears: with only a start date the text ends in " - ", and with no dates it is just
            // " - ".
            final String projectExecutionPeriod = Joiner.on(" - ") //
                                                     .skipNulls() //
                                                     .join(projectExecutionStartDateString, projectExecutionEndDateString);

            // Subject and execution period each take two columns, first as bold labels and then as
            // values in the next row.
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Betreff")) //
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Leistungszeitraum")) //
                                     .build());

            // The stage name is printed as the subject, under "Betreff".
            header1Builder.addRow(Row.builder() //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 2, printInfo.getName())) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 2, projectExecutionPeriod)) //
                                     .build());
            // </editor-fold>

            // Anlass und Überschrift
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 4, "Beschreibung")) //
                                     .build());

            header1Builder.addRow(Row.builder() //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 4, "TODO")) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row | Überschrift |">
        {
            // Spacer rows around the centered title, with the last one using the larger
            // header-to-content distance before the page content.
            header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, 4)).build());

            // Überschrift
            header1Builder.addRow(Row.builder().add(descriptionCell(printSetup
                                                                 , fontBold
                                                                 , TEXT_COLOR
                                                                 , 4
                                                                 , "Kostenschätzung"
                                                                 , CENTER)).build());

            header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, 4)).build());

            header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TO_CONTENT_SPACE).add(emptyCell(1, 4)).build());
        }
        // </editor-fold>


        return header1Builder.build();
    }

    @SuppressWarnings("DuplicatedCode")
    @Nonnull
    private Table headersP2(@NonNull final QStagePrintInfo printInfo, //
                            @NonNull final PDImageXObject pdImageXObject, //
                            @NonNull final PDRectangle mediaBox, //
                            @NonNull final PrintSetup printSetup, //
                            final int page, //
                            final int pageCount //
    ) throws IOException {
        // Builds the compact header for every page after the first as a three-column table, using
        // relative widths 0.67, 0.17 and 0.16 that sum to 1. The logo sits alone in the wide left
        // column. Date, page count, stage type label and stage number follow in the two right
        // columns, and an empty full-width row closes the header. Every row's spans add up to
        // three columns.
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont     fontRegular  = printFonts.getRegular();
        final PDFont     fontBold     = printFonts.getBold();

        // <editor-fold desc="Table konstruieren">
        final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), ImmutableList.of(0.67f, 0.17f, 0.16f));

        // <editor-fold desc="Row:bild| - - |">
        {
            // A single-column logo cell plus one empty cell spanning the two right columns.
            header1Builder.addRow(Row.builder() //
                                     .add(ImageCell.builder() //
                                                   .horizontalAlignment(LEFT) //
                                                   .padding(0.0f) //
                                                   .paddingLeft(printSetup.getLogoPaddingLeft()) //
                                                   .verticalAlignment(MIDDLE) //
                                                   .image(pdImageXObject) //
                                                   .maxHeight(printSetup.getLogoHeight()) //
                                                   .borderWidth(0) //
                                                   .build())
                                     // 1. Spalte: "Logo"
                                     .add(emptyCell(printSetup, 2)) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:leer| - - | - - |">
        {
            // Same 36.79-point gap below the logo as in the first-page header, spanning all three
            // columns.
            header1Builder.addRow(Row.builder() //
                                     .fontSize(1) //
                                     .height(LOGO_HEADER_DISTANCE)
                                     .add(emptyCell(1, 3)) // insgesamt 3 spalten!
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:Datum| - - | - - |">
        {
            header1Builder.addRow(Row.builder() //
                                     // 1. Spalte
                                     .add(emptyCell(printSetup)) //
                                     // 2. und 3. Spalte: Datum
                                     .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Datum")) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:Seite| - - | - - |">

        {
            // Uses the current date, so for an older submission the following pages show a
            // different date than the first page.
            final LocalDate day                   = DateTimeHelper.today();
            final String    referenceDateString   = DateTimeHelperService.germanFullDate(day);
            // Produces the same "date | Seite n/m" format as on the first page.
            final String    dateAndPage           = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);

            header1Builder.addRow(Row.builder() //
                                     // 1. Spalte
                                     .add(emptyCell(printSetup)) //
                                     .add(descriptionCell(fontRegular, printSetup.getDetailsFontSize(), dateAndPage, 2, 1, TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS, LEFT, ImmutableMap
                                             .of())) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:AB-Nummer| - - | - - |">
        {
            // The stage type selects the label printed above the stage number, for example
            // "Angebot" for QUOTATION.
            final EQStageType eqStageType = printInfo.getStageType();

            final String invoiceNumberName = QSTAGE_TYPE_NUMBER_NAMING.getOrDefault(eqStageType, "<name fehlt>");

            header1Builder.addRow(Row.builder() //
                                     // 1. Spalte
                                     .add(emptyCell(printSetup)) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 2, invoiceNumberName)) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row:QNummer| - - | - - |">
        {
            header1Builder.addRow(Row.builder() //
                                     // 1. Spalte
                                     .add(emptyCell(printSetup)) //
                                     .add(descriptionCell(printSetup, TEXT_COLOR, 2, printInfo.getStageNumber())) //
                                     .build());
        }
        // </editor-fold>

        // <editor-fold desc="Row | - | - | - |">
        {
            // A blank full-width row that ends the header before the content begins.
            header1Builder.addRow(Row.builder() //
                                     .add(emptyCell(printSetup, 3)) //
                                     .build());
        }
        // </editor-fold>
        // </editor-fold>

        return header1Builder.build();
    }

    /**
     * Draws the header tables downward from 14.15 points below the top edge, which is 827.74 on
     * A4, moving each next table down by the height of the one before. It returns the y coordinate
     * where the content should start.
     */
    protected static float printHeader(final @Nonnull PDPageContentStream contentStream, //
                                       final @Nonnull PDPage page, //
                                       final @Nonnull Iterable<Table> headers) {
        final PDRectangle mediaBox = page.getMediaBox();
        float             yOffset  = mediaBox.getHeight() - STAGE_MARGIN_TOP_BOTTOM;

        for (final Table header : headers) {
            TableDrawer.builder()
                       .page(page)
                       .contentStream(contentStream)
                       .startX(STAGE_MARGIN_LEFT_RIGHT)
                       .startY(yOffset)
                       .table(header)
                       .build()
                       .draw();
            yOffset -= header.getHeight();
        }
        return yOffset;
    }

    /**
     * Places the footer so that its bottom edge lies on the bottom margin: a 40-point footer
     * starts at y = 54.15 and ends at 14.15. The returned value is always STAGE_MARGIN_TOP_BOTTOM,
     * because the footer height is added and then subtracted again.
     */
    private float printFooter(@NonNull final PDPageContentStream contentStream, @NonNull final PDPage page, @NonNull final Table footer) {
        float yOffset = footer.getHeight() + STAGE_MARGIN_TOP_BOTTOM;

        TableDrawer.builder()
                   .page(page)
                   .contentStream(contentStream)
                   .startX(STAGE_MARGIN_LEFT_RIGHT)
                   .startY(yOffset)
                   .table(footer)
                   .build()
                   .draw();
        yOffset -= footer.getHeight();
        return yOffset;
    }

    /**
     * Builds the positions table: an hLineB row, a shaded headline for Pos., Art der Leistung, EH,
     * Menge, EP and GP, then an hLineT row. After that come the rows of each print group, and a
     * shaded empty row closes the table.
     */
    @Nonnull
    private Table details(@NonNull final QStagePrintInfo printInfo,
                          @NonNull final PDRectangle mediaBox,
                          @NonNull final PrintSetup printSetup) {
        // <editor-fold desc="Table zusammebauen">
        final PrintFonts                   printFonts  = printSetup.getPrintFonts();
        final PDFont                       fontBold    = printFonts.getBold();
        // A null group list is treated as empty, which leaves only the rows framing the headline
        // and the closing row.
        final Iterable<QStagePositionPrintGroup> printGroups = MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.of());

        // Widths of 3, 14, 2, 4, 4 and 5 parts of 32 that sum to 1; the summarization table copies
        // them, so its last two columns line up under EP and GP.
        final Iterable<Float> columnWidths = ImmutableList.of(0.09375f, 0.4375f, 0.0625f, 0.125f, 0.125f, 0.15625f);
        final int     columnCount = Iterables.size(columnWidths);
        final Table.TableBuilder builder     = table(maxWidth(mediaBox), columnWidths);

        builder.addRow(hLineB(columnCount));

        final Row headline1 = Row.builder() //
                                 .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                                 // Pos:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Pos.", LEFT)) //
                                 // Art der Leistung:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Art der Leistung", LEFT)) //
                                 // EH:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EH", CENTER)) //
                                 // Menge:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Menge", RIGHT)) //
                                 // EP:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EP", RIGHT)) //
                                 // GP:
                                 .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "GP", RIGHT)) //
                                 .build();

        builder.addRow(headline1);
        builder.addRow(hLineT(columnCount));

        for (final QStagePositionPrintGroup printGroup : printGroups) {
            // Each group contributes its rows followed by its own closing hLineB row.
            final Iterable<Row> rows = printGroupsTables(printSetup, printGroup, columnCount);

            rows.forEach(builder::addRow);
        }

        // und am Ende zur optischen Abgrenzung nochmal eine Zeile in der Farbe des Headers ausgeben, jedoch leer
        builder.addRow(Row.builder() //
                          .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                          .add(emptyCell(printSetup, columnCount)) //
                          .build());
        // </editor-fold>

        return builder.build();
    }

    /**
     * Turns one print group's sorted rows into table rows depending on the position type. REMARK
     * is one cell across all columns, with optional bold and color. COMMENT is bold text in the
     * second column between empty cells (1 + 1 + 4 = 6). STANDARD fills all six columns. Any other
     * position type produces no row. An hLineB row is appended after the last row of the group.
     */
    private Iterable<Row> printGroupsTables(@NonNull final PrintSetup printSetup,
                                            @NonNull final QStagePositionPrintGroup printGroup,
                                            final int columnCount) {
        final ImmutableList.Builder<Row> rowBuilder          = ImmutableList.<Row>builder();
        final Iterable<QStagePositionPrintRow> printGroupRows = printGroup.getSortedRows();

        for (final QStagePositionPrintRow printRow : printGroupRows) {
            final EPositionType positionType = printRow.getPositionType();
            if (EPositionType.REMARK == positionType) {
                // "Sonstiges" = "REMARK"
                final String shortText = printRow.getShortText();
                // The row's own color is used only when its color flag is set; a flagged row
                // without a color still falls back to black.
                final Color  color     = printRow.isFormatColorFlag() ? MoreObjects.firstNonNull(printRow.getFormatColor(), TEXT_COLOR) : TEXT_COLOR;
                final PDFont font      = printRow.isFormatBoldFlag() ? printSetup.getPrintFonts().getBold() : printSetup.getPrintFonts().getRegular();

                // A REMARK spans the full column count, so its text can use the whole table width.
                final Row row = Row.builder() //
                                   .backgroundColor(DETAIL_BG_COLOR_UNEVEN) //
                                   .add(descriptionCell(printSetup, font, color, columnCount, shortText, LEFT)) //
                                   .build();

                rowBuilder.add(row);
            } else if (EPositionType.COMMENT == positionType) {
                // "Kommentar" = "COMMENT"
                final String shortText = printRow.getShortText();

                // The comment text sits under "Art der Leistung"; one empty cell before it and a
                // four-column empty cell after it complete the six columns.
                final Row row = Row.builder() //
                                    .backgroundColor(DETAIL_BG_COLOR_UNEVEN) //
                                    .add(emptyCell(printSetup, 1)) //
                                    .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(), TEXT_COLOR, shortText, LEFT)) //
                                    .add(emptyCell(printSetup, 4)) //
                                    .build();

                rowBuilder.add(row);
            } else if (EPositionType.STANDARD == positionType) {
                final BigDecimal product            = printRow.getOrderedAmount();
                final BigDecimal pricePerUnit       = printRow.getPricePerUnit();
                final BigDecimal priceAggregated    = printRow.getPriceAggregated();

                final String     unit                     = printRow.getUnit();

                // Amount, unit price and total are all formatted by PrintHelper.asString with the
                // same fallback "" and flag, so all three price columns render consistently.
                final String amount                     = PrintHelper.asString(product
                        , "", true);
                final String pricePerUnitAsString       = PrintHelper.asString(pricePerUnit
                        , "", true);
                final String priceAggregatedAsString    = PrintHelper.asString(priceAggregated, "", true);

                final String positionNumber = printRow.getPositionNumber();
                final String shortText      = printRow.getShortText();

                // Standard positions use the header background, unlike remarks and comments, and
                // the amount is set in bold; the cell order matches the headline columns.
                final Row row = Row.builder() //
                                   .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                                   .add(descriptionCell(printSetup, TEXT_COLOR, positionNumber, LEFT)) //
                                   .add(descriptionCell(printSetup, TEXT_COLOR, shortText, LEFT)) //
                                   .add(descriptionCell(printSetup, TEXT_COLOR, unit, CENTER)) //
                                   .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(), TEXT_COLOR, amount, RIGHT)) //
                                   .add(descriptionCell(printSetup, TEXT_COLOR, pricePerUnitAsString, RIGHT)) //
                                   .add(descriptionCell(printSetup, TEXT_COLOR, priceAggregatedAsString, RIGHT)) //
                                   .build();

                rowBuilder.add(row);
            }
        }

        rowBuilder.add(hLineB(columnCount));

        return rowBuilder.build();
    }

    @Nonnull
    private Table summarization(@NonNull final QStagePrintInfo printInfo, //
                                @NonNull final PDRectangle mediaBox, //
                                @NonNull final PrintSetup printSetup, //
                                @NonNull final Table referenceTable) {
        // Takes the width of each column of the built details table so that the total lines up
        // under the details columns.
        final Iterable<Float> columnWidths = referenceTable.getColumns() //
                                                           .stream() //
                                                           .map(Column::getWidth) //
                                                           .collect(ImmutableList.toImmutableList());

        final int columnAmount = Iterables.size(columnWidths);
        final Table.TableBuilder builder = table(maxWidth(mediaBox), columnWidths);
        final BigDecimal                 priceWithDiscountSum   = printInfo.getPriceWithDiscountSum();
        // The discounted total from printInfo, formatted the same way as the prices in the details
        // rows.
        final String priceWithDiscountSumAsString = PrintHelper.asString(priceWithDiscountSum, "", true);

        // The hLineB row splits the columns into a group of all but one, flagged false, and a
        // single last column, flagged true; with six columns that is 5 + 1.
        builder.addRow(hLineB(ImmutableList.of(Pair.of(columnAmount - 1, false) //
                , Pair.of(1, true) //
        )));

        // Four empty columns, then "Gesamt" under EP and the sum under GP; this assumes the six
        // columns of the details table.
        builder.addRow(Row.builder() //
                          .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                          .add(emptyCell(printSetup, 4)) //
                          .add(descriptionCell(printSetup, TEXT_COLOR, "Gesamt", RIGHT)) //
                          .add(descriptionCell(printSetup, TEXT_COLOR, priceWithDiscountSumAsString, RIGHT)) //
                          .build());

        builder.addRow(hLineTB(ImmutableList.of(Pair.of(columnAmount - 1, false) //
                , Pair.of(1, true) //
        )));

        return builder.build();
    }

    @Nonnull
    private Table signatures(@NonNull final QStagePrintInfo printInfo, @NonNull final PDRectangle mediaBox, @NonNull final PrintSetup printSetup) {
        // Three 0.25 signature columns separated by two 0.125 gap columns, summing to 1.
        final Iterable<Float> columnWidths = ImmutableList.of(0.25f, 0.125f, 0.25f, 0.125f, 0.25f);
        final int     columnAmount = Iterables.size(columnWidths);
        final Table.TableBuilder builder      = table(maxWidth(mediaBox), columnWidths);

        // Block Anrede
        builder.addRow(Row.builder() //
                          .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                          .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount, "Mit freundlichen Grüßen", LEFT)) //
                          .build());

        // 3 Spalten pro Zeile von Unterschriften
        final Iterable<UserPrintInfo>       signaturePrintInfos  = printInfo.getSignaturePrintInfos();
        // Signers are processed three per block; seven signers give blocks of 3, 3 and 1, and in
        // the last block the unused slots are null.
        final Iterable<List<UserPrintInfo>> signaturePartitions  = Iterables.partition(signaturePrintInfos, 3);

        for (final List<UserPrintInfo> signaturePartition : signaturePartitions) {
            final int size = Iterables.size(signaturePartition);

            final UserPrintInfo userPrintInfo1 = (size > 0) ? signaturePartition.get(0) : null;
            final UserPrintInfo userPrintInfo2 = (size > 1) ? signaturePartition.get(1) : null;
            final UserPrintInfo userPrintInfo3 = (size > 2) ? signaturePartition.get(2) : null;

            // These flags control both the hLineB segments and the name cells, so an empty slot
            // gets neither.
            final boolean user1Set = (null != userPrintInfo1);
            final boolean user2Set = (null != userPrintInfo2);
            final boolean user3Set = (null != userPrintInfo3);

            final String signature1 = user1Set ? signature(userPrintInfo1) : "";
            final String signature2 = user2Set ? signature(userPrintInfo2) : "";
            final String signature3 = user3Set ? signature(userPrintInfo3) : "";

            // Three empty shaded rows leave vertical space above each signature line.
            for (int i = 0; i < 3; i++) {
                builder.addRow(Row.builder() //
                                  .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                                  .add(emptyCell(printSetup, columnAmount)) //
                                  .build());
            }

            // The five segments follow the five columns: the signature columns carry their slot's
            // flag and the gap columns always carry false.
            builder.addRow(hLineB(ImmutableList.of(Pair.of(1, user1Set) //
                    , Pair.of(1, false) //
                    , Pair.of(1, user2Set) //
                    , Pair.of(1, false) //
                    , Pair.of(1, user3Set) //
            )));

            // Names go under the signature columns, and the gap columns stay empty.
            builder.addRow(Row.builder() //
                              .backgroundColor(DETAIL_BG_COLOR_HEADER) //
                              .add(descriptionCell(printSetup, TEXT_COLOR, 1, signature1, LEFT)) //
                              .add(descriptionCell(printSetup, TEXT_COLOR, 1, "", LEFT)) //
                              .add(descriptionCell(printSetup, TEXT_COLOR, 1, signature2, LEFT)) //
                              .add(descriptionCell(printSetup, TEXT_COLOR, 1, "", LEFT)) //
                              .add(descriptionCell(printSetup, TEXT_COLOR, 1, signature3, LEFT)) //
                              .build());
        }

        return builder.build();
    }

    @Nonnull
    private String signature(@NonNull final UserPrintInfo userPrintInfo) {
        // A missing authority or name becomes an empty string, so "null" never appears.
        final String authorityToSign = StringUtils.trimToEmpty(userPrintInfo.getAuthorityToSign());
        final String fullName        = StringUtils.trimToEmpty(userPrintInfo.getFullName());

        // Joined with a space and trimmed, so an empty authority leaves just the name and two
        // empty parts give "".
        return StringUtils.trimToEmpty(StringUtils.joinWith(" ", authorityToSign, fullName));
    }


    //<editor-fold desc="Footer">
    @Nonnull
    protected static TextCell footerCell(@NonNull final PrintFonts printFonts, //
                                         final int fontSize, //
                                         @NonNull final Color textColor, //
                                         @Nullable final String text) {
        // Convenience overload that selects the regular font from printFonts and delegates to the
        // font-based overload.
        return footerCell(printFonts.getRegular(), fontSize, textColor, text);
    }

    /**
     * Builds a borderless, unpadded, left-aligned single cell with tight 0.5 line spacing; the
     * text is passed through validText first.
     */
    @Nonnull
    protected static TextCell footerCell(@NonNull final PDFont font, //
                                         final int fontSize, //
                                         @NonNull final Color textColor, //
                                         @Nullable final String text) {
        final String validText = validText(text);

        return TextCell.builder() //
                       .font(font) //
                       .fontSize(fontSize) //
                       .colSpan(1) //
                       .rowSpan(1) //
                       .padding(0) //
                       .horizontalAlignment(LEFT) //
                       .text(validText) //
                       .textColor(textColor) //
                       .lineSpacing(0.5f) //
                       .borderWidthTop(0f) //
                       .borderWidthLeft(0f) //
                       .borderWidthRight(0f) //
                       .borderWidthBottom(0f) //
                       .build();
    }

    /**
     * Height left for content: media height minus top and bottom margin, header height, a fixed 10
     * points, footer height and the optional extra space. With 841.89, margins of 14.15 each, a
     * 300-point header, a 40-point footer and 10 extra, the result is 841.89 − 388.3 = 453.59
     * points. A negative result is returned unchanged.
     */
    protected static float maxDetailsHeight(final PDRectangle mediaBox,
                                            final float blankHeaderHeight,
                                            final float footerHeight,
                                            final float optionalNeededSpace,
                                            final float marginTop,
                                            final float marginBottom) {
        // der vorgesehene Platz auf dem Dokument ist die Höhe minus der Parameter und eines festen Abstands
        final float availableDocumentHeight = mediaBox.getHeight();
        final float maxDetailsHeight        = availableDocumentHeight
                - (marginTop + marginBottom + blankHeaderHeight + 10f + footerHeight + optionalNeededSpace);

        return maxDetailsHeight;
    }
    //</editor-fold>
}

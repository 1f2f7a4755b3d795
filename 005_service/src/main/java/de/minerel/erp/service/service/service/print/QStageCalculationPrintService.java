/*
 * Renders an internal stage calculation as a landscape A4 PDF and returns its bytes. generatePDF
 * first builds both header variants with placeholder page numbers only to measure them. From those
 * heights it derives the usable body height for the first page and for later pages. It passes the
 * details table and any additional tables to the inherited printPlan, which assigns tables to page
 * indices. It then draws, page by page, a header rebuilt with the real page numbers followed by
 * that page's tables, top-down. The details table is assembled in details, which walks the
 * position groups recursively through printGroupsTables.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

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
import de.minerel.erp.service.model.jpa.quotation.EStagePrintBoilerPlate;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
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
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * Spring singleton whose only instance state is the two injected collaborators below; every value
 * of a print run lives in locals of generatePDF and the methods it calls.
 */
@Service
public class QStageCalculationPrintService extends AbstractPrintService<QStagePrintInfo, QStagePrintConfiguration> {

    private static final Logger log = LogManager.getLogger(QStageCalculationPrintService.class);

    /**
     * PDFBox coordinates are in points of 1/72 inch, so 2.83 is close to the number of points in
     * one millimetre (72 / 25.4 ≈ 2.835); the spacing constants below are whole multiples of it.
     */
    protected static final float MM_PER_UNIT = 2.83f;

    /**
     * Used as startX for every drawn table and subtracted on both sides in maxWidth; 70.75 = 25 ×
     * 2.83.
     */
    protected static final float STAGE_MARGIN_LEFT_RIGHT = 70.75f;
    /**
     * Gap above the header in printHeader, and counted twice (top and bottom) in maxDetailsHeight;
     * 48.11 = 17 × 2.83.
     */
    protected static final float STAGE_MARGIN_TOP_BOTTOM = 48.11f;

    /**
     * Fixed height of the blank spacer row between the logo row and the recipient block in the
     * first-page header; 36.79 = 13 × 2.83.
     */
    protected static final float LOGO_HEADER_DISTANCE = 36.79f;
    /**
     * Height of the thin spacer rows that separate text blocks in the first-page header, equal to
     * one MM_PER_UNIT.
     */
    protected static final float HEADER_TEXT_SPACE = 2.83f;

    protected static final Color TEXT_COLOR = Color.BLACK;

    /**
     * Used only in the header of later pages; the first-page header uses META_FONT_SIZE
     * throughout.
     */
    protected static final int RECIPIENT_FONT_SIZE = 8;
    protected static final int META_FONT_SIZE = 8;

    /**
     * Label printed above the stage number in the later-page header. Both cost-unit types share
     * one label, and any stage type missing from this map falls back to a placeholder in
     * headersP2.
     */
    private static final Map<EQStageType, String> STAGE_TYPE_NUMBER_NAMING = ImmutableMap.<EQStageType, String>builder()
            .put(EQStageType.INQUIRY, "Anfrage")
            .put(EQStageType.CALCULATION, "Kalkulation")
            .put(EQStageType.QUOTATION, "Angebot")
            .put(EQStageType.COMMISSION, "Auftrag")
            .put(EQStageType.COMMISSION__ADDENDUM, "Nachtrag")
            .put(EQStageType.COMMISSION__COST_ESTIMATE, "Kostensch\u00e4tzung")
            .put(EQStageType.COMMISSION__COST_UNIT, "Unterkostentr\u00e4ger")
            .put(EQStageType.COMMISSION__COST_UNIT__CE, "Unterkostentr\u00e4ger")
            .build();

    /**
     * Resolves boilerplate texts by EStagePrintBoilerPlate key; used for the page label and the
     * reference label in the first-page header.
     */
    private final MessageService messageService;
    /**
     * Its logo padding, logo height and logo buffer getters are passed to PrintHelper.printSetup,
     * so this service picks the stage-specific logo settings.
     */
    private final PrintLayoutConfig printLayoutConfig;

    @Autowired
    public QStageCalculationPrintService(
            final MessageService messageService,
            final UserService userService,
            final DateTimeHelperService dateTimeHelperService,
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig
    ) {
        // The user, date and helper services are not used directly here; they are only handed to
        // the superclass.
        super(userService, dateTimeHelperService, printHelper);
        this.messageService = messageService;
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Any IOException from PDFBox or the layout code is rethrown as UncheckedIOException, so
     * callers get either the complete PDF bytes or an exception and never a partial file.
     */
    @Override
    public byte[] generatePDF(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final QStagePrintConfiguration printConfiguration,
            @NonNull final EPrintFontSize printFontSize,
            @NonNull final ConfigurationCompany configurationCompany
    ) {
        // Width and height of A4 are swapped to get landscape: 841.89 × 595.28 points, so the page
        // is wider than it is tall.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
        final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo.getResponsiblePrintInfos();
        // Null entries and null names are dropped before joining with ", "; the resulting string
        // is only handed to the document factory method.
        final String responsibleUsersFullName =
                concat(responsiblePrintInfos, UserPrintInfo::getFullName);

        // try-with-resources closes the document after saving or on failure; the save below must
        // stay inside this block because a closed PDDocument cannot be written.
        try (final PDDocument document = this.document(printInfo, printConfiguration, responsibleUsersFullName)) {
            final PrintSetup printSetup =
                    PrintHelper.printSetup(
                            this.printLayoutConfig,
                            configurationCompany,
                            printFontSize,
                            document,
                            PrintLayoutConfig::getStageLogoPadding,
                            PrintLayoutConfig::getStageLogoHeight,
                            PrintLayoutConfig::getStageLogoFileBuffer
                    );

            // The logo is embedded once and the same image object is reused in the header of every
            // page.
            final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, printSetup.getLogoBuffer(), "");

            // These headers use page 0 of 0 and are never drawn; they exist only to measure
            // height. The layout therefore relies on the rebuilt, numbered header having the same
            // height as this one.
            final Table blankHeaderP1 = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final Table blankHeaderP2 = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final float heightHeader0 = blankHeaderP1.getHeight();
            final float heightHeader1 = blankHeaderP2.getHeight();
            // Available body height is the page height minus both margins, the header height, the
            // fixed 10 inside maxDetailsHeight and the 10 passed here. Example: 595.28 − (96.22 +
            // 150 + 20) = 329.06 for a 150-point header.
            final float maxDetailsHeightFirstPage =
                    maxDetailsHeight(mediaBox, heightHeader0, 0, 10f, STAGE_MARGIN_TOP_BOTTOM, STAGE_MARGIN_TOP_BOTTOM);
            // Later pages use the smaller headersP2 table, so they usually get more room for rows
            // than the first page.
            final float maxDetailsHeightRest =
                    maxDetailsHeight(mediaBox, heightHeader1, 0, 10f, STAGE_MARGIN_TOP_BOTTOM, STAGE_MARGIN_TOP_BOTTOM);
            final Table details = details(printInfo, printConfiguration, mediaBox, printSetup);

            // A null list of additional tables is treated as empty, so only the details table is
            // planned.
            Iterable<Table> additionalTables = MoreObjects.firstNonNull(printInfo.getAdditionalTables(), ImmutableSet.of());

            final ImmutableList.Builder<PrintPlanInput> allTablesBuilder =
                    ImmutableList.builder();
            // The details table is planned first with no gap before it; each additional table
            // follows in iteration order, separated by MARGIN_BETWEEN_TABLES.
            allTablesBuilder.add(PrintPlanInput.of("details", details, false, 3, 0f));
            additionalTables.forEach(additionalTable ->
                    allTablesBuilder.add(PrintPlanInput.of("table", additionalTable, false, 0, MARGIN_BETWEEN_TABLES))
            );
            final Iterable<PrintPlanInput> allTables = allTablesBuilder.build();

            // Keys are zero-based page indices; index 0 is treated as the first page below and
            // printed as page 1.
            final Multimap<Integer, PrintPlanOutput> printPlan =
                    printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

            if (details.getRows().isEmpty()) {
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {
                // A TreeSet orders the page indices so pages are appended in ascending order.
                // pageCount is the number of distinct pages and becomes the N in the "x/N" header
                // text.
                final Set<Integer> pages = Sets.newTreeSet(printPlan.keySet());
                final int pageCount = pages.size();

                for (final Integer pageNumber : pages) {
                    final Iterable<Table> headers;

                    // Only the first page gets the full header with address and order description;
                    // every later page gets the compact one.
                    if (pageNumber == 0) {
                        final Table headersP1 = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP1);
                    } else {
                        final Table headersP2 = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP2);
                    }

                    final PDPage pdPage = page(document, mediaBox);
                    final PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
                    alpha.setNonStrokingAlphaConstant(0.2f);
                    final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

                    // Each page gets its own content stream, which is closed before the next page
                    // is started.
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {
                        // PDF y coordinates grow upward, so drawing proceeds by lowering yOffset,
                        // starting from the bottom edge of the header.
                        float yOffset = printHeader(contentStream, pdPage, headers);

                        for (final PrintPlanOutput printPlanOutput : printPlanOutputs) {
                            final Table table = printPlanOutput.getTable();
                            final float marginAfterTable = printPlanOutput.getMarginAfterTable();
                            // The value is subtracted before the table is drawn, so it acts as a
                            // gap above the table rather than below it.
                            yOffset -= marginAfterTable;

                            TableDrawer.builder()
                                       .page(pdPage)
                                       .contentStream(contentStream)
                                       .startX(STAGE_MARGIN_LEFT_RIGHT)
                                       .startY(yOffset)
                                       .table(table)
                                       .build()
                                       .draw();
                            // Lowering by the table's height lets the next planned table on this
                            // page start directly beneath this one.
                            yOffset -= table.getHeight();
                        }
                    }
                }
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            // Wrapping keeps IOException out of the overridden signature while preserving the
            // cause.
            throw new UncheckedIOException("Generating the stage calculation PDF failed", e);
        }
    }

    /**
     * Projects each user info with fn and joins the results with ", ", skipping null infos and
     * null results. Example: infos A, null, B with a null name, and C yield "A, C"; an empty
     * iterable yields "".
     */
    @Nonnull
    private String concat(
            @NonNull final Iterable<UserPrintInfo> userPrintInfos,
            final Function<UserPrintInfo, String> fn) {
        final String concatUserPrintInfos =
                Streams
                        .stream(userPrintInfos)
                        .filter(Objects::nonNull)
                        .map(fn)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(", "));

        return concatUserPrintInfos;
    }

    /**
     * Fills PDF metadata in place and returns the same object. Title and subject carry a fresh
     * random UUID on every call, so two prints of the same stage never share them and neither
     * identifies the stage or the user.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(
            @NonNull final PDDocumentInformation documentInformation,
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final QStagePrintConfiguration printConfiguration
    ) {
        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("QUOTATION: %s", UUID.randomUUID()));
        documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));

        return documentInformation;
    }

    /**
     * Printable width between the side margins; for landscape A4: 841.89 − 2 × 70.75 = 700.39
     * points. Both header tables and the details table use it.
     */
    protected static float maxWidth(
            @NonNull final PDRectangle mediaBox
    ) {
        return mediaBox.getWidth() - 2 * STAGE_MARGIN_LEFT_RIGHT;
    }

    /**
     * Builds the four-column first-page header. Top to bottom, it holds a logo row, a spacer, the
     * recipient name lines beside the date label and the date/page text, and another spacer. Next
     * come the street and city lines beside the reference label and stage number, then the order
     * description and a centred title row. Called twice per print: once with 0/0 for measuring,
     * once with real numbers.
     */
    @Nonnull
    private Table headersP1(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDImageXObject pdImageXObject,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount
    ) throws IOException {
        final CompanyPrintInfo recipientPrintInfo = printInfo.getRecipientPrintInfo();
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        final float header1Width = printSetup.getHeaderColumn1Width();
        final float header2Width = printSetup.getHeaderColumn2Width();
        final float header3Width = printSetup.getHeaderColumn3Width();
        final float header4Width = printSetup.getHeaderColumn4Width();

        final ImmutableList<Float> columnWidths = ImmutableList.of(header1Width, header2Width, header3Width, header4Width);
        final int columns = columnWidths.size();
        final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), columnWidths);

        // The logo spans the first two columns and an empty two-column cell fills the rest, so
        // this row still covers all four columns.
        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(
                                        ImageCell
                                                .builder()
                                                .horizontalAlignment(HorizontalAlignment.LEFT)
                                                .padding(0)
                                                .paddingLeft(printSetup.getLogoPaddingLeft())
                                                .verticalAlignment(VerticalAlignment.MIDDLE)
                                                .image(pdImageXObject)
                                                .maxHeight(printSetup.getLogoHeight())
                                                .borderWidth(0)
                                                .colSpan(2)
                                                .build()
                                )
                                .add(emptyCell(META_FONT_SIZE, 2))
                                .build());

        // Font size 1 keeps the row height from depending on text, so the explicit
        // LOGO_HEADER_DISTANCE sets the gap.
        header1Builder
                .addRow(
                        Row
                                .builder()
                                .fontSize(1)
                                .height(LOGO_HEADER_DISTANCE)
                                .add(emptyCell(1, columns))
                                .build());

        // trimToEmpty turns null into "", so every recipient cell gets a non-null string.
        String recipientOriginalRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
        String recipientOriginalRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
        String recipientOriginalRow3 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName3());

        // The outer trim removes the space left when one part is empty: "Main St" and "5" give
        // "Main St 5", an empty street and "5" give "5", and two empty parts give "".
        String recipientOriginalRow4 = StringUtils.trimToEmpty(Joiner
                .on(" ")
                .skipNulls()
                .join(
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())));

        final String recipientOriginalRow5 = StringUtils.trimToEmpty(Joiner
                .on(" ")
                .skipNulls()
                .join(
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())));

        // The third column carries the date label and the fourth stays empty; the second column is
        // a blank spacer between address and meta data.
        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, recipientOriginalRow1))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, ""))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, "Datum"))
                                .add(emptyCell(META_FONT_SIZE))
                                .build());

        final String pageString = messageService.get(EStagePrintBoilerPlate.GENERIC__PAGE);
        final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
        // Produces "<date> | <page label> 2/5" for page 2 of 5, where the date comes from the
        // submission-of-bid date.
        final String dateAndPage = String.format("%s | %s %s/%s", referenceDateString, pageString, page, pageCount);

        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, recipientOriginalRow2))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, ""))
                                .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, dateAndPage))
                                .add(emptyCell(META_FONT_SIZE))
                                .build());

        // The third name line is added only when present. The measuring header is built from the
        // same printInfo, so its height still matches the drawn one.
        if (StringUtils.isNotBlank(recipientOriginalRow3)) {
            header1Builder
                    .addRow(
                            Row
                                    .builder()
                                    .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, recipientOriginalRow3))
                                    .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, ""))
                                    .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, dateAndPage))
                                    .add(emptyCell(META_FONT_SIZE))
                                    .build());
        }

        header1Builder.addRow(Row
                .builder()
                .fontSize(1)
                .height(HEADER_TEXT_SPACE)
                .add(emptyCell(1, columns))
                .build());

        // The reference label spans columns three and four and is bottom-aligned, so it sits
        // directly above the stage number in the next row.
        final String yourReferenceLabel = this.messageService.get(EStagePrintBoilerPlate.STAGE__YOUR_REFERENCE_LABEL);

        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, recipientOriginalRow4))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, ""))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, 2, VerticalAlignment.BOTTOM, yourReferenceLabel))
                                .build());

        // The stage number spans the same two columns as its label above.
        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, recipientOriginalRow5))
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, ""))
                                .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, 2, printInfo.getStageNumber()))
                                .build());

        header1Builder
                .addRow(Row
                        .builder()
                        .fontSize(1)
                        .height(HEADER_TEXT_SPACE)
                        .add(emptyCell(1, columns))
                        .build());

        // The order description is printed full width under its bold heading row.
        final String orderDescriptionInternal = printInfo.getOrderDescriptionInternal();

        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, columns, "Auftragsbezeichnung"))
                                .build());

        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, printFonts, TEXT_COLOR, columns, orderDescriptionInternal))
                                .build());

        // A centred full-width title closes the first-page header directly above the details
        // table.
        header1Builder
                .addRow(
                        Row
                                .builder()
                                .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, columns, "Angebotskalkulation / internes Angebot",
                                        HorizontalAlignment.CENTER))
                                .build());

        return header1Builder.build();
    }

    /**
     * Builds the compact header for later pages: three columns with relative widths 0.67, 0.17 and
     * 0.16. The logo takes the left column across four rows while the right side stacks the date
     * label, date/page text, stage type label and stage number. An empty full-width row closes it.
     */
    @Nonnull
    private Table headersP2(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDImageXObject pdImageXObject,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount
    ) throws IOException {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), ImmutableList.of(0.67f, 0.17f, 0.16f));

        // The logo cell's rowSpan of 4 occupies the first column of this and the next three rows.
        // That is why those rows add only one cell, spanning the two remaining columns.
        header1Builder
                .addRow(Row.builder()
                        .add(ImageCell
                                .builder()
                                .horizontalAlignment(HorizontalAlignment.LEFT)
                                .padding(0)
                                .paddingLeft(printSetup.getLogoPaddingLeft())
                                .verticalAlignment(VerticalAlignment.MIDDLE)
                                .image(pdImageXObject)
                                .maxHeight(printSetup.getLogoHeight())
                                .borderWidth(0)
                                .rowSpan(4)
                                .build())
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontBold, TEXT_COLOR, "Datum"))
                        .add(emptyCell(META_FONT_SIZE))
                        .build()
                );

        final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
        // Unlike the first-page header, the page label here is a fixed string and not resolved
        // through messageService.
        final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);

        header1Builder
                .addRow(Row.builder()
                        .add(descriptionCell(fontRegular, RECIPIENT_FONT_SIZE, dateAndPage,
                                2, 1, TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of()))
                        .build()
                );

        final EQStageType eqStageType = printInfo.getStageType();
        // Stage types without an entry print a placeholder text instead of failing.
        final String stageTypeName = STAGE_TYPE_NUMBER_NAMING.getOrDefault(eqStageType, "<name fehlt>");

        header1Builder
                .addRow(Row
                        .builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, 2, stageTypeName))
                        .build()
                );

        header1Builder
                .addRow(Row
                        .builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, 2, printInfo.getStageNumber()))
                        .build()
                );

        // Blank full-width row that separates the header from the first table on the page.
        header1Builder
                .addRow(Row
                        .builder()
                        .add(emptyCell(META_FONT_SIZE, 3))
                        .build()
                );

        return header1Builder.build();
    }

    /**
     * Draws the given header tables one below the other, starting at the top margin, and returns
     * where the body begins. Example: 595.28 − 48.11 = 547.17 as the start; with one 120-point
     * header the body starts at 427.17.
     */
    protected static float printHeader(
            @Nonnull final PDPageContentStream contentStream,
            @Nonnull final PDPage page,
            @Nonnull final Iterable<Table> headers
    ) {
        final PDRectangle mediaBox = page.getMediaBox();
        float yOffset = mediaBox.getHeight() - STAGE_MARGIN_TOP_BOTTOM;

        for (Table header : headers) {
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
     * Builds the single 14-column details table. Top to bottom, it holds a top rule, two headline
     * rows (group titles, then column titles), a rule, a totals row, another rule and all group
     * rows in tree order. A blank closing row ends the table. The planner then splits this one
     * table across pages.
     */
    @Nonnull
    private Table details(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final QStagePrintConfiguration printConfiguration,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup
    ) {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        final BigDecimal materialPurchasePriceSum = printInfo.getMaterialPurchasePriceSum();
        final BigDecimal materialSellingPriceSum = printInfo.getMaterialSellingPriceSum();
        final BigDecimal materialPercentageWAvgOrig = printInfo.getMaterialPercentageWeightedAverage();
        // a weighted average of zero means no surplus factor was set
        final boolean materialIsNoFaktor =
                BigDecimal.ZERO.compareTo(materialPercentageWAvgOrig) == 0;
        // The stored weighted average is a percentage of purchase price, so 125 becomes a
        // surcharge of 25. Zero is kept as 0 rather than shown as −100; compareTo is used so that
        // 0.00 also counts as zero.
        final BigDecimal materialPercentageWAvg = materialIsNoFaktor
                ? BigDecimal.ZERO
                : materialPercentageWAvgOrig.subtract(BigDecimal.valueOf(100L));
        final String materialPurchasePriceSumString = PrintHelper.asString(materialPurchasePriceSum, "", true);
        final String materialSellingPriceSumString = PrintHelper.asString(materialSellingPriceSum, "", true);
        final String materialSurplusString =
                PrintHelper.asPercentage(materialPercentageWAvg, "", true);

        final BigDecimal squadWageSum = printInfo.getSquadWageSum();
        final BigDecimal companyWageSum = printInfo.getCompanyWageSum();
        final BigDecimal wagePercentageWAvg = printInfo.getWagePercentageWeightedAverage();
        final String squadWageSumString = PrintHelper.asString(squadWageSum, "", true);
        final String companyWageSumString = PrintHelper.asString(companyWageSum, "", true);
        // The wage average is shown as a factor, not a percentage: 135 becomes 1.35, and 112.345
        // rounds half-up to 1.12. Unlike material and external service, no zero case is separated
        // here.
        final String wageFactorString = PrintHelper.asString(wagePercentageWAvg.divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP), "", true);

        final BigDecimal externalServicePurchasePriceSum = printInfo.getExternalServicePurchasePriceSum();
        final BigDecimal externalServiceSellingPriceSum = printInfo.getExternalServiceSellingPriceSum();
        final BigDecimal externalServiceWAvgOrig = printInfo.getExternalServicePercentageWeightedAverage();
        // a weighted average of zero means no surplus factor was set
        final boolean externalServiceIsNoFaktor =
                BigDecimal.ZERO.compareTo(externalServiceWAvgOrig) == 0;
        // Same conversion as for material: for example 110 becomes 10, while zero stays 0.
        final BigDecimal externalServiceWAvg = externalServiceIsNoFaktor
                ? BigDecimal.ZERO
                : externalServiceWAvgOrig.subtract(BigDecimal.valueOf(100L));
        final String externalServicePurchasePriceSumString = PrintHelper.asString(externalServicePurchasePriceSum, "", true);
        final String externalServiceSellingPriceSumString = PrintHelper.asString(externalServiceSellingPriceSum, "", true);
        final String externalServiceFactorString = PrintHelper.asPercentage(externalServiceWAvg, "", true);

        // The total-price column shows the sum before any discount.
        final BigDecimal sellingPriceSum = printInfo.getPriceWithoutDiscountSum();
        final String sellingPriceSumString = PrintHelper.asString(sellingPriceSum, "", true);
        final Iterable<QStagePositionPrintGroup> printGroups = MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.of());
        // Order here must match the cell order of both headline rows, the totals row and every
        // position row built in printGroupsTables.
        final Iterable<Float> columnWidths = ImmutableList.of(
                0.0625f, // Pos
                0.0625f, // Amount
                0.1250f, // Description

                0.0625f, // Material - EK
                0.0625f, // Material - Aufschlag
                0.0625f, // Material - VK

                0.0625f, // Wage - EL
                0.0625f, // Wage - Faktor
                0.0625f, // Wage - FL

                0.0625f, // External Service - EK
                0.0625f, // External Service - Aufschlag
                0.0625f, // External Service - VK

                0.0625f, // EP
                0.0625f  // GP
        );
        // 14 columns; used for full-width spans, rules and the closing row, so adding a column
        // only requires updating the width list and every row.
        final int columnCount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);
        tableBuilder.addRow(hLineB(columnCount));

        // Group-title headline: three blank cells, then material, wage and external service titles
        // each spanning three columns, then two blank cells, for 3 + 9 + 2 = 14 columns.
        final Row headline1a = Row.builder()
                                  .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.LEFT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.LEFT))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Material", HorizontalAlignment.CENTER))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Lohn", HorizontalAlignment.CENTER))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Fremdleistung", HorizontalAlignment.CENTER))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                                  .build();
        tableBuilder.addRow(headline1a);

        // Column-title headline with one cell per column, aligned like the values beneath it: text
        // columns left, numbers right.
        final Row headline1b = Row.builder()
                                  .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Pos.", HorizontalAlignment.LEFT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Menge", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Bezeichnung", HorizontalAlignment.LEFT))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EK", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Aufschlag", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "VK", HorizontalAlignment.RIGHT))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EL", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Faktor", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "FL", HorizontalAlignment.RIGHT))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EK", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Aufschlag", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "VK", HorizontalAlignment.RIGHT))

                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EP", HorizontalAlignment.RIGHT))
                                  .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "GP", HorizontalAlignment.RIGHT))
                                  .build();
        tableBuilder.addRow(headline1b);

        tableBuilder.addRow(hLineT(columnCount));

        // Totals row: the label spans the position, amount and description columns (3), followed
        // by 11 value cells, for 14 in total. The unit-price column stays empty because unit
        // prices are not summed.
        final Row headline2 = Row
                .builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Gesamtsumme/Faktor", HorizontalAlignment.LEFT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, materialPurchasePriceSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, materialSurplusString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, materialSellingPriceSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, squadWageSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, wageFactorString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, companyWageSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, externalServicePurchasePriceSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, externalServiceFactorString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, externalServiceSellingPriceSumString, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, sellingPriceSumString, HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(headline2);

        tableBuilder.addRow(hLineT(columnCount));

        // Each top-level group expands to its own rows plus those of all nested groups.
        // printEmptyGroups is true, so empty groups still produce their title and closing rule.
        for (final QStagePositionPrintGroup printGroup : printGroups) {
            final Iterable<Row> rows = printGroupsTables(printSetup, columnCount, printGroup, true);
            rows.forEach(tableBuilder::addRow);
        }

        // Blank full-width row that closes the table with the header background.
        tableBuilder.addRow(
                Row
                        .builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(emptyCell(printSetup, columnCount))
                        .build()
        );

        return tableBuilder.build();
    }

    /**
     * Flattens one group and its descendants into rows, depth-first. The group title comes first
     * when the group prints as a group, followed by one row per position in getSortedRows order
     * and a rule. Each child's rows come last. Returns nothing only when printEmptyGroups is false
     * and the group is empty.
     */
    @Nonnull
    private Iterable<Row> printGroupsTables(
            @NonNull final PrintSetup printSetup,
            final int columnCount,
            @NonNull final QStagePositionPrintGroup printGroup,
            final boolean printEmptyGroups
    ) {
        if (!printEmptyGroups && printGroup.isEmpty()) {
            return ImmutableList.of();
        }

        final PDFont fontBold = printSetup.getPrintFonts().getBold();
        final ImmutableList.Builder<Row> rowBuilder = ImmutableList.builder();

        final Iterable<QStagePositionPrintRow> sortedRows =
                printGroup.getSortedRows();

        if (printGroup.isPrintAsGroup()) {
            final String title = printGroup.getName();

            final Row groupRow =
                    Row.builder()
                       .backgroundColor(DETAIL_BG_COLOR_HEADER)
                       .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, columnCount, title, HorizontalAlignment.LEFT))
                       .build();

            rowBuilder.add(groupRow);
        }

        for (final QStagePositionPrintRow printRow : sortedRows) {
            final BigDecimal product = printRow.getOrderedAmount();
            final String unit = printRow.getUnit();
            // Amount and unit joined by one space, as one right-aligned cell.
            final String amountWithUnit = "%s %s".formatted(PrintHelper.asString(product, "", true), unit);

            final String squadWagePerUnit = PrintHelper.asString(printRow.getSquadWagePerUnit(), "", false);
            final BigDecimal wagePercentage = printRow.getWagePercentage();
            // A missing wage percentage leaves the cell blank; otherwise it is shown as a factor,
            // so 120 becomes 1.20.
            final String wageFactorString = null != wagePercentage
                    ? PrintHelper.asString(wagePercentage.divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP), "", true)
                    : "";
            final String companyWagePerUnit = PrintHelper.asString(printRow.getCompanyWagePerUnit(), "", false);

            final String materialPurchasePricePerUnit = PrintHelper.asString(printRow.getMaterialPurchasePricePerUnit(), "", true);
            final BigDecimal materialPercentage = printRow.getMaterialPercentage();
            // A missing material percentage leaves the cell blank; otherwise the surcharge is the
            // percentage minus 100, so 118 becomes 18.
            final String materialSurplusString = null != materialPercentage
                    ? PrintHelper.asPercentage(materialPercentage.subtract(BigDecimal.valueOf(100L)), "", true)
                    : "";
            final String materialSellingPricePerUnit = PrintHelper.asString(printRow.getMaterialSellingPricePerUnit(), "", true);

            final String externalServicePurchasePricePerUnit = PrintHelper.asString(printRow.getExternalServicePurchasePricePerUnit(), "", true);
            final BigDecimal externalServicePercentage = printRow.getExternalServicePercentage();
            final String externalServiceSurplusString = null != externalServicePercentage
                    ? PrintHelper.asPercentage(externalServicePercentage.subtract(BigDecimal.valueOf(100L)), "", true)
                    : "";
            final String externalServiceSellingPricePerUnit = PrintHelper.asString(printRow.getExternalServiceSellingPricePerUnit(), "", true);
            // A missing alternative type counts as NO. Only YES__EXCLUDE_FROM_CALCULATION is
            // flagged; other alternative types print their total normally.
            final EAlternativePositionType alternativePositionType = MoreObjects.firstNonNull(printRow.getAlternativePositionType(), EAlternativePositionType.NO);
            final boolean flagAlternativePosition = EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION == alternativePositionType;

            final String pricePerUnit = PrintHelper.asString(printRow.getPricePerUnit(), "", true);
            // Positions excluded from the calculation show the marker "NEP" instead of a total
            // price, while their unit price is still printed.
            final String priceAggregated = flagAlternativePosition
                    ? "NEP"
                    : PrintHelper.asString(printRow.getPriceAggregated(), "", true);
            final String positionNumber = printRow.getPositionNumber();
            final String shortText = printRow.getShortText();

            // Cell order follows headline1b column by column, so each value lands under its title.
            final Row detail = Row
                    .builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, positionNumber, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, amountWithUnit, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, shortText, HorizontalAlignment.LEFT))

                    .add(descriptionCell(printSetup, TEXT_COLOR, materialPurchasePricePerUnit, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, materialSurplusString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, materialSellingPricePerUnit, HorizontalAlignment.RIGHT))

                    .add(descriptionCell(printSetup, TEXT_COLOR, squadWagePerUnit, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, wageFactorString, HorizontalAlignment.RIGHT))

                    .add(descriptionCell(printSetup, TEXT_COLOR, companyWagePerUnit, HorizontalAlignment.RIGHT))

                    .add(descriptionCell(printSetup, TEXT_COLOR, externalServicePurchasePricePerUnit, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, externalServiceSurplusString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, externalServiceSellingPricePerUnit, HorizontalAlignment.RIGHT))

                    .add(descriptionCell(printSetup, TEXT_COLOR, pricePerUnit, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, priceAggregated, HorizontalAlignment.RIGHT))
                    .build();
            rowBuilder.add(detail);
        }

        // The rule is added after the group's own positions and before its children, so every
        // nested group is closed by its own rule.
        rowBuilder.add(hLineB(columnCount));

        // A null child list is treated as having no children, which ends the recursion at this
        // group.
        final Iterable<QStagePositionPrintGroup> children = MoreObjects.firstNonNull(printGroup.getChildren(), ImmutableList.of());

        for (final QStagePositionPrintGroup child : children) {
            rowBuilder.addAll(printGroupsTables(printSetup, columnCount, child, printEmptyGroups));
        }

        return rowBuilder.build();
    }

    /**
     * Body height left on a page: page height minus both margins, the header, a fixed 10, the
     * footer and the extra space. With footer 0 and extra 10 as called from generatePDF, a
     * 150-point header on landscape A4 leaves 595.28 − 276.22 = 319.06. The first and later pages
     * use different header heights.
     */
    protected static float maxDetailsHeight(
            final PDRectangle mediaBox,
            final float headerHeight,
            final float footerHeight,
            final float optionalNeededSpace,
            final float marginTop,
            final float marginBottom
    ) {
        return mediaBox.getHeight() - (marginTop + marginBottom + headerHeight + 10f + footerHeight + optionalNeededSpace);
    }

}

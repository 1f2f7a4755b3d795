/*
 * Renders a quotation stage's wage list ("Lohnliste") as an A4 PDF and returns the bytes.
 * generatePDF first builds both header variants with placeholder page numbers, only to measure
 * their heights. From those heights it works out how much vertical space is left for content on
 * the first page and on later pages, then builds the details, summary and any additional tables.
 * The inherited printPlan assigns those tables to zero-based page indexes. Index 0 gets the full
 * first-page header from headersP1, every other index gets the compact header from headersP2, and
 * the planned tables are drawn beneath it from the top down. The details table is filled by
 * printGroupsTables, which walks the position groups recursively, and every size is in PDF units
 * with millimetre figures scaled by MM_PER_UNIT.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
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
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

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
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * Spring service whose generic arguments bind the inherited print pipeline to a stage print info
 * and its configuration. The helpers it calls without qualification (table, descriptionCell,
 * emptyCell, hLineB, hLineT, hLineTB, printPlan, page, document, printEmptyPage) are not declared
 * here and so come from AbstractPrintService.
 */
@Service
public class QStageWagesPrintService extends AbstractPrintService<QStagePrintInfo, QStagePrintConfiguration> {

    private static final Logger log = LogManager.getLogger(QStageWagesPrintService.class);

    /**
     * Scale factor for millimetre figures: each constant below multiplies a millimetre count by
     * 2.83, so 25 mm becomes 70.75 units. This is close to the PDF convention of 72 units per
     * inch, about 2.835 units per millimetre.
     */
    protected static final float MM_PER_UNIT = 2.83f;

    /**
     * Side margin of 70.75 units on each side; it is the x start of every header and table, and
     * maxWidth subtracts it twice.
     */
    protected static final float STAGE_MARGIN_LEFT_RIGHT = 25f * MM_PER_UNIT;
    /**
     * Top and bottom margin of 14.15 units; printHeader starts this far below the top edge, and
     * maxDetailsHeight reserves it once at each end.
     */
    protected static final float STAGE_MARGIN_TOP_BOTTOM = 5f * MM_PER_UNIT;
    /**
     * Fixed height, 36.79 units, of the spacer row between the logo row and the date line in the
     * first-page header.
     */
    protected static final float LOGO_HEADER_DISTANCE = 13f * MM_PER_UNIT;
    /**
     * Height of the thin spacer rows in the first-page header, 2.83 units each; three of them in a
     * row make 8.49 units.
     */
    protected static final float HEADER_TEXT_SPACE = 1f * MM_PER_UNIT;
    /**
     * Height of the last spacer row, 8.49 units, separating the first-page header from the content
     * below it.
     */
    protected static final float HEADER_TO_CONTENT_SPACE = 3f * MM_PER_UNIT;

    /**
     * Single colour passed to every text cell built in this class.
     */
    protected static final Color TEXT_COLOR = Color.BLACK;

    /**
     * Group levels for which printGroupsTables appends a subtotal block after a group's children;
     * membership is tested with Iterables.contains against the group's level.
     */
    protected static final Iterable<Integer> LEVELS_TO_PRINT = ImmutableSet.of();

    /**
     * Maps each stage type to the German label that headersP2 prints above the stage number; both
     * cost-unit variants share one label. A type that is missing from the map prints the fallback
     * text chosen in headersP2.
     */
    private static final Map<EQStageType, String> QSTAGE_TYPE_NUMBER_NAMING =
            ImmutableMap.<EQStageType, String>builder().put(EQStageType.INQUIRY, "Anfrage").put(EQStageType.CALCULATION,
                            "Kalkulation")
                    .put(EQStageType.QUOTATION, "Angebot").put(EQStageType.COMMISSION, "Auftrag").put(EQStageType.COMMISSION__ADDENDUM,
                            "Nachtrag").put(
                            EQStageType.COMMISSION__COST_ESTIMATE, "Kostenschätzung")
                    .put(EQStageType.COMMISSION__COST_UNIT, "Unterkostenträger")
                    .put(EQStageType.COMMISSION__COST_UNIT__CE, "Unterkostenträger")
                    .build();

    /**
     * Supplies the logo padding, logo height and logo image buffer, read through method references
     * when generatePDF builds the PrintSetup.
     */
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * The user, date and print helper collaborators go straight to the superclass; only the layout
     * config is kept in this class.
     */
    @Autowired
    public QStageWagesPrintService(final UserService userService,
                                   final DateTimeHelperService dateTimeHelperService,
                                   final PrintHelper printHelper,
                                   final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);

        this.printLayoutConfig = printLayoutConfig;
    }

    @Override
    public byte[] generatePDF(@NonNull final QStagePrintInfo printInfo,
                              @NonNull final QStagePrintConfiguration printConfiguration,
                              @NonNull final EPrintFontSize printFontSize,
                              @NonNull final ConfigurationCompany configurationCompany) {
        // One A4-sized rectangle, about 595.28 by 841.89 units, is shared by every page, the width
        // calculation and the height budgets.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

        final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo.getResponsiblePrintInfos();
        // Comma-joined responsible names, handed to document(...) when the PDDocument is created;
        // concat drops null users and null names.
        final String responsibleUsersFullName = concat(responsiblePrintInfos, UserPrintInfo::getFullName);

        // The document is closed when this block ends, so it must be saved into the byte stream
        // inside the block.
        try (final PDDocument document = document(printInfo, printConfiguration, responsibleUsersFullName)) {
            // prepare
            final PrintSetup printSetup = PrintHelper.printSetup(
                    printLayoutConfig,
                    configurationCompany,
                    printFontSize,
                    document,
                    PrintLayoutConfig::getStageLogoPadding,
                    PrintLayoutConfig::getStageLogoHeight,
                    PrintLayoutConfig::getStageLogoFileBuffer
            );

            // The logo bytes from printSetup become one image object, which both header builders
            // reuse on every page.
            final PDImageXObject pdImageXObject =
                    PDImageXObject.createFromByteArray(document, printSetup.getLogoBuffer(), "");

            // header heights, measured with blank page numbers
            final Table blankHeaderP1 = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final Table blankHeaderP2 = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            // The page count is only known after printPlan has run, so the headers are built with
            // 0/0 just to measure them. Only the page text changes later, and the optional third
            // recipient row depends on the same printInfo, so the measured height matches the
            // header that is finally drawn.
            final float heightHeader0 = blankHeaderP1.getHeight();
            final float heightHeader1 = blankHeaderP2.getHeight();
            // Content budget for the first page. For a 200-unit header it is 841.89 − (14.15 +
            // 14.15 + 200 + 10 + 0 + 10) = 593.59 units. No footer height is reserved, and the
            // argument 10f adds to the fixed 10 units inside maxDetailsHeight.
            final float maxDetailsHeightFirstPage =
                    maxDetailsHeight(mediaBox, heightHeader0, 0f, 10f,
                            STAGE_MARGIN_TOP_BOTTOM, STAGE_MARGIN_TOP_BOTTOM
                    );
            // Same budget for every page after the first, based on the height of the headersP2
            // table instead.
            final float maxDetailsHeightRest =
                    maxDetailsHeight(mediaBox, heightHeader1, 0f, 10f,
                            STAGE_MARGIN_TOP_BOTTOM, STAGE_MARGIN_TOP_BOTTOM
                    );

            // build tables
            final Table details = details(printInfo, printConfiguration, mediaBox, printSetup);
            // Built once and planned after details; it carries the stage-wide wage total.
            final Table summarization = summarization(printInfo, printConfiguration, mediaBox, printSetup);
            // A null list of additional tables is treated as empty, so only details and the
            // summary are planned.
            final Iterable<Table> additionalTables =
                    MoreObjects.firstNonNull(printInfo.getAdditionalTables(), ImmutableSet.of());

            final ImmutableList.Builder<PrintPlanInput> allTablesBuilder = ImmutableList.builder();
            // List order is the order in which printPlan receives the tables: details first, then
            // the summary, then each additional table with MARGIN_BETWEEN_TABLES as its margin.
            allTablesBuilder.add(PrintPlanInput.of("details", details, false, 3, 0f));
            allTablesBuilder.add(PrintPlanInput.of("summarization", summarization, false, 0, 0f));
            additionalTables.forEach(
                    additionalTable -> allTablesBuilder.add(
                            PrintPlanInput.of("additional tables", additionalTable, false, 0, MARGIN_BETWEEN_TABLES)));
            final Iterable<PrintPlanInput> allTables = allTablesBuilder.build();

            // Keys are zero-based page indexes, and each key maps to the PrintPlanOutput entries
            // planned for that page, each carrying a table and its margin.
            final Multimap<Integer, PrintPlanOutput> printPlan =
                    printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

            // build pdf
            if (details.getRows().isEmpty()) {
                // When the details table has no rows, a single page is written through
                // printEmptyPage with no header tables, and the plan is not used.
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {
                // Copying the keys into a tree set walks the pages in ascending index order,
                // whatever order the multimap keeps. The set's size becomes the total shown in
                // "Seite x/y".
                final Set<Integer> pages = Sets.newTreeSet(printPlan.keySet());
                final int pageCount = pages.size();
                for (final Integer pageNumber : pages) {
                    final Iterable<Table> headers;
                    // Index 0 gets the full first-page header. The printed number is the index
                    // plus one, so index 1 of 3 planned pages reads "Seite 2/3".
                    if (pageNumber == 0) {
                        final Table headersP1 = headersP1(
                                printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP1);
                    } else {
                        final Table headersP2 = headersP2(
                                printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP2);
                    }
                    // Creates the page for this index from the shared media box; headers and
                    // tables are drawn on it through one content stream.
                    final PDPage pdPage = page(document, mediaBox);
                    PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
                    // Transparency setting, non-stroking
                    alpha.setNonStrokingAlphaConstant(0.2f);

                    final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

                    // Each page gets its own content stream, which is closed at the end of this
                    // block, before the next page starts and before the document is saved.
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {
                        // printHeader returns the y coordinate just below the header. PDF y values
                        // grow upward, so the content cursor moves down by subtracting.
                        float yOffset = printHeader(contentStream, pdPage, headers); // put header on top

                        for (PrintPlanOutput printPlanOutput : printPlanOutputs) {
                            Table table = printPlanOutput.getTable();
                            float marginAfterTable = printPlanOutput.getMarginAfterTable();
                            // The planned margin is subtracted before the table is drawn, so it
                            // becomes a gap above that table. With the cursor at 600, a margin of
                            // 10 and a table 150 high, the table is drawn from 590 and the cursor
                            // ends at 440.
                            yOffset = yOffset - marginAfterTable;
                            TableDrawer tableDrawer = TableDrawer.builder()
                                    .page(pdPage)
                                    .contentStream(contentStream)
                                    .startX(STAGE_MARGIN_LEFT_RIGHT)
                                    .startY(yOffset)
                                    .table(table)
                                    .build();
                            tableDrawer.draw();
                            yOffset = yOffset - table.getHeight();
                        }
                    }
                }
            }
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            // IO failures from loading the image, drawing or saving reach the caller as unchecked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Joins the strings picked by fn with ", ", skipping null users and null results; an empty
     * input gives an empty string.
     */
    @Nonnull
    private String concat(@NonNull final Iterable<UserPrintInfo> userPrintInfos,
                          final Function<UserPrintInfo, String> fn) {
        return Streams.stream(userPrintInfos)
                .filter(Objects::nonNull)
                .map(fn)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    @Nonnull
    @Override
    public PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation,
                                       @NonNull final QStagePrintInfo printInfo,
                                       @NonNull final QStagePrintConfiguration printConfiguration) {
        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("QUOTATION: %s", UUID.randomUUID()));
        documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));

        return documentInformation;
    }

    /**
     * Usable table width is the page width minus both side margins: for A4, 595.28 − 2 × 70.75 =
     * 453.78 units.
     */
    protected static float maxWidth(@NonNull final PDRectangle mediaBox) {
        final float contentWidth = mediaBox.getWidth();
        return contentWidth - 2 * STAGE_MARGIN_LEFT_RIGHT;
    }

    /**
     * Builds the first-page header as a four-column table whose widths come from printSetup, so
     * every row's column spans must add up to four. From top to bottom it holds the logo, a
     * spacer, the date and page line, a spacer, and the recipient address next to the contact
     * labels. Then come three spacers, the order descriptions with the service period, another
     * spacer, the centred title and a final spacer before the content. page and pageCount appear
     * only in the "Seite page/pageCount" text.
     */
    @Nonnull
    private Table headersP1(@NonNull final QStagePrintInfo printInfo,
                            @NonNull final PDImageXObject pdImageXObject,
                            @NonNull final PDRectangle mediaBox,
                            @NonNull final PrintSetup printSetup,
                            final int page,
                            final int pageCount) throws IOException {
        // pdfbox
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        // base data
        final CompanyPrintInfo recipientPrintInfo = printInfo.getRecipientPrintInfo();

        // DIN 5008
        final String recipientOriginalRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
        final String recipientOriginalRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
        final String recipientOriginalRow3 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName3());
        // Street and house number are each trimmed to an empty string, never null, before they are
        // joined. The outer trim removes the separator left behind when one part is empty, so a
        // street without a number ends without a trailing space.
        final String recipientOriginalRow4 = StringUtils.trimToEmpty(Joiner.on(" ")
                .skipNulls()
                .join(
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
                        StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())
                ));
        // Postcode and city follow the same rule, giving e.g. just the city when no postcode is
        // set.
        final String recipientOriginalRow5 = StringUtils.trimToEmpty(
                Joiner.on(" ")
                        .skipNulls()
                        .join(
                                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
                                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())
                        )
        );

        final float header1Width = printSetup.getHeaderColumn1Width();
        final float header2Width = printSetup.getHeaderColumn2Width();
        final float header3Width = printSetup.getHeaderColumn3Width();
        final float header4Width = printSetup.getHeaderColumn4Width();
        final ImmutableList<Float> columnWidths =
                ImmutableList.of(header1Width, header2Width, header3Width, header4Width);
        // The column count, 4, is the span of every full-width spacer row.
        final int columns = columnWidths.size();
        final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), columnWidths);

        // pos. 1
        // top header logo line -> top space
        header1Builder.addRow(
                Row.builder()
                        .add(
                                ImageCell.builder()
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
                        .add(emptyCell(printSetup, 2))
                        .build()
        );

        // pos. 2 line space
        header1Builder.addRow(
                Row.builder()
                        .fontSize(1)
                        .height(LOGO_HEADER_DISTANCE)
                        .add(emptyCell(1, columns))
                        .build()
        );

        // right block
        final String referenceDateString =
                DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
        // Page one shows the submission-of-bid date, while follow-up pages show today's date. Page
        // 1 of 2 reads "<date> | Seite 1/2", and the height measurement reads "Seite 0/0".
        final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);
        // A two-column empty cell pushes the date line into the two right-hand columns.
        header1Builder.addRow(
                Row.builder()
                        .add(emptyCell(printSetup, 2))
                        .add(
                                descriptionCell(printSetup.getPrintFonts(),
                                        printSetup.getDetailsFontSize(),
                                        dateAndPage,
                                        2,
                                        1,
                                        TEXT_COLOR,
                                        DEFAULT_BG_COLOR_DETAILS,
                                        HorizontalAlignment.LEFT,
                                        ImmutableMap.of()
                                )
                        )
                        .build()
        );

        // pos 3/4 line space
        header1Builder.addRow(
                Row.builder()
                        .fontSize(1)
                        .height(HEADER_TEXT_SPACE)
                        .add(emptyCell(1, columns))
                        .build()
        );

        // pos 5/5/6
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow1))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "QNummer"))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, printInfo.getStageNumber()))
                        .build()
        );
        // A null printed-by name becomes an empty contact cell instead of failing.
        final String printedByUserFullName = StringUtils.trimToEmpty(printInfo.getPrintedByUserFullName());
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow2))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Ihr Kontakt"))
                        .add(descriptionCell(printSetup, TEXT_COLOR, printedByUserFullName))
                        .build()
        );
        // The third name line is added only when it is not blank, so the header height depends on
        // the recipient; its spans are 1 + 3 = 4.
        if (StringUtils.isNotBlank(recipientOriginalRow3)) {
            header1Builder.addRow(
                    Row.builder()
                            .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow3))
                            .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, ""))
                            .build()
            );
        }
        // Spans are 1 + 1 + 2, so the "Bearbeiter" label covers both right-hand columns, and the
        // names below it use the same span.
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow4))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Bearbeiter"))
                        .build()
        );
        // Unlike concat, this keeps only names that are not blank, again joined with ", ".
        final String responsibleFullNames = Joiner.on(", ")
                .join(Streams.stream(printInfo.getResponsiblePrintInfos())
                        .map(UserPrintInfo::getFullName)
                        .filter(StringUtils::isNotBlank)
                        .iterator());
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow5))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                        .add(descriptionCell(printSetup, TEXT_COLOR, 2, responsibleFullNames))
                        .build()
        );

        // pos 7/8 line space
        for (int i = 0; i < 3; i++)
            header1Builder.addRow(
                    Row.builder()
                            .fontSize(1)
                            .height(HEADER_TEXT_SPACE)
                            .add(emptyCell(1, columns))
                            .build()
            );

        // pos 9/10/11
        final LocalDate projectExecutionStartDate = printInfo.getProjectExecutionStartDate();
        // Null dates become empty strings before joining, so skipNulls never drops a side and the
        // " - " separator is always printed; with only an end date, the text starts with " - ".
        final LocalDate projectExecutionEndDate = printInfo.getProjectExecutionEndDate();
        final String projectExecutionStartDateString =
                null != projectExecutionStartDate ? DateTimeHelperService.germanDate(projectExecutionStartDate) : "";
        final String projectExecutionEndDateString =
                null != projectExecutionEndDate ? DateTimeHelperService.germanDate(projectExecutionEndDate) : "";
        final String projectExecutionPeriod =
                Joiner.on(" - ").skipNulls().join(projectExecutionStartDateString, projectExecutionEndDateString);
        final String orderDescriptionInternal = printInfo.getOrderDescriptionInternal();
        final String orderDescriptionCustomer = printInfo.getOrderDescriptionCustomer();

        // Two labels, each spanning two columns, whose values follow in the next row in the same
        // layout.
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                printSetup,
                                fontBold,
                                TEXT_COLOR,
                                2,
                                "Auftragsbezeichnung QFM"
                        ))
                        .add(descriptionCell(
                                printSetup,
                                fontBold,
                                TEXT_COLOR,
                                2,
                                "Leistungszeitraum"
                        ))
                        .build()
        );
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                printSetup,
                                TEXT_COLOR,
                                2,
                                orderDescriptionInternal
                        ))
                        .add(descriptionCell(
                                printSetup,
                                TEXT_COLOR,
                                2,
                                projectExecutionPeriod
                        ))
                        .build()
        );
        // The customer description label is paired with an empty right half, and its value row is
        // built the same way.
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                printSetup,
                                fontBold,
                                TEXT_COLOR,
                                2,
                                "Auftragsbezeichnung Kunde"
                        ))
                        .add(descriptionCell(
                                printSetup,
                                fontBold,
                                TEXT_COLOR,
                                2,
                                ""
                        ))
                        .build()
        );
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                printSetup,
                                TEXT_COLOR,
                                2,
                                orderDescriptionCustomer
                        ))
                        .add(descriptionCell(
                                printSetup,
                                TEXT_COLOR,
                                2,
                                ""
                        ))
                        .build()
        );

        // pos 12/13 line space
        header1Builder.addRow(
                Row.builder()
                        .fontSize(1)
                        .height(HEADER_TEXT_SPACE)
                        .add(emptyCell(1, columns))
                        .build()
        );

        // pos 14
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                printSetup,
                                fontBold,
                                TEXT_COLOR,
                                columns,
                                "Lohnliste", HorizontalAlignment.CENTER
                        ))
                        .build()
        );

        // pos 15
        header1Builder.addRow(
                Row.builder()
                        .fontSize(1)
                        .height(HEADER_TO_CONTENT_SPACE)
                        .add(emptyCell(1, columns))
                        .build()
        );

        return header1Builder.build();
    }

    /**
     * Compact header for pages after the first: a three-column table with widths 0.67, 0.17 and
     * 0.16, which sum to 1. The logo fills the first column for four rows. The date with the page,
     * the stage type label and the stage number go in the right-hand columns, followed by an empty
     * full-width row.
     */
    @Nonnull
    private Table headersP2(@NonNull final QStagePrintInfo printInfo,
                            @NonNull final PDImageXObject pdImageXObject,
                            @NonNull final PDRectangle mediaBox,
                            @NonNull final PrintSetup printSetup,
                            final int page,
                            final int pageCount) throws IOException {
        // pdfbox
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        final Table.TableBuilder header1Builder = table(
                maxWidth(mediaBox), ImmutableList.of(
                        0.67f, 0.17f, 0.16f
                )
        );

        // pos. 1
        // top header logo line -> top space
        header1Builder.addRow(
                Row.builder()
                        .add(
                                ImageCell.builder()
                                        .horizontalAlignment(HorizontalAlignment.LEFT)
                                        .padding(0)
                                        .paddingLeft(printSetup.getLogoPaddingLeft())
                                        .verticalAlignment(VerticalAlignment.MIDDLE)
                                        .image(pdImageXObject)
                                        .maxHeight(printSetup.getLogoHeight())
                                        .borderWidth(0)
                                        .rowSpan(4)
                                        .build()
                        )
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Datum"))
                        .add(emptyCell(printSetup))
                        .build()
        );

        // right block
        final String referenceDateString =
                DateTimeHelperService.germanFullDate(DateTimeHelper.today());

        // Follow-up pages use today's date instead of the bid date printed on page one.
        final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);
        // This row adds only a two-column cell because the logo's row span of 4 already fills
        // column one for rows one to four; the next two rows rely on the same thing.
        header1Builder.addRow(
                Row.builder()
                        .add(
                                descriptionCell(fontRegular,
                                        printSetup.getDetailsFontSize(),
                                        dateAndPage,
                                        2,
                                        1,
                                        TEXT_COLOR,
                                        DEFAULT_BG_COLOR_DETAILS,
                                        HorizontalAlignment.LEFT,
                                        ImmutableMap.of()
                                )
                        )
                        .build()
        );

        // stage type name
        final EQStageType eqStageType = printInfo.getStageType();
        // A stage type that is not in QSTAGE_TYPE_NUMBER_NAMING prints the fallback text instead
        // of causing an error.
        final String stageNumberName = QSTAGE_TYPE_NUMBER_NAMING.getOrDefault(eqStageType, "<name fehlt>");
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, TEXT_COLOR, 2, stageNumberName))
                        .build()
        );

        // stage number
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(printSetup, TEXT_COLOR, 2, printInfo.getStageNumber()))
                        .build()
        );

        // line space
        header1Builder.addRow(
                Row.builder()
                        .add(emptyCell(printSetup, 3))
                        .build()
        );
        return header1Builder.build();
    }

    /**
     * Draws the header tables stacked down from the top margin and returns the y position below
     * the last one. On A4 the start is 841.89 − 14.15 = 827.74, and a single 200-unit header
     * returns 627.74; with no headers, 827.74 comes back unchanged.
     */
    protected static float printHeader(@Nonnull final PDPageContentStream contentStream,
                                       @Nonnull final PDPage page,
                                       @Nonnull final Iterable<Table> headers) {
        final PDRectangle mediaBox = page.getMediaBox();

        float yOffset = mediaBox.getHeight() - STAGE_MARGIN_TOP_BOTTOM;
        for (final Table header : headers) {
            TableDrawer tableDrawer = TableDrawer.builder()
                    .page(page)
                    .contentStream(contentStream)
                    .startX(STAGE_MARGIN_LEFT_RIGHT)
                    .startY(yOffset)
                    .table(header)
                    .build();
            tableDrawer.draw();
            yOffset = yOffset - header.getHeight();
        }

        return yOffset; // empty space
    }

    /**
     * Six-column details table: a top line, the bold column titles, a second line, the rows of
     * every position group in order, and then an empty closing row spanning all columns. A null
     * group list leaves only these frame rows.
     */
    @Nonnull
    private Table details(@NonNull final QStagePrintInfo printInfo,
                          @NonNull final QStagePrintConfiguration printConfiguration,
                          @NonNull final PDRectangle mediaBox,
                          @NonNull final PrintSetup printSetup) {
        // pdfbox
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        // builder
        final Iterable<QStagePositionPrintGroup> printGroups =
                MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.of());
        // The six fractions sum to 1 and match, left to right, the titles Pos., Menge, EH, Art der
        // Leistung, Einheitslohn and Gesamtlohn.
        final Iterable<Float> columnWidths =
                ImmutableList.of(// pos
                        0.125f, // quantity
                        0.125f, // eh
                        0.0625f, // type
                        0.4375f, // unit tariff
                        0.125f, // gross
                        0.125f
                );
        // columnCount, 6, sets the span of the line rows and of every full-width row.
        final int columnCount = Iterables.size(columnWidths);
        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // first line
        final Row hLineB = hLineB(columnCount);
        tableBuilder.addRow(hLineB);

        // header
        final Row headline1 = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Pos.", HorizontalAlignment.LEFT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Menge", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EH", HorizontalAlignment.LEFT))
                .add(descriptionCell(printSetup,
                        fontBold,
                        TEXT_COLOR,
                        "Art der Leistung",
                        HorizontalAlignment.LEFT
                ))
                .add(descriptionCell(printSetup,
                        fontBold,
                        TEXT_COLOR,
                        "Einheitslohn",
                        HorizontalAlignment.RIGHT
                ))
                .add(descriptionCell(printSetup,
                        fontBold,
                        TEXT_COLOR,
                        "Gesamtlohn",
                        HorizontalAlignment.RIGHT
                ))
                .build();
        tableBuilder.addRow(headline1);

        // table header
        final Row headerB = hLineT(columnCount);
        tableBuilder.addRow(headerB);

        // Each top-level group adds its own rows and, through recursion, the rows of all its
        // descendants, keeping the groups in order.
        for (final QStagePositionPrintGroup printGroup : printGroups) {
            final Iterable<Row> printRows = printGroupsTables(printSetup, printGroup, columnCount, true);
            printRows.forEach(tableBuilder::addRow);
        }

        // last line, always without border!
        final Row borderBRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(emptyCell(printSetup, columnCount))
                .build();

        tableBuilder.addRow(borderBRow);

        return tableBuilder.build();
    }

    /**
     * Builds the rows for one group depth-first: an optional bold title, one row per sorted
     * position, a line, all child groups' rows, and then an optional subtotal block. A group with
     * no positions still adds its line, and a null child list counts as empty. printEmptyGroups is
     * passed unchanged to every child call.
     */
    @Nonnull
    private Iterable<Row> printGroupsTables(@NonNull final PrintSetup printSetup,
                                            @NonNull final QStagePositionPrintGroup printGroup,
                                            final int columnCount,
                                            final boolean printEmptyGroups) {
        final PDFont fontBold = printSetup.getPrintFonts().getBold();
        final ImmutableList.Builder<Row> rowBuilder = ImmutableList.<Row>builder();

        final Iterable<QStagePositionPrintRow> sortedRows = printGroup.getSortedRows();

        // The title spans all six columns and appears only when the group is flagged to print as a
        // group.
        if (printGroup.isPrintAsGroup()) {
            final String title = printGroup.getName();
            final Row groupRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, columnCount, title, HorizontalAlignment.LEFT))
                    .build();
            rowBuilder.add(groupRow);
        }

        for (final QStagePositionPrintRow item : sortedRows) {
            final BigDecimal amount = item.getOrderedAmount();
            final String unit = item.getUnit();

            // The ordered amount fills the Menge column. The per-unit wage is formatted with the
            // flag false, while the amount and the aggregated wage use true; null values are
            // passed with "" as the second argument.
            final String squadWagePerUnitString = PrintHelper.asString(amount, "", true);
            final String squadWagePerUnit = PrintHelper.asString(item.getSquadWagePerUnit(), "", false);
            final String squadWageAggregated = PrintHelper.asString(item.getSquadWageAggregated(), "", true);
            final String positionNumber = item.getPositionNumber();
            final String shortText = item.getShortText();

            Color bg = DEFAULT_BG_COLOR_DETAILS;

            final Row detail = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, positionNumber, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, squadWagePerUnitString,
                            HorizontalAlignment.RIGHT
                    ))
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, unit, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, shortText, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, squadWagePerUnit,
                            HorizontalAlignment.RIGHT
                    ))
                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, squadWageAggregated,
                            HorizontalAlignment.RIGHT
                    ))
                    .build();
            rowBuilder.add(detail);
        }

        // Each group closes its own positions with a line before any child rows follow, so nested
        // groups appear below their parent's line.
        final Row tableLine = hLineB(columnCount);
        rowBuilder.add(tableLine);

        final Iterable<QStagePositionPrintGroup> children =
                MoreObjects.firstNonNull(printGroup.getChildren(), ImmutableList.of());
        for (final QStagePositionPrintGroup child : children) {
            rowBuilder.addAll(printGroupsTables(printSetup, child, columnCount, printEmptyGroups));
        }

        // The subtotal appears only for grouped levels listed in LEVELS_TO_PRINT. It puts the
        // group name over five columns and the wage sum in the sixth, followed by a line and an
        // empty full-width row.
        if (printGroup.isPrintAsGroup() && Iterables.contains(LEVELS_TO_PRINT, printGroup.getLevel())) {
            final String title = printGroup.getName();
            final String squadWageSum = PrintHelper.asString(printGroup.getSquadWageSum(), "", true);
            final Row aggregationRow1 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup,
                            fontBold,
                            TEXT_COLOR,
                            columnCount - 1,
                            title,
                            HorizontalAlignment.RIGHT
                    ))
                    .add(descriptionCell(printSetup,
                            fontBold,
                            TEXT_COLOR,
                            1,
                            squadWageSum,
                            HorizontalAlignment.RIGHT
                    ))
                    .build();
            rowBuilder.add(aggregationRow1);

            rowBuilder.add(hLineB(columnCount));

            final Row blankRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, columnCount, "", HorizontalAlignment.LEFT))
                    .build();
            rowBuilder.add(blankRow);
        }

        return rowBuilder.build();
    }

    /**
     * One-row summary table that reuses the details column widths, so the "Summe Lohn" label and
     * the total line up under Einheitslohn and Gesamtlohn. A four-column empty cell fills the left
     * side.
     */
    @Nonnull
    private Table summarization(@NonNull final QStagePrintInfo printInfo,
                                @NonNull final QStagePrintConfiguration printConfiguration,
                                @NonNull final PDRectangle mediaBox,
                                @NonNull final PrintSetup printSetup) {
        // pdfbox
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        // definition
        final Iterable<Float> columnWidths =
                ImmutableList.of(// pos
                        0.125f, // quantity
                        0.125f, // eh
                        0.0625f, // type
                        0.4375f, // unit tariff
                        0.125f, // gross
                        0.125f
                );
        final int columnCount = Iterables.size(columnWidths);
        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // The total comes from the stage-wide sum in printInfo; it is not added up from the
        // printed rows.
        final BigDecimal netSumSquadWages = printInfo.getSquadWageSum();

        final String sumNetSquadWages = "Summe Lohn";
        final Row netRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(emptyCell(printSetup, 4))
                .add(descriptionCell(printSetup,
                        fontBold,
                        TEXT_COLOR,
                        sumNetSquadWages,
                        HorizontalAlignment.RIGHT
                ))
                .add(descriptionCell(printSetup,
                        fontBold,
                        TEXT_COLOR,
                        PrintHelper.asString(netSumSquadWages, "", true),
                        HorizontalAlignment.RIGHT
                ))
                .build();
        tableBuilder.addRow(netRow);

        // The spans 4 + 2 cover all six columns; the pair flagged true covers the label and total
        // columns.
        final ImmutableList<Pair<Integer, Boolean>> hltbBorder =
                ImmutableList.of(Pair.of(4, false), // fill
                        Pair.of(2, true) // netto
                );
        final Row tableBorderTB = hLineTB(hltbBorder);
        tableBuilder.addRow(tableBorderTB);

        return tableBuilder.build();
    }

    /**
     * Returns the page height minus both margins, the header, the footer, the optional extra space
     * and a fixed 10 units. generatePDF passes this result to printPlan as the per-page content
     * limit.
     */
    protected static float maxDetailsHeight(PDRectangle mediaBox,
                                            float headerHeight,
                                            float footerHeight,
                                            float optionalNeededSpace,
                                            float marginTop,
                                            float marginBottom) {
        return mediaBox.getHeight() - (marginTop + marginBottom + headerHeight + 10f + footerHeight +
                optionalNeededSpace);
    }

}

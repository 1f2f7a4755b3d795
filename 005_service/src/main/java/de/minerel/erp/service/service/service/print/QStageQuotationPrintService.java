package de.minerel.erp.service.service.service.print;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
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
import de.minerel.erp.service.model.internal.print.qentity.EStagePrintFeature;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.qentity.QStagePositionPrintRow;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintConfiguration;
import de.minerel.erp.service.model.internal.print.qentity.QStagePrintInfo;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.quotation.EStagePrintBoilerPlate;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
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
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;
import org.vandeseer.easytable.structure.cell.TextCell;

@Service
public class QStageQuotationPrintService extends AbstractPrintService<QStagePrintInfo, QStagePrintConfiguration> {

    private static final Logger log = LogManager.getLogger(QStageQuotationPrintService.class);

    /**
     * A {@link Splitter} which splits a {@link String} into trimmed lines
     */
    public final static Splitter LONG_TEXT_SPLITTER = Splitter.on(CharMatcher.anyOf(System.lineSeparator())).trimResults();

    /**
     * PDFBox measurement units per millimeter
     */
    protected static final float MM_PER_UNIT = 2.83F;
    /**
     * The margin (top and bottom) which is used in the QUOTATION print template
     */
    protected final static float STAGE_MARGIN_TOP_BOTTOM = 48.11f;
    /**
     * The margin (left and right) which is used in the QUOTATION print template
     */
    protected final static float STAGE_MARGIN_LEFT_RIGHT = 67.92f;
    /**
     * The margin (left and right) which is used in the QUOTATION print template's footer
     */
    protected final static float FOOTER_MARGIN_LEFT_RIGHT = 70.75F;
    /**
     * The space between the logo row and the next header row
     */
    protected final static float LOGO_HEADER_DISTANCE = 36.79F;
    /**
     * A standard margin between elements in the printed content
     */
    protected static final float HEADER_TEXT_SPACE = 2.83F;
    /**
     * The text color which is used in the QUOTATION PDF
     */
    protected final static Color TEXT_COLOR = Color.BLACK;
    /**
     * The font size which is used to print the "sender" of the QUOTATION information
     */
    protected static final int SENDER_FONT_SIZE = 7;
    /**
     * The font size which is used to print the "recipient" of the QUOTATION information
     */
    protected static final int RECIPIENT_FONT_SIZE = 10;
    /**
     * The font size which is used to print "meta" information about the QUOTATION, e.g. creation date and other acquisition related stuff
     */
    protected static final int META_FONT_SIZE = 8;
    /**
     * The font size which is used to print "cover letter" information about the QUOTATION, e.g. summary and other acquisition related stuff
     */
    protected static final int COVER_LETTER_FONT_SIZE = 10;
    /**
     * The grouping levels for which a group sum row is printed below the group's positions
     */
    protected static final Iterable<Integer> GROUP_SUMS_TO_PRINT_LEVELS = ImmutableSet.of(0, 1);
    /**
     * These "authority to sign" texts (upper case in order to match) are not printed in front of the signer's name
     */
    private static final Set<String> AUTHORITY_TO_SIGN_HIDE = ImmutableSet.of("GF");
    /**
     * The underlying {@link MessageService} for translations of the given, "boilerplate" contents which is used on each QUOTATION print
     */
    private final MessageService messageService;
    /**
     * The user's configuration of the print layout mainly for logo
     */
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * All argsConstructor (no lombok needed)
     *
     * @param userService        Need to be invoked by super class, but still needs to be available during construction time
     * @param messageService     Injected for later use in print methods
     * @param printLayoutConfig  the user's configuration of the print layout mainly for logo or displayed fonts
     * @param dateTimeHelperService needs to format any dates as human-readable strings for German locale (use case) used companies
     */
    @SuppressWarnings("SpringJavaAutowiredMembersInspection")
    @Autowired
    public QStageQuotationPrintService(
            final UserService userService,
            final MessageService messageService,
            final DateTimeHelperService dateTimeHelperService,
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);
        this.messageService = messageService;
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * This method should return the available width inside the QUOTATION print.
     *
     * @param mediaBox the mediaBox is the current page size
     * @return the max available width inside the QUOTATION print
     */
    protected static float maxWidth(@NonNull final PDRectangle mediaBox) {
        // Usable width between the left and right margins: on A4 (about 595.3 units) this is about
        // 459.4 units.
        return mediaBox.getWidth() - 2 * STAGE_MARGIN_LEFT_RIGHT;
    }

    /**
     * This method should return the available width for the print footer
     *
     * @param mediaBox the mediaBox is the current page size
     * @return the max available width inside the QUOTATION print
     */
    protected static float footerMaxWidth(@NonNull final PDRectangle mediaBox) {
        // The footer uses slightly wider margins than the body: on A4 this is about 453.8 units.
        return mediaBox.getWidth() - 2 * FOOTER_MARGIN_LEFT_RIGHT;
    }

    /**
     * This method is able to print a bunch of {@link Table}s on the top of the passed {@link PDPage}.
     *
     * @param contentStream contains the {@link PDPage} current state over all iterations
     * @param page          represents the current printing page
     * @param headers       various {@link Table}s which should get printed on the top of the {@link PDPage}
     * @return the y offset below the printed {@link Table}s
     */
    protected static float printHeader(
            @Nonnull final PDPageContentStream contentStream,
            @Nonnull final PDPage page,
            @Nonnull final Iterable<Table> headers) {

        final PDRectangle mediaBox = page.getMediaBox();
        // PDF y coordinates grow upward, so printing starts at the page height minus the top
        // margin. Each drawn table lowers yOffset by its own height.
        float yOffset = mediaBox.getHeight() - STAGE_MARGIN_TOP_BOTTOM;

        // first, print the headers (header parts) on the top of the current page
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
     * This method is able to produce a predefined {@link TextCell} (left aligned, no padding, no borders) for the footer {@link Table} of the QUOTATION print.
     *
     * @param printFonts the multiple used fonts (regular, bold, italic)
     * @param fontSize   the font size to print the given text
     * @param textColor  the color used to print the given text
     * @param text       the text which should get printed
     * @return a {@link TextCell} which contains prepared, predefined attributes (mainly for margins, font styles, alignments)
     */
    @Nonnull
    protected static TextCell footerCell(
            @NonNull final PrintFonts printFonts,
            final int fontSize,
            @NonNull final Color textColor,
            @Nullable final String text) {

        return footerCell(printFonts.getRegular(), fontSize, textColor, text);
    }

    /**
     * This method is able to produce a predefined {@link TextCell} (left aligned, no padding, no borders) for the footer {@link Table} of the QUOTATION print.
     *
     * @param font      the font which is used to print the given text
     * @param fontSize  the font size to print the given text
     * @param textColor the color used to print the given text
     * @param text      the text which should get printed
     * @return a {@link TextCell} which contains prepared, predefined attributes (mainly for margins, font styles, alignments)
     */
    @Nonnull
    protected static TextCell footerCell(
            @NonNull final PDFont font,
            final int fontSize,
            @NonNull final Color textColor,
            @Nullable final String text) {

        // valid text needed
        final String validText = validText(text);

        return TextCell.builder()
                .font(font)
                .fontSize(fontSize)
                .colSpan(1)
                .rowSpan(1)
                .padding(0)
                .horizontalAlignment(HorizontalAlignment.LEFT)
                .text(validText)
                .textColor(textColor)
                .lineSpacing(0.5f)
                .borderWidthTop(0.0f)
                .borderWidthLeft(0.0f)
                .borderWidthRight(0.0f)
                .borderWidthBottom(0.0f)
                .build();
    }

    /**
     * @param mediaBox           the mediaBox is the current page size
     * @param headerHeight       the header height which will be removed from the total printing height on the top of the current page's height
     * @param footerHeight       the footer height which will be removed from the total printing height on the bottom of the current page's height
     * @param optionalNeededSpace additional height which is kept free inside the content part
     * @param marginTop          top margin
     * @param marginBottom       bottom margin
     * @return the maximum available space in the QUOTATION which is able to display the detailed positions' lines
     */
    protected static float maxDetailsHeight(
            final PDRectangle mediaBox,
            final float headerHeight,
            final float footerHeight,
            final float optionalNeededSpace,
            final float marginTop,
            final float marginBottom) {
        // The details area is the page height minus both margins, the header, a fixed 10 units of
        // spacing, the footer and the extra space. On A4 (about 841.9 units high), with 48.11
        // margins, a 200 header, a 60 footer and 10 extra, that leaves about 465.7 units.
        return mediaBox.getHeight() - (marginTop + marginBottom + headerHeight + 10 + footerHeight + optionalNeededSpace);
    }

    /**
     * This is the main method which is responsible for the invocation of several methods which is needed to support the whole print layouting.
     *
     * @param printInfo              The information which should get printed as QUOTATION
     * @param printConfiguration     Additional set up information for this print job
     * @param printFontSize          The font size of the printing content
     * @param configurationCompany   The user's company which is used to show in the print template
     * @return the PDF as byte array
     */
    @Override
    public byte[] generatePDF(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final QStagePrintConfiguration printConfiguration,
            @NonNull final EPrintFontSize printFontSize,
            @NonNull final ConfigurationCompany configurationCompany) {
        // our current QUOTATION format is "A4"
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

        final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo
                .getResponsiblePrintInfos();
        final String responsibleUsersFullName = concat(responsiblePrintInfos, UserPrintInfo::getFullName);

        try (final PDDocument document = document(printInfo, printConfiguration, responsibleUsersFullName)) {

            // this is the current print's setup (fonts, layout settings, logo)
            final PrintSetup printSetup = PrintHelper.printSetup(
                    printLayoutConfig,
                    configurationCompany,
                    printFontSize,
                    document,
                    PrintLayoutConfig::getStageLogoPadding,
                    PrintLayoutConfig::getStageLogoHeight,
                    PrintLayoutConfig::getStageLogoFileBuffer);
            final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, printSetup.getLogoBuffer(), "");

            final Table footer = legalCompanyFooter(mediaBox, printSetup);
            // These headers are built with page 0 of 0 only to measure their heights for the print
            // plan. The headers actually printed are rebuilt per page with the real page number
            // and count.
            final Table blankHeaderP1 = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final Table blankHeaderP2 = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
            final float heightHeader0 = blankHeaderP1.getHeight();
            final float heightHeader1 = blankHeaderP2.getHeight();
            // Only the first page carries the footer, so the footer height is subtracted for page
            // one only. Later pages pass 0 for it.
            final float maxDetailsHeightFirstPage = maxDetailsHeight(mediaBox, heightHeader0, footer.getHeight(), 10, STAGE_MARGIN_TOP_BOTTOM,
                    STAGE_MARGIN_TOP_BOTTOM);
            final float maxDetailsHeightRest = maxDetailsHeight(mediaBox, heightHeader1, 0, 10, STAGE_MARGIN_TOP_BOTTOM, STAGE_MARGIN_TOP_BOTTOM);

            final Table coverSheet = coverSheet(printInfo, mediaBox, printSetup);
            final Table details = details(printInfo, mediaBox, printSetup);
            final Table discounts = discounts(printInfo, mediaBox, printSetup);
            final Table summarization = summarization(printInfo, mediaBox, printSetup);
            final Table signatures = signatures(printInfo, mediaBox, printSetup);
            final Table subTotals = subTotals(printInfo, mediaBox, printSetup);
            final Iterable<Table> additionalTables = MoreObjects.firstNonNull(printInfo.getAdditionalTables(), ImmutableSet.of());

            final ImmutableList.Builder<PrintPlanInput> allTablesBuilder = ImmutableList.builder();

            // next: the cover sheet and the signatures, in this order
            allTablesBuilder.add(PrintPlanInput.of("coverSheet", coverSheet, false, 0, 0));
            // The signatures follow the cover sheet directly, before the positions. This insertion
            // order decides the order on the pages.
            allTablesBuilder.add(PrintPlanInput.of("signatures", signatures, false, 0, MARGIN_BETWEEN_TABLES));

            // next: the details, which may get split over several pages
            allTablesBuilder.add(PrintPlanInput.of("details", details, true, 3, 0));

            // next: further, non-splittable tables
            allTablesBuilder.add(PrintPlanInput.of("discounts", discounts, false, 0, 0));
            allTablesBuilder.add(PrintPlanInput.of("summarization", summarization, false, 0, MARGIN_BETWEEN_TABLES));

            // next: subtotal(s) along with any further, additional tables
            allTablesBuilder.add(PrintPlanInput.of("subTotals", subTotals, false, 0, MARGIN_BETWEEN_TABLES));
            additionalTables.forEach(additionalTable -> allTablesBuilder.add(PrintPlanInput.of("additional tables", additionalTable, false, 0, MARGIN_BETWEEN_TABLES)));

            final Iterable<PrintPlanInput> allTables = allTablesBuilder.build();

            // next: generate/create a printing plan (page numbers / which table) before printing any detail or other "big" tables
            final Multimap<Integer, PrintPlanOutput> printPlan = printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

            // next: perform the actual page printing
            if (details.getRows().isEmpty()) {

                // occupy one page, even though the details table was empty (nothing appended to it)
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {

                // then: sort the given print plan (set contains each print page)
                final Set<Integer> pages = Sets.newTreeSet(printPlan.keySet());
                final int pageCount = pages.size();

                // finally, iterate over each page (number)
                for (final Integer pageNumber : pages) {

                    final Iterable<Table> headers;
                    if (pageNumber == 0) {
                        // Page numbers are zero-based internally, but the header shows them
                        // one-based: the first of 3 pages prints "1/3".
                        final Table headersP1 = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);

                        // create or copy the page header parts from the top
                        headers = ImmutableList.of(headersP1);
                    } else {

                        final Table headersP2 = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 1 + pageNumber, pageCount);

                        headers = ImmutableList.of(headersP2);
                    }

                    final PDPage pdPage = page(document, mediaBox);
                    final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

                    // provide the current page print context which is responsible for drawing various tables to the page
                    try (final PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {

                        // first, print the headers (header parts) on the top of the current page
                        float yOffset = printHeader(contentStream, pdPage, headers);

                        for (final PrintPlanOutput printPlanOutput : printPlanOutputs) {
                            final Table table = printPlanOutput.getTable();
                            final float marginAfterTable = printPlanOutput.getMarginAfterTable();
                            // The margin is subtracted before the table is drawn, so it creates a
                            // gap above the table, not below it, despite the name.
                            yOffset -= marginAfterTable;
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

                        // on the first page: print the footer on the bottom of the QUOTATION
                        if (pageNumber == 0) {
                            // The footer is drawn at a fixed position at the bottom of the page.
                            // It does not depend on yOffset, and its return value is not used
                            // afterwards.
                            yOffset -= printFooter(contentStream, pdPage, footer);
                        }

                    }
                }
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);

            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nonnull
    private String concat(@NonNull final Iterable<UserPrintInfo> userPrintInfos, final Function<UserPrintInfo, String> fn) {

        return Streams.stream(userPrintInfos)
                .filter(Objects::nonNull)
                .map(fn)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    /**
     * This method sets the default document content keywords and metadata information, which can get read when the {@link PDDocument} gets saved to file / disk / any
     * byte stream.
     *
     * @param documentInformation the given {@link PDDocumentInformation} to apply the custom information to
     * @param printInfo           the necessary information is used to print the QUOTATION
     * @param printConfiguration  additional set up information for this print job
     * @return a new (or delegated, can also be the passed instance) {@link PDDocumentInformation} with new metadata and content keywords, set for the completed PDF
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(
            @NonNull final PDDocumentInformation documentInformation,
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final QStagePrintConfiguration printConfiguration) {

        documentInformation.setKeywords("TODO");
        // Title and subject carry fresh random UUIDs, so two prints of the same quotation never
        // have equal metadata.
        documentInformation.setTitle(String.format("QUOTATION: %s", UUID.randomUUID()));
        documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));

        return documentInformation;
    }

    /**
     * This method prepares the first page's header part.
     *
     * @param printInfo     Needed zu inject information about the QUOTATION itself
     * @param pdImageXObject the logo which should get printed on the first page
     * @param mediaBox      the current page's graphic size (A4) to use the available maximum width
     * @param printSetup       contains the font and the company's information like name, address, etc. to print in the first page header part
     * @param page          the current page
     * @param pageCount     the page count of the page which have any content to print
     * @return a {@link Table} to display at the top of the first page of the QUOTATION
     */
    @Nonnull
    private Table headersP1(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDImageXObject pdImageXObject,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount) throws IOException {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final CompanyPrintInfo senderPrintInfo = printInfo.getSenderPrintInfo();
        final CompanyPrintInfo recipientPrintInfo = printInfo.getRecipientPrintInfo();

        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        // header should have four columns, defined by their width fractions of the total table width
        final float header1Width = printSetup.getHeaderColumn1Width();
        final float header2Width = printSetup.getHeaderColumn2Width();
        final float header3Width = printSetup.getHeaderColumn3Width();
        final float header4Width = printSetup.getHeaderColumn4Width();

        final ImmutableList<Float> columnWidths = ImmutableList.of(header1Width, header2Width, header3Width, header4Width);
        final int columnCount = columnWidths.size();

        final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), columnWidths);
        header1Builder.addRow(
                Row.builder()
                        .add(ImageCell.builder()
                                .horizontalAlignment(HorizontalAlignment.LEFT)
                                .padding(0)
                                .paddingLeft(printSetup.getLogoPaddingLeft())
                                .verticalAlignment(VerticalAlignment.MIDDLE)
                                .image(pdImageXObject)
                                .maxHeight(printSetup.getLogoHeight())
                                .borderWidth(0)
                                .colSpan(2)
                                .build())
                        .add(emptyCell(META_FONT_SIZE, 2))
                        .build());

        // add some space between the logo header and the next header row
        header1Builder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, columnCount)).build());

        final String senderRow1Left = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerName1()),
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerName2())
        ));

        final String senderRow2Left = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreet()),
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreetNo())
        ));
        final String senderRow2Right = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerZipCode()),
                StringUtils.trimToEmpty(senderPrintInfo.getCustomerCity())
        ));
        // The sender is shown in two lines. The second line puts street and city side by side:
        // "Main St 1 | 12345 City".
        final String senderRow2 = String.format("%s | %s", senderRow2Left, senderRow2Right);

        final String recipientOriginalRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
        final String recipientOriginalRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
        final String recipientOriginalRow3 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName3());
        final String recipientOriginalRow4 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())
        ));
        final String recipientOriginalRow5 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
                StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())
        ));

        // The reference column next to the recipient is always empty. Row 3 is therefore only
        // printed when the recipient has a third name line.
        final String recipientRefRow1 = "";
        final String recipientRefRow2 = "";
        final String recipientRefRow3 = "";
        final String recipientRefRow4 = "";
        final String recipientRefRow5 = "";

        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(SENDER_FONT_SIZE, fontRegular, TEXT_COLOR, 2, 2, senderRow1Left + "\n" + senderRow2))
                        .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, "Datum"))
                        .add(emptyCell(META_FONT_SIZE))
                        .build());

        final String pageString = messageService.get(EStagePrintBoilerPlate.GENERIC__PAGE);
        final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
        // Formats as "<date> | <page label> n/m". It is used the same way on the first page and on
        // later pages.
        final String dateAndPage = String.format("%s | %s %s/%s", referenceDateString, pageString, page, pageCount);

        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(
                                fontRegular, META_FONT_SIZE,
                                dateAndPage, 2, 1,
                                TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS,
                                HorizontalAlignment.LEFT,
                                ImmutableMap.of()))
                        .build());

        header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, columnCount)).build());

        final String yourReferenceLabel = messageService.get(EStagePrintBoilerPlate.STAGE__YOUR_REFERENCE_LABEL);

        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientOriginalRow1))
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientRefRow1))
                        .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, 2, VerticalAlignment.BOTTOM, yourReferenceLabel))
                        .build()
        );
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientOriginalRow2))
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientRefRow2))
                        .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, 2, printInfo.getStageNumber()))
                        .build()
        );
        // The third recipient row is left out when it would be blank. The address lines below then
        // move up by one row.
        if (StringUtils.isNotBlank(recipientOriginalRow3) || StringUtils.isNotBlank(recipientRefRow3)) {

            header1Builder.addRow(
                    Row.builder()
                            .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientOriginalRow3))
                            .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientRefRow3))
                            .add(emptyCell(RECIPIENT_FONT_SIZE, 2))
                            .build()
            );
        }

        final String procurementNumber = printInfo.getProcurementNumber();
        // The label is blank when there is no procurement number. That keeps the row and its
        // height, but no lone label is printed.
        final String procurementNumberLabel = StringUtils.isNotBlank(procurementNumber) ?
                messageService.get(EStagePrintBoilerPlate.STAGE__PROCUREMENT_NUMBER_LABEL) :
                "";

        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientOriginalRow4))
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientRefRow4))
                        .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, 2, procurementNumberLabel))
                        .build()
        );
        header1Builder.addRow(
                Row.builder()
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientOriginalRow5))
                        .add(descriptionCell(RECIPIENT_FONT_SIZE, fontRegular, TEXT_COLOR, recipientRefRow5))
                        .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, 2, procurementNumber))
                        .build()
        );

        final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo.getResponsiblePrintInfos();
        // Only the first responsible user appears in the contact block. The document metadata gets
        // all of them, joined.
        final Optional<UserPrintInfo> responsibleUserPrintInfo = Streams.stream(responsiblePrintInfos).findFirst();
        final String fullName = responsibleUserPrintInfo.map(UserPrintInfo::getFullName).orElse("");
        final String phone = responsibleUserPrintInfo.map(UserPrintInfo::getPhone).orElse("");
        final String cellular = responsibleUserPrintInfo.map(UserPrintInfo::getCellular).orElse("");
        final String mail = responsibleUserPrintInfo.map(UserPrintInfo::getEmail).orElse("");

        // Each contact entry adds a label row and a value row only when its value is not blank.
        // Missing entries take up no space at all.
        headerP1Right(EStagePrintBoilerPlate.STAGE__RESPONSIBLE_USER_FULL_NAME_LABEL, fullName, printFonts).forEach(header1Builder::addRow);
        headerP1Right(EStagePrintBoilerPlate.STAGE__PHONE_LABEL, phone, printFonts).forEach(header1Builder::addRow);
        headerP1Right(EStagePrintBoilerPlate.STAGE__CELLULAR_LABEL, cellular, printFonts).forEach(header1Builder::addRow);
        headerP1Right(EStagePrintBoilerPlate.STAGE__EMAIL_LABEL, mail, printFonts).forEach(header1Builder::addRow);

        // Three empty rows end the first-page header, to separate it from the content below.
        for (int i = 0; i < 3; i++) {
            header1Builder.addRow(Row.builder().add(emptyCell(META_FONT_SIZE, columnCount)).build());
        }

        return header1Builder.build();
    }

    @Nonnull
    private Iterable<Row> headerP1Right(
            @NonNull final EStagePrintBoilerPlate label,
            @NonNull final String value,
            @NonNull final PrintFonts printFonts) {

        // Returns no rows for a blank value.
        if (StringUtils.isNotBlank(value)) {

            final String labelTxt = StringUtils.isNotBlank(value) ? messageService.get(label) : "";
            final PDFont fontBold = printFonts.getBold();
            final PDFont fontRegular = printFonts.getRegular();

            return ImmutableList.of(
                    Row.builder().add(emptyCell(META_FONT_SIZE, 2)).add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, 2, labelTxt)).build(),
                    Row.builder().add(emptyCell(META_FONT_SIZE, 2)).add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, 2, value)).build());
        }

        return ImmutableList.of();
    }

    @Nonnull
    private Iterable<Row> paymentConditions(
            @NonNull final QStagePrintInfo printInfo, @NonNull final PrintFonts printFonts, final int columnCount) {

        final ImmutableList.Builder<Row> rowBuilder = ImmutableList.builder();

        final Iterable<EStagePrintFeature> stagePrintFeatures = printInfo.getStagePrintFeatures();

        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_PAYMENT_CONDITIONS)) {

            final Integer financeTimeForPayment = printInfo.getFinanceTimeForPayment();
            final Integer financeCashDiscountTime1 = printInfo.getFinanceCashDiscountTime1();
            final BigDecimal financeCashDiscount1 = printInfo.getFinanceCashDiscount1();
            final Integer financeCashDiscountTime2 = printInfo.getFinanceCashDiscountTime2();
            final BigDecimal financeCashDiscount2 = printInfo.getFinanceCashDiscount2();

            final String paymentConditionsR1 = paymentConditions(financeTimeForPayment);
            final String paymentConditionsR2 = cashDiscount(financeCashDiscountTime1, financeCashDiscount1);
            final String paymentConditionsR3 = cashDiscount(financeCashDiscountTime2, financeCashDiscount2);

            // only print the headline if at least one condition line exists
            if (StringUtils.isNotBlank(paymentConditionsR1) || StringUtils.isNotBlank(paymentConditionsR2) || StringUtils.isNotBlank(paymentConditionsR3)) {

                rowBuilder.add(
                        Row.builder()
                                .add(descriptionCell(
                                        COVER_LETTER_FONT_SIZE, printFonts.getBold(), TEXT_COLOR, columnCount,
                                        messageService.get(EStagePrintBoilerPlate.STAGE__PAYMENT_CONDITIONS_LABEL)))
                                .build());

                if (StringUtils.isNotBlank(paymentConditionsR1)) {

                    rowBuilder.add(
                            Row.builder()
                                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, paymentConditionsR1))
                                    .build());
                }

                if (StringUtils.isNotBlank(paymentConditionsR2)) {

                    rowBuilder.add(
                            Row.builder()
                                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, paymentConditionsR2))
                                    .build());
                }

                if (StringUtils.isNotBlank(paymentConditionsR3)) {

                    rowBuilder.add(
                            Row.builder()
                                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, paymentConditionsR3))
                                    .build());
                }
            }
        }

        return rowBuilder.build();
    }

    @Nonnull
    private String paymentConditions(@NonNull final Integer financeTimeForPayment) {

        final String label = messageService.get(EStagePrintBoilerPlate.STAGE__N_DAYS_WITHOUT_DISCOUNT);

        // A zero payment period yields no text, so no line is printed for it. The period must not
        // be null, or unboxing it fails.
        return 0 != financeTimeForPayment ?
                String.format("%s %s", financeTimeForPayment, label) :
                "";
    }

    @Nonnull
    private String cashDiscount(@Nullable final Integer financeCashDiscountTime, @Nullable final BigDecimal financeCashDiscount) {

        // A cash discount line needs both a period and a non-zero rate, otherwise the result is
        // empty. The rate is formatted with PrintHelper, with "0,00" as the fallback.
        if (null != financeCashDiscountTime && null != financeCashDiscount && financeCashDiscount.compareTo(BigDecimal.ZERO) != 0) {

            final String discountAsString = PrintHelper.asString(financeCashDiscount, "0,00", true);

            return String.format("%s Tage %s %%", financeCashDiscountTime, discountAsString);
        }

        return "";
    }

    /**
     * This method prepares the header part of each page other than the first one.
     *
     * @param printInfo     Needed zu inject information about the QUOTATION itself
     * @param pdImageXObject the logo which should get printed on the page
     * @param mediaBox      the current page's graphic size (A4) to use the available maximum width
     * @param printSetup       contains the font and the company's information like name, address, etc. to print in the  page header part
     * @param page          the current page
     * @param pageCount     the page count of the page which have any content to print
     * @return a {@link Table} to display at the top of each additional page of the QUOTATION other than the first one
     */
    @Nonnull
    private Table headersP2(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDImageXObject pdImageXObject,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup,
            final int page,
            final int pageCount) throws IOException {

        final PrintFonts printFonts = printSetup.getPrintFonts();

        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        // Later-page headers use three columns: a wide logo and subject column on the left, and
        // date and page on the right.
        final Table.TableBuilder header1Builder = table(
                maxWidth(mediaBox),
                ImmutableList.of(0.67F, 0.17F, 0.16F));
        header1Builder.addRow(
                Row.builder()
                        .add(ImageCell.builder()
                                .horizontalAlignment(HorizontalAlignment.LEFT)
                                .padding(0)
                                .paddingLeft(printSetup.getLogoPaddingLeft())
                                .verticalAlignment(VerticalAlignment.MIDDLE)
                                .image(pdImageXObject)
                                .maxHeight(printSetup.getLogoHeight())
                                .borderWidth(0)
                                .build())
                        .add(emptyCell(META_FONT_SIZE, 2))
                        .build());

        // add some space between the logo header and the next header row
        header1Builder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, 3)).build());

        header1Builder.addRow(
                Row.builder()
                        .add(emptyCell(META_FONT_SIZE))
                        .add(descriptionCell(META_FONT_SIZE, fontBold, TEXT_COLOR, 2, messageService.get(EStagePrintBoilerPlate.GENERIC__DATE)))
                        .build());

        final String pageString = messageService.get(EStagePrintBoilerPlate.GENERIC__PAGE);
        final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
        final String dateAndPage = String.format("%s | %s %s/%s", referenceDateString, pageString, page, pageCount);

        header1Builder.addRow(
                Row.builder()
                        .add(emptyCell(META_FONT_SIZE))
                        .add(descriptionCell(
                                fontRegular, META_FONT_SIZE,
                                dateAndPage, 2, 1,
                                TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS,
                                HorizontalAlignment.LEFT,
                                ImmutableMap.of()))
                        .build());

        final String coverLetterSubject1st = printInfo.getCoverLetterSubject1st();

        header1Builder.addRow(
                Row.builder().add(emptyCell(META_FONT_SIZE))
                        .add(descriptionCell(META_FONT_SIZE, fontRegular, TEXT_COLOR, 2, coverLetterSubject1st))
                        .build()
        );

        header1Builder.addRow(Row.builder().add(emptyCell(META_FONT_SIZE, 3)).build());

        return header1Builder.build();
    }

    /**
     * This method is able to handle the invocation of printing the company's footer on the {@link PDPageContentStream} at the bottom of the page.
     *
     * @param contentStream the current state of the total document could have overall modified by other table printing methods
     * @param page          the current page of the document is used to print content on the bottom of the page
     * @param footer        the footer table which contains the company's output information to print on the footer
     * @return the y offset below the printed footer
     */
    private float printFooter(
            @NonNull final PDPageContentStream contentStream,
            @NonNull final PDPage page,
            @NonNull final Table footer) {

        final float footerHeight = footer.getHeight();

        // skip footer height, since we're printing the footer on the bottom
        float yOffset = STAGE_MARGIN_TOP_BOTTOM + footerHeight;

        TableDrawer.builder()
                .page(page)
                .contentStream(contentStream)
                .startX(FOOTER_MARGIN_LEFT_RIGHT)
                .startY(yOffset)
                .table(footer)
                .build()
                .draw();

        yOffset -= footer.getHeight();

        return yOffset;
    }

    @Nonnull
    private Table details(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final Iterable<EStagePrintFeature> stagePrintFeatures = printInfo.getStagePrintFeatures();

        final boolean priceBreakDown = Iterables.contains(
                printInfo.getStagePrintFeatures(),
                EStagePrintFeature.OPTION_QUOTATION_PRICE_PER_UNIT_BREAK_DOWN);
        final Iterable<QStagePositionPrintGroup> printGroups =
                MoreObjects.firstNonNull(
                        printInfo.getPositionPrintGroups(),
                        ImmutableList.of()
                );
        // define the column width in fractions of total width of this "details" header as table
        // the first set includes the price break down columns
        final Iterable<Float> columnWidths =
                priceBreakDown ?
                        ImmutableList.of(0.125F, 0.0625F, 0.09375F, 0.0625F, 0.1875F, 0.0625F, 0.0625F, 0.125F, 0.15625F) :
                        ImmutableList.of(0.125F, 0.0625F, 0.125F, 0.0625F, 0.34375F, 0.125F, 0.15625F);

        final int columnCount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        tableBuilder.addRow(hLineB(columnCount));

        final Row.RowBuilder rowBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
        final PDFont fontBold = printFonts.getBold();
        // define inner cells for this table
        rowBuilder
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_POSNR_LABEL)))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_ALT_LABEL)))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_AMOUNT_LABEL), HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_UNIT_LABEL), HorizontalAlignment.LEFT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_SHORT_TEXT_LABEL)));
        // These extra heading cells must match the extra cells that rows() adds per position, or
        // the column counts would not line up.
        if (priceBreakDown) {
            rowBuilder
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_MAT_SELLING_PRICE_LABEL), HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_COMPANY_WAGE_LABEL), HorizontalAlignment.LEFT));
        }
        rowBuilder
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_PRICE_PER_UNIT_LABEL), HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, messageService.get(EStagePrintBoilerPlate.STAGE__POS_PRICE_OVERALL_LABEL), HorizontalAlignment.RIGHT))
                .build();
        final Row headline1 = rowBuilder.build();
        tableBuilder.addRow(headline1);

        tableBuilder.addRow(hLineT(columnCount));

        final Iterable<Row> rows = rows(stagePrintFeatures, printSetup, printGroups, columnWidths);
        rows.forEach(tableBuilder::addRow);

        // next: close the table with an "empty" last row
        tableBuilder.addRow(Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(emptyCell(printSetup, columnCount))
                .build());

        return tableBuilder.build();
    }

    /**
     * This method converts the given {@link QStagePositionPrintGroup}s (recursively, including their children) into printable {@link Row}s.
     *
     * @param stagePrintFeatures defined which features are enabled for printing
     * @param printSetup            which is used in order to define which font to take for the various row elements
     * @param printGroups        the print groups which will be printed
     * @param columnWidths       the widths of the table's columns
     * @return {@link ImmutableList} of {@link Row} elements for the main positions part on a grouping/sub-total basis
     */
    @Nonnull
    private Iterable<Row> rows(
            @NonNull final Iterable<EStagePrintFeature> stagePrintFeatures,
            @NonNull final PrintSetup printSetup,
            @NonNull final Iterable<QStagePositionPrintGroup> printGroups,
            @NonNull final Iterable<Float> columnWidths) {

        // define some static "features" of the print
        final boolean headlineBold = Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_INDENT_LEVEL_AS_HEADLINE);
        final boolean showLongText = Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_SHOW_LONG_TEXT);
        final boolean priceBreakDown = Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRICE_PER_UNIT_BREAK_DOWN);
        final int columnCount = Iterables.size(columnWidths);

        // this list holds all rows
        final ImmutableList.Builder<Row> rowsBuilder = ImmutableList.builder();

        // The method recurses into each group's children, so the rows follow a depth-first order:
        // a group's header, its positions, its children, then its sum.
        for (final QStagePositionPrintGroup printGroup : printGroups) {

            // nothing to print
            if (printGroup.isEmpty()) {

                continue;
            }

            final Iterable<QStagePositionPrintRow> sortedRows = printGroup.getSortedRows();
            final PrintFonts printFonts = printSetup.getPrintFonts();

            // first, print the group's header line if one exists
            // don't print it for "auto generated" position groups
            if (printGroup.isPrintAsGroup() && !printGroup.isGenerated()) {

                final PDFont fontRegular = printFonts.getRegular();
                final PDFont fontBold = printFonts.getBold();

                final String printGroupKey = printGroup.getKey();
                final String printGroupName = printGroup.getName();
                final String printGroupDetail = showLongText ? printGroup.getDetail() : "";

                final Row headerRowP = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, headlineBold ? fontBold : fontRegular, TEXT_COLOR, 4, printGroupKey, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, headlineBold ? fontBold : fontRegular, TEXT_COLOR, columnCount - 4, printGroupName, HorizontalAlignment.LEFT))
                        .build();
                rowsBuilder.add(headerRowP);

                if (StringUtils.isNotBlank(printGroupDetail)) {

                    final Row headerRowD = Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(printSetup, TEXT_COLOR, 4, "", HorizontalAlignment.LEFT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, columnCount - 4, printGroupDetail, HorizontalAlignment.LEFT))
                            .build();
                    rowsBuilder.add(headerRowD);
                }
            }

            for (final QStagePositionPrintRow printRow : sortedRows) {

                final BigDecimal product = printRow.getOrderedAmount();
                final String unit = printRow.getUnit();
                final String amount = PrintHelper.asString(product, "", true);

                final EPositionType positionType = MoreObjects.firstNonNull(printRow.getPositionType(), EPositionType.UNKNOWN);
                final EAlternativePositionType alternativePositionType = MoreObjects.firstNonNull(
                        printRow.getAlternativePositionType(),
                        EAlternativePositionType.NO);
                final boolean flagAlternativePosition = alternativePositionType.showAsAlternative();
                final boolean flagCalculate = alternativePositionType.calculate();

                final String pricePerUnit = PrintHelper.asString(printRow.getPricePerUnit(), "", true);
                // Positions that are not calculated show a "not included" text instead of their
                // total price.
                final String priceAggregated = flagCalculate ? PrintHelper.asString(printRow.getPriceAggregated(), "", true) :
                        messageService.get(EStagePrintBoilerPlate.STAGE__POS_NOT_INCLUDED_PRICE);
                // the printed company wage per unit includes the external service selling price per unit
                final String materialSellingPricePerUnit = PrintHelper.asString(printRow.getMaterialSellingPricePerUnit(), "", true);
                final BigDecimal safeCompanyWagePerUnit = MoreObjects.firstNonNull(printRow.getCompanyWagePerUnit(), BigDecimal.ZERO);
                final BigDecimal safeExternalServiceSellingPricePerUnit = MoreObjects.firstNonNull(printRow.getExternalServiceSellingPricePerUnit(), BigDecimal.ZERO);
                // The printed wage per unit is the company wage plus the external service selling
                // price, with null treated as zero, rounded half-up to two decimals: 12.345 + 5.10
                // gives 17.445, printed as 17.45.
                final BigDecimal fakeCompanyWagePerUnit = safeCompanyWagePerUnit.add(safeExternalServiceSellingPricePerUnit).setScale(2, RoundingMode.HALF_UP);
                final String fakeCompanyWagePerUnitTxt = PrintHelper.asString(fakeCompanyWagePerUnit, "", true);

                final String positionNumber = StringUtils.trimToEmpty(printRow.getPositionNumber());
                final String shortText = StringUtils.trimToEmpty(printRow.getShortText());
                final String longText = StringUtils.trimToEmpty(printRow.getLongText());

                final Color bg = DEFAULT_BG_COLOR_DETAILS;

                // collect the text parts of this position, each part gets its own row
                final List<Pair<EDetailRowType, String>> parts = Lists.newArrayList();

                // first, the short text
                parts.add(Pair.of(EDetailRowType.SHORT_TEXT, shortText));

                // second, append any optional bidder's complement information
                final String bidderComplement = StringUtils.trimToEmpty(printRow.getBidderComplement());
                if (StringUtils.isNotBlank(bidderComplement)) {
                    parts.add(Pair.of(EDetailRowType.BIDDER_COMPLEMENT, bidderComplement));
                }

                // last, the long text, split into lines
                if (showLongText) {
                    LONG_TEXT_SPLITTER.split(longText).forEach(item -> parts.add(Pair.of(EDetailRowType.LONG_TEXT, item)));
                }

                // rows of position lines: iterate over each row
                for (int i = 0; i < parts.size(); i++) {

                    final Pair<EDetailRowType, String> rowToPrint = parts.get(i);
                    final EDetailRowType detailRowType = rowToPrint.getLeft();
                    final String textFragment = rowToPrint.getRight();

                    // Comment positions print bold when the headline option is on. Otherwise only
                    // the bidder complement is italic and everything else is regular.
                    final PDFont textFragmentFont = headlineBold && positionType == EPositionType.COMMENT ?
                            printFonts.getBold() : (
                                (detailRowType == EDetailRowType.BIDDER_COMPLEMENT ?
                                        printFonts.getItalic() :
                                        printFonts.getRegular()));

                    final boolean first = i == 0;
                    final Row.RowBuilder rowBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
                    // A remark position prints a full-width row for every part, showing that
                    // part's text.
                    if (positionType == EPositionType.REMARK) {

                        // The row's own color only counts when its color flag is set. A missing
                        // color then falls back to black.
                        final Color color = printRow.isFormatColorFlag() ?
                                MoreObjects.firstNonNull(printRow.getFormatColor(), Color.BLACK) :
                                Color.BLACK;
                        final PDFont font = printRow.isFormatBoldFlag() ? printFonts.getBold() : printFonts.getRegular();

                        final Row row = Row.builder()
                                .backgroundColor(DETAIL_BG_COLOR_UNEVEN)
                                .add(descriptionCell(printSetup, font, color, columnCount, textFragment, HorizontalAlignment.LEFT))
                                .build();
                        rowsBuilder.add(row);
                    } else {

                        rowBuilder
                                .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? positionNumber : ""), HorizontalAlignment.LEFT))
                                .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? (flagAlternativePosition ?
                                        messageService.get(EStagePrintBoilerPlate.STAGE__POS_ALT_FLAG) :
                                        "") :
                                        ""),
                                        HorizontalAlignment.LEFT))
                                .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? amount : ""), HorizontalAlignment.RIGHT))
                                .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? unit : ""), HorizontalAlignment.LEFT))
                                .add(descriptionCell(printSetup, textFragmentFont, TEXT_COLOR, bg, textFragment, HorizontalAlignment.LEFT));
                        if (priceBreakDown) {
                            rowBuilder.add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? materialSellingPricePerUnit : ""), HorizontalAlignment.RIGHT))
                                    .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? fakeCompanyWagePerUnitTxt : ""), HorizontalAlignment.RIGHT));
                        }
                        rowBuilder.add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? pricePerUnit : ""), HorizontalAlignment.RIGHT))
                                .add(descriptionCell(printSetup, TEXT_COLOR, bg, (first ? priceAggregated : ""), HorizontalAlignment.RIGHT));

                        final Row row = rowBuilder.build();
                        rowsBuilder.add(row);
                    }
                }
            }

            // Next thing: a separator line, then print any children of the current group
            rowsBuilder.add(hLineB(Iterables.size(columnWidths)));
            final Iterable<QStagePositionPrintGroup> children = printGroup.getChildren();
            final Iterable<Row> childrenRows = rows(stagePrintFeatures, printSetup, children, columnWidths);
            rowsBuilder.addAll(childrenRows);

            // don't print the "auto generate" position group, they contain "generated" rows like sub-headlines etc.
            // print the group's sum row after its children, but only for the configured grouping levels
            if (printGroup.isPrintAsGroup() && !printGroup.isGenerated() &&
                    Iterables.contains(GROUP_SUMS_TO_PRINT_LEVELS, printGroup.getLevel())) {

                final String title = printGroup.getName();
                // Labeled with the "with discount" text, but it prints the group's sum without
                // discount.
                final String priceWithoutDiscountSum = PrintHelper.asString(printGroup.getPriceWithoutDiscountSum(), "", true);
                final String priceWithDiscountTxt = messageService.get(EStagePrintBoilerPlate.STAGE__PRICE_WITH_DISCOUNT_LABEL);
                final String priceWithDiscountLabel = String.format("%s %s", priceWithDiscountTxt, title);

                final Row aggregationRow1 = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnCount - 1, priceWithDiscountLabel, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, 1, priceWithoutDiscountSum, HorizontalAlignment.RIGHT))
                        .build();
                rowsBuilder.add(aggregationRow1);

                rowsBuilder.add(hLineB(Iterables.size(columnWidths)));
                final Row blankRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnCount, "", HorizontalAlignment.LEFT))
                        .build();
                rowsBuilder.add(blankRow);
            }
        }

        return rowsBuilder.build();
    }

    @Nonnull
    private Table coverSheet(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        // define the column width in fractions of total width of the cover sheet table
        final Iterable<Float> columnWidths = ImmutableList.of(1 / 4f, 1 / 8F, 3 / 16F, 7 / 16F);
        final int columnCount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // first row: subject
        tableBuilder.addRow(
                Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, fontBold, TEXT_COLOR, columnCount, printInfo.getCoverLetterSubject1st(), HorizontalAlignment.LEFT))
                        .build());

        // second subject line
        boilerPlate(COVER_LETTER_FONT_SIZE, printFonts, columnCount, printInfo.getCoverLetterSubject2nd(), tableBuilder::addRow);

        // blank line
        tableBuilder.addRow(
                Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                        .build());

        boilerPlate(COVER_LETTER_FONT_SIZE, printFonts, columnCount, printInfo.getCoverLetterTitle(), tableBuilder::addRow);

        // two blank lines
        for (int i = 0; i < 2; i++) {
            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                            .build());
        }

        boilerPlate(COVER_LETTER_FONT_SIZE, printFonts, columnCount, printInfo.getCoverLetterBody1(), tableBuilder::addRow);

        // Only the net sum is printed on the cover sheet. The gross label is built but not placed
        // in any row.
        final BigDecimal netValue = printInfo.getPriceWithDiscountSum();
        final BigDecimal grossValue = printInfo.getPriceGrossWithDiscountSum();

        final String netValueString = PrintHelper.asCurrency(netValue, "0,00", true);
        final String grossValueString = PrintHelper.asCurrency(grossValue, "0,00", true);

        final String netLabelTxt = messageService.get(EStagePrintBoilerPlate.STAGE__NET_LABEL);
        final String netLabel = String.format("%s (%s)", netValueString, StringUtils.lowerCase(netLabelTxt));

        final String grossLabelTxt = messageService.get(EStagePrintBoilerPlate.STAGE__GROSS_LABEL);
        final String grossLabel = String.format("%s:", grossLabelTxt);

        tableBuilder.addRow(Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(emptyCell(COVER_LETTER_FONT_SIZE))
                .add(descriptionCell(COVER_LETTER_FONT_SIZE, fontBold, TEXT_COLOR, 2, netLabel, HorizontalAlignment.LEFT))
                .add(emptyCell(COVER_LETTER_FONT_SIZE))
                .build());

        // add one blank line between the sums and body2 part
        tableBuilder.addRow(
                Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                        .build());

        boilerPlate(COVER_LETTER_FONT_SIZE, printFonts, columnCount, printInfo.getCoverLetterBody2(), tableBuilder::addRow);

        tableBuilder.addRow(
                Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                        .build());

        final Iterable<EStagePrintFeature> stagePrintFeatures = printInfo.getStagePrintFeatures();

        // paragraph #1: project execution dates (either may be null)
        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_PROJECT_EXECUTION)) {
            final LocalDate projectExecutionStartDate = printInfo.getProjectExecutionStartDate();
            final LocalDate projectExecutionEndDate = printInfo.getProjectExecutionEndDate();
            // The paragraph is printed when at least one execution date is set. A missing date is
            // passed to the message as an empty string.
            if (null != projectExecutionStartDate || null != projectExecutionEndDate) {

                final String projectExecutionStartDateTxt = null != projectExecutionStartDate ? DateTimeHelperService.germanDate(projectExecutionStartDate) : "";
                final String projectExecutionEndDateTxt = null != projectExecutionEndDate ? DateTimeHelperService.germanDate(projectExecutionEndDate) : "";
                final String projectExecutionParagraph = messageService.get(EStagePrintBoilerPlate.STAGE__PROJECT_EXECUTION, projectExecutionStartDateTxt, projectExecutionEndDateTxt);
                tableBuilder.addRow(Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, projectExecutionParagraph, HorizontalAlignment.LEFT))
                        .build());

                tableBuilder.addRow(
                        Row.builder()
                                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                                .build());
            }
        }

        // paragraph #2 (binding period for this quotation is printed here - could get enabled by its corresponding user-define print feature)
        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_BINDING_PERIOD)) {
            final LocalDate bindingPeriod = printInfo.getBindingPeriodDate();
            if (null != bindingPeriod) {
                final String bindingPeriodTxt = DateTimeHelperService.germanDate(bindingPeriod);
                final String bindingPeriodLabel = messageService.get(EStagePrintBoilerPlate.STAGE__BINDING_PERIOD, bindingPeriodTxt);
                tableBuilder.addRow(Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, bindingPeriodLabel, HorizontalAlignment.LEFT))
                        .build());

                tableBuilder.addRow(
                        Row.builder()
                                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                                .build());
            }
        }

        // paragraph #3: autograph paragraph
        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_AUTOGRAPH_PARAGRAPH)) {
            final String autographTxt = messageService.get(EStagePrintBoilerPlate.STAGE__AUTOGRAPH_PARAGRAPH);
            tableBuilder.addRow(Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, autographTxt, HorizontalAlignment.LEFT))
                    .build());

            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                            .build());
        }

        // paragraph #4: VOB paragraph
        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_VOB_PARAGRAPH)) {
            final String vobTxt = messageService.get(EStagePrintBoilerPlate.STAGE__VOB_PARAGRAPH);
            tableBuilder.addRow(Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnCount, vobTxt, HorizontalAlignment.LEFT))
                    .build());

            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                            .build());
        }

        // paragraph #5: payment conditions
        if (Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_PRINT_PAYMENT_CONDITIONS)) {
            final Iterable<Row> paymentConditions = paymentConditions(printInfo, printFonts, columnCount);

            if (!Iterables.isEmpty(paymentConditions)) {

                paymentConditions.forEach(tableBuilder::addRow);

                // one blank line below, if any needed:
                tableBuilder.addRow(
                        Row.builder()
                                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                .add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount))
                                .build());
            }
        }

        // blank line
        tableBuilder.addRow(Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER).add(emptyCell(COVER_LETTER_FONT_SIZE, columnCount)).build());

        return tableBuilder.build();
    }

    private void boilerPlate(
            final int fontSize,
            @NonNull final PrintFonts printFonts,
            final int columnCount,
            @NonNull final String value,
            @NonNull final Consumer<Row> rowConsumer) {

        // A blank value adds nothing. A non-blank value adds the text row and one blank row after
        // it.
        if (StringUtils.isNotBlank(value)) {

            rowConsumer.accept(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(fontSize, printFonts, TEXT_COLOR, columnCount, value, HorizontalAlignment.LEFT))
                            .build());

            rowConsumer.accept(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(emptyCell(fontSize, columnCount))
                            .build());
        }
    }

    @Nonnull
    private Table summarization(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        // The fractions add up to 64/64. The last two columns hold the percentage and the amount,
        // and the label spans the first three.
        final Iterable<Float> columnWidths = ImmutableList.of(38 / 64F, 6 / 64F, 6 / 64F, 6 / 64F, 10 / 64F);
        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        final BigDecimal vat = MoreObjects.firstNonNull(printInfo.getFinanceVAT(), BigDecimal.ZERO);
        final BigDecimal sumNet = printInfo.getPriceWithDiscountSum();
        final BigDecimal sumVAT = printInfo.getVatValueWithDiscountSum();
        final BigDecimal sumGross = printInfo.getPriceGrossWithDiscountSum();

        final String netLabelTxt = messageService.get(EStagePrintBoilerPlate.STAGE__NET_LABEL);
        final String vatLabelTxt = messageService.get(EStagePrintBoilerPlate.STAGE__VAT_LABEL);
        final String valueOverallLabelTxt = messageService.get(EStagePrintBoilerPlate.STAGE__VALUE_OVERALL_LABEL);

        // next: add sum row for net value
        final Row sumNetRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, netLabelTxt, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumNet, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumNetRow);

        // next: add sum row for tax base and value
        final Row sumVATRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, vatLabelTxt, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, String.format("%s %%", PrintHelper.asString(vat, "", true)), HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumVAT, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumVATRow);

        // The line is drawn only under the last four columns and leaves the wide label column
        // open.
        final ImmutableList<Pair<Integer, Boolean>> bottomPattern1 = ImmutableList.of(Pair.of(1, false), Pair.of(4, true));
        tableBuilder.addRow(hLineB(bottomPattern1));

        // next: add sum row for the gross value
        final Row sumGrossRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, valueOverallLabelTxt, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumGross, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumGrossRow);

        final ImmutableList<Pair<Integer, Boolean>> bottomPattern2 = ImmutableList.of(Pair.of(1, false), Pair.of(4, true));
        tableBuilder.addRow(hLineTB(bottomPattern2));

        return tableBuilder.build();
    }

    @Nonnull
    private Table discounts(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        final Iterable<Float> columnWidths = ImmutableList.of(38 / 64F, 6 / 64F, 6 / 64F, 6 / 64F, 10 / 64F);
        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        final BigDecimal discount = printInfo.getDiscount();
        // The discount must not be null here, because compareTo is called on it directly. A zero
        // discount leaves the table without rows.
        final boolean hasDiscount = discount.compareTo(BigDecimal.ZERO) != 0;

        if (hasDiscount) {

            final BigDecimal priceWithoutDiscountSum = printInfo.getPriceWithoutDiscountSum();
            final BigDecimal priceWithDiscount = printInfo.getPriceWithDiscountSum();
            // The discount value is the difference of the two sums, rounded half-up to two
            // decimals. It is negated for printing, so a discount that lowers the price shows as a
            // negative amount: 1000.00 without and 950.00 with discount prints -50.00.
            final BigDecimal discountValue = priceWithoutDiscountSum.subtract(priceWithDiscount).setScale(2, RoundingMode.HALF_UP);

            // A negative discount raises the price, so the row gets the surcharge label instead of
            // the discount label. The percentage is then printed as an absolute value.
            final String discountName = discount.compareTo(BigDecimal.ZERO) < 0 ? "Zuschlag" : "Nachlass";

            final BigDecimal discountValuePrint = discountValue.negate();
            final BigDecimal discountAbs = discount.abs();

            final Row discountRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, discountName, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, String.format("%s %%", PrintHelper.asString(discountAbs, "", true)), HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(discountValuePrint, "", true), HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(discountRow);

            tableBuilder.addRow(hLineB(5));
        }

        return tableBuilder.build();
    }


    /**
     * This method creates the attachment with the sum of each top level position group, followed by the overall sum.
     *
     * @param printInfo      the internal information for the QUOTATION
     * @param mediaBox       defines the maximum available width on the last page
     * @param printSetup        needed for used fonts and texts
     * @return the {@link Table} which opens with a headline (bold), lists each group's sum and ends with the overall sum line
     */
    @Nonnull
    private Table subTotals(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        final Iterable<QStagePositionPrintGroup> printGroups =
                MoreObjects.firstNonNull(
                        printInfo.getPositionPrintGroups(),
                        ImmutableList.of()
                );

        // The fractions add up to 1: 3/16 + 9/16 + 4/16.
        final Iterable<Float> columnWidths = ImmutableList.of(0.1875F, 9 / 16F, 0.25F);
        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        if (Iterables.contains(printInfo.getStagePrintFeatures(), EStagePrintFeature.OPTION_QUOTATION_ATTACHMENT_SUBTOTALS)) {

            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(
                                    printSetup, printSetup.getPrintFonts().getBold(),
                                    TEXT_COLOR, columnAmount, "Anhang der Zwischensummen",
                                    HorizontalAlignment.CENTER))
                            .build()
            );

            // next: add any required blank line
            tableBuilder.addRow(Row.builder().add(emptyCell(printSetup, columnAmount)).build());

            final String titleLabel = messageService.get(EStagePrintBoilerPlate.GROUPING_LEVEL_TITLE);
            final String nameLabel = messageService.get(EStagePrintBoilerPlate.GROUPING_LEVEL_NAME);
            final String sumLabel = messageService.get(EStagePrintBoilerPlate.GROUPING_LEVEL_SUM);

            // next: add headline for column names
            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            // line number
                            .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(),
                                    TEXT_COLOR, titleLabel,
                                    HorizontalAlignment.LEFT))
                            // line name
                            .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(),
                                    TEXT_COLOR, nameLabel,
                                    HorizontalAlignment.LEFT))
                            // position sum
                            .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(),
                                    TEXT_COLOR, sumLabel,
                                    HorizontalAlignment.RIGHT))
                            .build()
            );
            tableBuilder.addRow(hLineB(columnAmount));

            // one row per position group, in three columns:
            // first: the group key
            // second: the group name
            // third: the group sum (right border aligned)
            for (final QStagePositionPrintGroup printGroup : printGroups) {

                printGroup.getLevel();

                final String key = printGroup.getKey();
                final String name = printGroup.getName();
                final BigDecimal priceWithoutDiscountSum = printGroup.getPriceWithoutDiscountSum();
                // The group column shows the sum without discount, like the overall sum in the
                // final line below.
                final String priceWithoutDiscountSumTxt = PrintHelper.asCurrency(priceWithoutDiscountSum, "", true);

                tableBuilder.addRow(
                        Row.builder()
                                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(), TEXT_COLOR, key, HorizontalAlignment.LEFT))
                                .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(), TEXT_COLOR, name, HorizontalAlignment.LEFT))
                                .add(descriptionCell(printSetup, printSetup.getPrintFonts().getBold(), TEXT_COLOR, priceWithoutDiscountSumTxt, HorizontalAlignment.RIGHT))
                                .build()
                );
            }

            // last: the overall sum without discount
            final ImmutableList<Pair<Integer, Boolean>> pattern = ImmutableList.of(Pair.of(2, false), Pair.of(1, true));
            tableBuilder.addRow(hLineB(pattern));

            final BigDecimal priceWithoutDiscountSum = printInfo.getPriceWithoutDiscountSum();
            final String priceWithoutDiscountSumTxt = PrintHelper.asCurrency(priceWithoutDiscountSum, "", true);

            tableBuilder.addRow(
                    Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            // one blank cell spanning the first columns, the sum only on the very right
                            .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 1, "", HorizontalAlignment.LEFT))
                            // position sum
                            .add(descriptionCell(printSetup, TEXT_COLOR, priceWithoutDiscountSumTxt, HorizontalAlignment.RIGHT))
                            .build()
            );

            final ImmutableList<Pair<Integer, Boolean>> pattern2 = ImmutableList.of(Pair.of(2, false), Pair.of(1, true));
            tableBuilder.addRow(hLineTB(pattern2));
        }

        return tableBuilder.build();
    }

    @SuppressWarnings("ConstantConditions")
    @Nonnull
    private Table signatures(
            @NonNull final QStagePrintInfo printInfo,
            @NonNull final PDRectangle mediaBox,
            @NonNull final PrintSetup printSetup) {

        final PrintFonts printFonts = printSetup.getPrintFonts();

        final Iterable<EStagePrintFeature> stagePrintFeatures = printInfo.getStagePrintFeatures();
        final boolean noSignature = Iterables.contains(stagePrintFeatures, EStagePrintFeature.OPTION_QUOTATION_NO_SIGNATURE);

        // three signature columns, separated by two gap columns
        final Iterable<Float> columnWidths = ImmutableList.of(1 / 4F, 1 / 8F, 1 / 4F, 1 / 8F, 1 / 4F);
        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        if (noSignature) {

            // this Q-Stage does not need any signature, so just print another final paragraph
            final String noSignatureParagraph = messageService.get(EStagePrintBoilerPlate.STAGE__NO_SIGNATURE_PARAGRAPH);
            tableBuilder.addRow(Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, columnAmount, noSignatureParagraph, HorizontalAlignment.LEFT))
                    .build());
        } else {

            // with signature: first, the body3's coverLetter part
            boilerPlate(COVER_LETTER_FONT_SIZE, printFonts, columnAmount, printInfo.getCoverLetterBody3(), tableBuilder::addRow);

            final Iterable<UserPrintInfo> signaturePrintInfos = printInfo.getSignaturePrintInfos();
            // Signers are printed in rows of three. The last partition can hold fewer, and the
            // missing slots get no signature line and no caption.
            final Iterable<List<UserPrintInfo>> signaturePartitions = Iterables.partition(signaturePrintInfos, 3);

            // each partition holds up to three signatures, printed side by side
            for (final List<UserPrintInfo> signaturePartition : signaturePartitions) {

                final int size = Iterables.size(signaturePartition);
                final UserPrintInfo userPrintInfo1 = size > 0 ? signaturePartition.get(0) : null;
                final UserPrintInfo userPrintInfo2 = size > 1 ? signaturePartition.get(1) : null;
                final UserPrintInfo userPrintInfo3 = size > 2 ? signaturePartition.get(2) : null;

                final boolean user1Set = null != userPrintInfo1;
                final boolean user2Set = null != userPrintInfo2;
                final boolean user3Set = null != userPrintInfo3;

                final String signature1 = user1Set ? signature(userPrintInfo1) : "";
                final String signature2 = user2Set ? signature(userPrintInfo2) : "";
                final String signature3 = user3Set ? signature(userPrintInfo3) : "";

                // add some space from the text above to the caption row, so print some empty rows
                for (int i = 0; i < 5; i++) {
                    tableBuilder.addRow(Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER).add(emptyCell(COVER_LETTER_FONT_SIZE, columnAmount)).build());
                }

                final ImmutableList<Pair<Integer, Boolean>> pattern = ImmutableList.of(
                        Pair.of(1, user1Set), Pair.of(1, false),
                        Pair.of(1, user2Set), Pair.of(1, false),
                        Pair.of(1, user3Set));

                // add a signature line above each set user's caption
                tableBuilder.addRow(hLineB(pattern));

                // add captions below the line for the signature rows
                tableBuilder.addRow(Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, 1, signature1, HorizontalAlignment.LEFT))
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, 1, "", HorizontalAlignment.LEFT))
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, 1, signature2, HorizontalAlignment.LEFT))
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, 1, "", HorizontalAlignment.LEFT))
                        .add(descriptionCell(COVER_LETTER_FONT_SIZE, printFonts, TEXT_COLOR, 1, signature3, HorizontalAlignment.LEFT))
                        .build());
            }
        }

        return tableBuilder.build();
    }

    @Nonnull
    private String signature(@NonNull final UserPrintInfo userPrintInfo) {

        final String authorityToSign = StringUtils.trimToEmpty(userPrintInfo.getAuthorityToSign());
        // Authority texts listed in AUTHORITY_TO_SIGN_HIDE are compared in upper case and dropped.
        // Other texts go in front of the name, with surrounding blanks trimmed.
        final String hiddenAuthorityToSign = AUTHORITY_TO_SIGN_HIDE.contains(StringUtils.upperCase(authorityToSign)) ? "" : authorityToSign;
        // A missing first or last name becomes an empty part, which can leave a stray space. The
        // trim on the return takes care of it.
        final String fullName = StringUtils.joinWith(" ", StringUtils.trimToEmpty(userPrintInfo.getFirstName()), StringUtils.trimToEmpty(userPrintInfo.getLastName()));

        return StringUtils.trimToEmpty(StringUtils.joinWith(" ", hiddenAuthorityToSign, fullName));
    }

    /**
     * This enumeration supports the unified handling of the whole three text parts which could get printed by this print job
     */
    private enum EDetailRowType {
        /**
         * The Short text marked content
         */
        SHORT_TEXT,
        /**
         * The Bidder's complement
         */
        BIDDER_COMPLEMENT,
        /**
         * The long text of the marked content
         */
        LONG_TEXT;
    }
}

/*
 * Renders an invoice, credit voucher or partial, partial final or final invoice as an A4 PDF byte
 * array, building each block as an easytable Table and drawing it with PDFBox. generatePDF loads
 * fonts and logo, measures the full first-page header and the compact follow-up header, builds the
 * content tables in a fixed order and lets printPlan spread them over pages within the remaining
 * heights. Each page then gets its header, its planned tables drawn downward, the legal footer on
 * page one only, and a translucent "Storniert" stamp when the invoice is cancelled. Static maps
 * pick German labels per invoice type, and two comparators order related invoices.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.model.internal.invoice.InvoiceNamePrintParam;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceMetaData;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintGroup;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePositionPrintRow;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintConfiguration;
import de.minerel.erp.service.model.internal.print.invoice.InvoicePrintInfo;
import de.minerel.erp.service.model.internal.print.invoice.InvoiceSupplementMetaData;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceState;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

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
import org.apache.pdfbox.util.Matrix;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;
import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * Spring service bound to InvoicePrintInfo and InvoicePrintConfiguration. The class itself holds
 * no mutable fields: each generatePDF call builds its own document, setup and tables, so
 * concurrent calls share only the immutable maps, the constants and the injected services.
 */
@Service
public class InvoicePrintService extends AbstractPrintService<InvoicePrintInfo, InvoicePrintConfiguration> {

    /**
     * Used only in generatePDF, to record an IOException before it is rethrown unchecked.
     */
    private static final Logger log = LogManager.getLogger(InvoicePrintService.class);

    // approx. PDF points per millimetre
    protected static final float MM_PER_UNIT                    = 2.83F;
    /**
     * Every content table and header starts at this x position. maxWidth subtracts it twice from
     * the page width, so changing it moves all blocks and narrows them together.
     */
    protected static final float INVOICE_MARGIN_LEFT_RIGHT      = 70.75F;
    /**
     * Serves as the distance below the top edge where printHeader starts drawing, as the distance
     * of the footer's bottom edge above the page bottom, and as the top margin handed to
     * maxDetailsHeight for both page kinds.
     */
    protected static final float INVOICE_MARGIN_TOP_BOTTOM      = 48.11F;
    /**
     * Bottom margin for pages after the first. Those pages carry no footer, so
     * maxDetailsHeightRest passes this smaller value together with a footer height of zero.
     */
    protected static final float INVOICE_MARGIN_BOTTOM_2ND_PAGE = 8.49F;
    /**
     * Used only by footerMaxWidth. It holds the same value as the content margin, so footer width
     * and content width are equal.
     */
    protected static final float FOOTER_MARGIN_LEFT_RIGHT       = 70.75F;
    /**
     * Height of the spacer row placed directly under the logo in both header variants.
     */
    protected static final float LOGO_HEADER_DISTANCE           = 36.79F;
    protected static final float HEADER_TEXT_SPACE              = 2.83F;
    protected static final float HEADER_TO_CONTENT_SPACE        = 8.49F;
    protected static final Color TEXT_COLOR                     = Color.BLACK;
    /**
     * Font size of the sender address block printed above the recipient block in headersP1.
     */
    protected static final int   SENDER_FONT_SIZE               = 7;
    /**
     * Label for the invoice number in the header, looked up by invoice type. A type missing here,
     * such as CUMULATIVE_INVOICE, shows the placeholder "<name fehlt>" in the headers, while the
     * reference-number label falls back to an empty string instead. ImmutableMap.builder throws at
     * build time on a duplicated key, so each type may appear only once.
     */
    private static final   Map<EInvoiceType, String> INVOICE_TYPE_NUMBER_NAMING =
            ImmutableMap.<EInvoiceType, String>builder()
                    .put(EInvoiceType.PARTIAL_INVOICE, "Rechnungsnummer")
                    .put(EInvoiceType.PARTIAL_FINAL_INVOICE, "Rechnungsnummer")
                    .put(EInvoiceType.FINAL_INVOICE, "Rechnungsnummer")
                    .put(EInvoiceType.INVOICE, "Rechnungsnummer")
                    .put(EInvoiceType.INTERNAL_INVOICE, "Interne Nummer")
                    .put(EInvoiceType.INTERNAL_VOUCHER, "Interne Nummer")
                    .put(EInvoiceType.CREDIT_VOUCHER, "Gutschriftnummer")
                    .put(EInvoiceType.CUSTOMER_VOUCHER, "Gutschriftnummer")
                    .build();

    /**
     * Consulted only in summarizationNonCumulative, and only when the type is CREDIT_VOUCHER, the
     * single key it holds. It labels the extra gross row printed for credit vouchers.
     */
    final Map<EInvoiceType, String> INVOICE_TYPE_GROSS_NAME = ImmutableMap.of(
            EInvoiceType.CREDIT_VOUCHER, "Gutschriftsbetrag");

    /**
     * Label of the final amount row in summarizationNonCumulative. For example, partial and final
     * invoices print "Zu zahlender Betrag" and credit vouchers print "Auszahlungsbetrag". Any type
     * not listed here prints "n/a".
     */
    final Map<EInvoiceType, String> INVOICE_TYPE_PAYOUT_NAME = ImmutableMap.of(
            EInvoiceType.CREDIT_VOUCHER, "Auszahlungsbetrag",
            EInvoiceType.CUSTOMER_VOUCHER, "Gutschriftsbetrag",
            EInvoiceType.INVOICE, "Rechnungsbetrag",
            EInvoiceType.INTERNAL_VOUCHER, "Rechnungsbetrag",
            EInvoiceType.INTERNAL_INVOICE, "Rechnungsbetrag",
            EInvoiceType.PARTIAL_INVOICE, "Zu zahlender Betrag",
            EInvoiceType.PARTIAL_FINAL_INVOICE, "Zu zahlender Betrag",
            EInvoiceType.CUMULATIVE_INVOICE, "Zu zahlender Betrag",
            EInvoiceType.FINAL_INVOICE, "Zu zahlender Betrag");

    /**
     * Maps each invoice type to a function that builds the headline name from an
     * InvoiceNamePrintParam. The fixed names ignore the parameter. The partial and partial-final
     * entries delegate to invoiceName, which adds a sequence number and a cumulative adjective.
     * The map is used for the first-page headline and for the closing statement, and types without
     * an entry get "<name fehlt>".
     */
    private static final Map<EInvoiceType, Function<InvoiceNamePrintParam, String>> INVOICE_TYPE_NAME_NAMING = ImmutableMap.<EInvoiceType, Function<InvoiceNamePrintParam, String>>builder()
            .put(EInvoiceType.PARTIAL_INVOICE, InvoicePrintService::partialInvoiceName)
            .put(EInvoiceType.PARTIAL_FINAL_INVOICE, InvoicePrintService::partialFinalInvoiceName)
            .put(EInvoiceType.FINAL_INVOICE, printParam -> "Schlussrechnung")
            .put(EInvoiceType.INVOICE, printParam -> "Rechnung")
            .put(EInvoiceType.INTERNAL_INVOICE, printParam -> "Interne Rechnung")
            .put(EInvoiceType.INTERNAL_VOUCHER, printParam -> "Interner Beleg")
            .put(EInvoiceType.CUSTOMER_VOUCHER, printParam -> "Kundengutschrift")
            .put(EInvoiceType.CREDIT_VOUCHER, printParam -> "Gutschrift")
            .build();

    /**
     * A Java text block: the closing delimiter sits on the last text line, so the string contains
     * one line break between its two lines and none at the end. It is printed in
     * legalNoticeParagraphs only when isOptionPrint13bParagraph is true.
     */
    private static final String P_13B = """
            Kein Ausweis der Umsatzsteuer gemäß § 13 b UStG
            Steuerschuldnerschaft des Leistungsempfängers""";

    /**
     * Printed as a single cell when isOptionPrintSubcontractorParagraph is true. The blank line
     * inside the text block stays in the string, so the cell shows an empty line between the two
     * paragraphs.
     */
    private static final String P_SC = """
            Gemäß § 14 Abs. 2  Satz 3 UStG hat der Gutschriftsempfänger (Auftragnehmer) die Möglichkeit, der Gutschrift zu widersprechen. Diese Widerrufsmöglichkeit wird in gegenseitigem Einverständnis auf sechs Wochen nach Zugang der Gutschrift begrenzt. Danach gilt die Gutschrift im umsatzsteuerlichen Sinne als unwiderruflich. Für den Fall des Widerrufs hat der Auftragnehmer seinerseits unverzüglich eine Rechnung über die erbrachten Leistungen bzw. sonstige Leistungen zu erstellen.

            Es bleibt dem Auftragnehmer unbenommen, in berechtigten Fällen auch nach dieser Frist eine Berichtigung der Gutschrift vom Auftraggeber zu verlangen, ohne dass die bestehende Gutschrift damit widerrufen wird. In diesen Fällen wird vom Auftraggeber eine neue Gutschrift erstellt.""";

    /**
     * Layout settings from which PrintHelper.printSetup reads the invoice-specific logo padding,
     * logo height and logo buffer, selected through the three method references passed in
     * generatePDF.
     */
    private final PrintLayoutConfig printLayoutConfig;


    /**
     * Constructor injection: the first three services are handed to the superclass, and only the
     * layout configuration is kept in this class.
     */
    @Autowired
    public InvoicePrintService(
            final UserService userService,
            final DateTimeHelperService dateTimeHelperService,
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig
    ) {
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Print invoice to pdf.
     *
     * @param printInfo          invoice data
     * @param printConfiguration invoice invoice configuration
     * @param printFontSize      font size to print
     * @return pdf as bytes
     */

    @Override
    public byte[] generatePDF(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull InvoicePrintConfiguration printConfiguration,
            final @NonNull EPrintFontSize printFontSize,
            final @NonNull ConfigurationCompany configurationCompany
    ) {
        // A new A4-sized rectangle of about 595.28 by 841.89 points. It is shared by every page,
        // by the width calculations and by the stamp position.
        final var mediaBox = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
        // Read once before rendering. When true, every page drawn in the page loop receives the
        // "Storniert" stamp.
        final var isCancelled = Objects.equals(printInfo.getPrimaryInvoiceData().getInvoiceState(), EInvoiceState.CANCELLED);

        // Trimmed to an empty string so that document() receives a non-null name even when the
        // responsible user's name is missing.
        final var primaryResponsibleUserFullName = StringUtils.trimToEmpty(printInfo.getPrimaryResponsibleUserFullName());

        // try-with-resources closes the PDDocument after saving and also when building fails. The
        // return expression reads the output stream's bytes before the close runs.
        try (final var document = document(printInfo, printConfiguration, primaryResponsibleUserFullName)) {
            // Builds fonts, logo and column setup. The three method references tell PrintHelper to
            // take the invoice variants of logo padding, logo height and logo buffer from the
            // layout config.
            final var printSetup = PrintHelper.printSetup(
                    printLayoutConfig,
                    configurationCompany,
                    printFontSize,
                    document,
                    PrintLayoutConfig::getInvoiceLogoPadding,
                    PrintLayoutConfig::getInvoiceLogoHeight,
                    PrintLayoutConfig::getInvoiceLogoBuffer);

            // Built once and reused across pages. Its height is reserved only for page one,
            // because later pages draw no footer.
            final var footer = legalCompanyFooter(mediaBox, printSetup);

            // Both header variants are built here with page 0 of 0 only to measure their heights.
            // The real page count is known only after printPlan has run, and printPlan itself
            // needs the height limits derived from these headers. The headers that are actually
            // drawn are rebuilt per page in the loop below.
            final var blankHeaderP1 = headersP1(printInfo, printConfiguration, document, printSetup, mediaBox, 0, 0);
            final var blankHeaderP2 = headersP2(printInfo, printConfiguration, document, printSetup, mediaBox, 0, 0);

            final float heightHeader0 = blankHeaderP1.getHeight();
            final float heightHeader1 = blankHeaderP2.getHeight();

            // Height left for content on page one: the full header and the footer are reserved,
            // with equal top and bottom margins.
            final var maxDetailsHeightFirstPage = maxDetailsHeight(
                    mediaBox,
                    heightHeader0, footer.getHeight(), 10,
                    INVOICE_MARGIN_TOP_BOTTOM, INVOICE_MARGIN_TOP_BOTTOM);
            // Pages after the first reserve the compact header but no footer, and they use the
            // smaller bottom margin.
            final var maxDetailsHeightRest = maxDetailsHeight(
                    mediaBox,
                    heightHeader1, 0,
                    10,
                    INVOICE_MARGIN_TOP_BOTTOM, INVOICE_MARGIN_BOTTOM_2ND_PAGE);

            // All content tables are built before any page exists, because printPlan receives the
            // finished tables together with the two height limits.
            final var details = details(printInfo, mediaBox, printSetup);
            final var groupPrices = groupPrices(printInfo, mediaBox, printSetup);
            // Chooses the cumulative or non-cumulative totals layout based on the invoice's print
            // option.
            final var summarization = summarization(printInfo, mediaBox, printSetup);
            final var paymentConditions = paymentConditions(printInfo, mediaBox, printSetup);
            final var legalNotice = legalNoticeParagraphs(printInfo, mediaBox, printSetup);
            final var closingInvoiceStatement = closingInvoiceStatement(printInfo, printConfiguration, mediaBox, printSetup);
            final var attachments = attachments(printInfo, printConfiguration, mediaBox, printSetup);
            final var secondaryInvoicesOverview = secondaryInvoicesOverview(printInfo, printConfiguration, mediaBox, printSetup);
            // A null set of additional tables becomes an empty set, so the forEach below then adds
            // nothing.
            final var additionalTables = MoreObjects.firstNonNull(printInfo.getAdditionalTables(), ImmutableSet.<Table>of());

            // Insertion order here is the top-to-bottom order on paper: positions, group sums,
            // totals, the optional related-invoice overview, optional attachments, payment terms,
            // the optional closing statement, the optional legal notice, then any extra tables.
            final var allTablesBuilder = ImmutableList.<PrintPlanInput>builder();

            // Only the details table passes 0 as its last argument. Every later block passes
            // MARGIN_BETWEEN_TABLES.
            allTablesBuilder.add(PrintPlanInput.of("details", details, false, 3, 0));
            allTablesBuilder.add(PrintPlanInput.of("group prices", groupPrices, false, 0, MARGIN_BETWEEN_TABLES));
            allTablesBuilder.add(PrintPlanInput.of("summarization", summarization, false, 0, MARGIN_BETWEEN_TABLES));
            // Optional blocks join the flow only when their builder returned a table, so an absent
            // block takes no space at all.
            secondaryInvoicesOverview.ifPresent(table -> allTablesBuilder.add(PrintPlanInput.of("secondary invoices", table, false, 3, MARGIN_BETWEEN_TABLES)));
            attachments.ifPresent(table -> allTablesBuilder.add(PrintPlanInput.of("attachments", table, false, 0, MARGIN_BETWEEN_TABLES)));
            allTablesBuilder.add(PrintPlanInput.of("payment conditions", paymentConditions, false, 0, MARGIN_BETWEEN_TABLES));
            closingInvoiceStatement.ifPresent(table -> allTablesBuilder.add(PrintPlanInput.of("closing invoice statement", table, false, 3, MARGIN_BETWEEN_TABLES)));
            legalNotice.ifPresent(table -> allTablesBuilder.add(PrintPlanInput.of("legal notice", table, false, 0, MARGIN_BETWEEN_TABLES)));
            // Every extra table from the invoice data is appended after all built-in blocks under
            // the same label.
            additionalTables.forEach(table -> allTablesBuilder.add(PrintPlanInput.of("additional tables", table, false, 0, MARGIN_BETWEEN_TABLES)));

            final var allTables = allTablesBuilder.build();

            // As the loop below uses it, the result is keyed by zero-based page index. Each entry
            // carries a table and a margin, which is subtracted before that table is drawn.
            final var printPlan = printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

            if (details.getRows().isEmpty()) { // no data to print
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {
                // A TreeSet sorts the page indices ascending, so pages are created in order
                // regardless of the map's own iteration order.
                final var pages = Sets.newTreeSet(printPlan.keySet());
                // The total shown in "Seite x/y" is the number of planned pages.
                final var pageCount = pages.size();
                for (final var pageNumber : pages) {
                    final Iterable<Table> headers;
                    // Index 0 gets the full address header and every other index gets the compact
                    // one. Both receive the 1-based page number, so index 2 of four pages prints
                    // "Seite 3/4".
                    if (pageNumber.equals(0)) {
                        final var headersP1 = headersP1(printInfo, printConfiguration, document, printSetup, mediaBox, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP1);
                    } else {
                        final var headersP2 = headersP2(printInfo, printConfiguration, document, printSetup, mediaBox, 1 + pageNumber, pageCount);
                        headers = ImmutableList.of(headersP2);
                    }
                    // Creates the PDPage for this index. Pages are created in the ascending index
                    // order of the loop.
                    final var pdPage = page(document, mediaBox);

                    // Fill opacity of 20 % for the cancellation stamp. It is applied to the
                    // content stream only after all tables are drawn, so the tables themselves
                    // stay fully opaque.
                    final var alpha = new PDExtendedGraphicsState();
                    alpha.setNonStrokingAlphaConstant(0.20f);

                    final var printPlanOutputs = printPlan.get(pageNumber);
                    // One content stream per page, closed by try-with-resources before the next
                    // page is created. Every drawing call for this page must happen inside this
                    // block.
                    try (final var contentStream = new PDPageContentStream(document, pdPage)) {
                        // Content starts directly under the header. yOffset is in PDF points
                        // measured from the bottom edge, and it decreases as each table is placed.
                        float yOffset = printHeader(contentStream, pdPage, headers);
                        for (final var printPlanOutput : printPlanOutputs) {
                            final Table table = printPlanOutput.getTable();
                            final var marginAfterTable = printPlanOutput.getMarginAfterTable();
                            // The planned margin is subtracted before drawing, so it becomes empty
                            // space above the table.
                            yOffset -= marginAfterTable;
                            // easytable draws downward from startY, so each table starts at the
                            // current y position and at the common left margin.
                            final TableDrawer tableDrawer = TableDrawer.builder().page(pdPage).contentStream(contentStream).startX(INVOICE_MARGIN_LEFT_RIGHT).startY(yOffset).table(table).build();
                            tableDrawer.draw();
                            // Moves the cursor below the table just drawn; for example, y 600
                            // minus a 120-point table leaves 480 for the next one.
                            yOffset -= table.getHeight();
                        }
                        // Only the first page gets the footer, which matches the zero footer
                        // height reserved for all other pages. printFooter places it at the bottom
                        // margin, independent of where the content ended.
                        if (pageNumber.equals(0)) {
                            yOffset -= printFooter(contentStream, pdPage, footer);
                        }
                        // The stamp is drawn last, after the tables and the footer, so it lies on
                        // top of them. The rotation changes the stream's matrix, which affects
                        // only the stamp, because nothing else is drawn on this stream afterwards.
                        if (isCancelled) {
                            // Rotates 30 degrees counter-clockwise around a new origin one third
                            // across and halfway up the page, about (198, 421) on A4. The text
                            // starts at that origin.
                            contentStream.transform(Matrix.getRotateInstance(Math.toRadians(30.00), mediaBox.getWidth() / 3, mediaBox.getHeight() / 2));
                            contentStream.beginText();
                            contentStream.newLineAtOffset(0, 0);
                            contentStream.setStrokingColor(TEXT_COLOR);
                            contentStream.setNonStrokingColor(TEXT_COLOR);
                            // Bold font at 75 points, used only for the stamp text.
                            contentStream.setFont(printSetup.getPrintFonts().getBold(), 75.00f);
                            contentStream.setGraphicsStateParameters(alpha);
                            contentStream.showText("Storniert");
                            contentStream.endText();
                        }
                    }
                }
            }
            // Saved only after all pages are complete. The bytes of this in-memory stream are the
            // method's result.
            final var outputStream = new ByteArrayOutputStream();
            document.save(outputStream);

            return outputStream.toByteArray();
        } catch (IOException e) {
            // Any IOException from image loading, drawing or saving is logged and rethrown as
            // UncheckedIOException, so callers never receive partial output.
            log.error("Invoice PDF could not be generated", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills the PDF information dictionary. Keywords get a fixed text, and title and subject each
     * get a new random UUID on every call, so two renders of the same invoice carry different
     * metadata.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(
            final @NonNull PDDocumentInformation documentInformation,
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull InvoicePrintConfiguration printConfiguration) {
        documentInformation.setKeywords("TODO");
        documentInformation.setTitle("INVOICE: %s".formatted(UUID.randomUUID()));
        documentInformation.setSubject("EMPLOYEE: %s".formatted(UUID.randomUUID()));
        return documentInformation;
    }

    /**
     * Usable content width between the left and right margins. On A4 this is 595.28 − 2 × 70.75 =
     * 453.78 points, the width passed to every content table.
     */
    protected static float maxWidth(final @NonNull PDRectangle mediaBox) {
        return mediaBox.getWidth() - 2 * INVOICE_MARGIN_LEFT_RIGHT;
    }

    /**
     * Same formula using the footer margin. With the two margins equal, it also returns 453.78
     * points on A4.
     */
    protected static float footerMaxWidth(final @NonNull PDRectangle mediaBox) {
        return mediaBox.getWidth() - 2 * FOOTER_MARGIN_LEFT_RIGHT;
    }

    /**
     * Builds the first-page header as one four-column table, top to bottom: logo, sender and date
     * with page, headline, recipient block beside the number fields, creator and customer number,
     * period and order date, site and order number, cost center and contact, measurements and
     * order description, then up to four optional info rows. Thin rows with font size 1 and a
     * fixed height act as vertical spacers. page and pageCount change only the "Seite" text.
     */
    @Nonnull
    private Table headersP1(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PrintConfiguration printConfiguration,
            final @NonNull PDDocument document,
            final @NonNull PrintSetup printSetup,
            final @NonNull PDRectangle mediaBox,
            final int page,
            final int pageCount
    ) throws IOException {

        final var printFonts = printSetup.getPrintFonts();
        final var senderPrintInfo = printInfo.getSenderPrintInfo();
        final var recipientPrintInfo = printInfo.getRecipientPrintInfo();
        final var recipientRefPrintInfo = printInfo.getRecipientRefPrintInfo();

        final var logoBuffer = printSetup.getLogoBuffer();
        // Turns the logo bytes from the setup into an image object of this document. An
        // IOException from unreadable bytes propagates up to generatePDF.
        final var pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");

        PDFont fontRegular = printFonts.getRegular();
        PDFont fontBold = printFonts.getBold();

        // Header table's column widths
        final var header1Width = printSetup.getHeaderColumn1Width();
        final var header2Width = printSetup.getHeaderColumn2Width();
        final var header3Width = printSetup.getHeaderColumn3Width();
        final var header4Width = printSetup.getHeaderColumn4Width();

        // Column widths come from the print setup built for the given company configuration, so
        // the header grid follows that setup rather than fixed values.
        final ImmutableList<Float> columnWidths = ImmutableList.of(
                header1Width, header2Width, header3Width, header4Width
        );
        final int numberOfColumns = columnWidths.size();
        Table.TableBuilder header1Builder = table(maxWidth(mediaBox), columnWidths);

        // The logo spans the first two columns, left-aligned with the setup's left padding and
        // limited to the setup's logo height. Two empty columns complete the four-column row.
        header1Builder.addRow(Row.builder()
                .add(ImageCell.builder()
                        .horizontalAlignment(HorizontalAlignment.LEFT)
                        .padding(0f)
                        .paddingLeft(printSetup.getLogoPaddingLeft())
                        .verticalAlignment(VerticalAlignment.MIDDLE)
                        .image(pdImageXObject)
                        .maxHeight(printSetup.getLogoHeight())
                        .borderWidth(0)
                        .colSpan(2)
                        .build())
                .add(emptyCell(printSetup, 2))
                .build());

        // Empty Row after logo
        header1Builder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, columnWidths.size())).build());

        // Rechnungsempfänger und Absender
        final var senderRow1Left = StringUtils.trimToEmpty(Joiner.on(" ")
                .skipNulls()
                .join(StringUtils.trimToEmpty(senderPrintInfo.getCustomerName1()),
                        StringUtils.trimToEmpty(senderPrintInfo.getCustomerName2())));

        // Street and number are joined with one space, and the outer trim removes the space left
        // behind when one part is empty; for example, street "Weg" with an empty number gives
        // "Weg".
        final var senderRow2Left = StringUtils.trimToEmpty(Joiner.on(" ")
                .skipNulls()
                .join(StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreet()),
                        StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreetNo())));

        // Postal code and city are joined the same way.
        final var senderRow2Right = StringUtils.trimToEmpty(Joiner.on(" ")
                .skipNulls()
                .join(StringUtils.trimToEmpty(senderPrintInfo.getCustomerZipCode()),
                        StringUtils.trimToEmpty(senderPrintInfo.getCustomerCity())));

        // Forms the address part of the sender line as "street no | zip city". When both sides are
        // empty it still prints " | ".
        final var senderRow2 = "%s | %s".formatted(senderRow2Left, senderRow2Right);

        // in case of the ins layout
        // sender/receiver-recipient/recipient.ref

        final var recipientSet = null != recipientPrintInfo.getAddressId();
        // An address counts as present only when its address id is set. No other field is checked.
        final var recipientRefSet = null != recipientRefPrintInfo.getAddressId();

        // The four left and four right lines fill rows 1 to 4 of the recipient block, next to the
        // number labels. Every branch below assigns all eight.
        String recipientLeftRow1, recipientLeftRow2, recipientLeftRow3, recipientLeftRow4;
        String recipientRightRow1, recipientRightRow2, recipientRightRow3, recipientRightRow4;

        // Set only when both a recipient and a reference recipient exist. It switches on the
        // two-address layout and the "Rechnungsempfänger" label.
        final boolean printRef;
        // Both present: the reference recipient goes into the left column and the recipient into
        // the right column.
        if (recipientRefSet && recipientSet) {
            printRef = true;
            recipientLeftRow1 = StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerName1());
            recipientLeftRow2 = StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerName2());
            recipientLeftRow3 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerStreet()),
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerStreetNo())));
            recipientLeftRow4 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerZipCode()),
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerCity())));
            recipientRightRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
            recipientRightRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
            recipientRightRow3 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())));
            recipientRightRow4 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())));
        } else if (recipientSet) {
            // Only the recipient is present: it moves into the left column and the right column
            // stays blank.
            printRef = false;
            recipientLeftRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
            recipientLeftRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
            recipientLeftRow3 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())));
            recipientLeftRow4 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
                    StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())));
            recipientRightRow1 = "";
            recipientRightRow2 = "";
            recipientRightRow3 = "";
            recipientRightRow4 = "";
        } else {
            // Neither address id is set: the reference fields still fill the left column, and the
            // right column stays blank.
            printRef = false;
            // todo No Recipient, print out a warning!
            recipientLeftRow1 = StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerName1());
            recipientLeftRow2 = StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerName2());
            recipientLeftRow3 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerStreet()),
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerStreetNo())));
            recipientLeftRow4 = StringUtils.trimToEmpty(Joiner.on(" ").skipNulls().join(
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerZipCode()),
                    StringUtils.trimToEmpty(recipientRefPrintInfo.getCustomerCity())));
            recipientRightRow1 = "";
            recipientRightRow2 = "";
            recipientRightRow3 = "";
            recipientRightRow4 = "";
        }

        // row 0 spaltenheader
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(SENDER_FONT_SIZE, fontRegular, TEXT_COLOR, 2, 2, (senderRow1Left + "\n" + senderRow2)))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Datum"))
                .add(emptyCell(printSetup))
                .build());

        // A missing invoice date leaves the date part empty, giving for example " | Seite 1/2".
        final var invoiceDate = printInfo.getInvoiceDate();
        final var germanFullDate = null != invoiceDate ? DateTimeHelperService.germanFullDate(invoiceDate) : "";
        // For measuring, generatePDF passes 0 and 0, which yields "Seite 0/0". Only the height of
        // that version is used.
        final var dateAndPage = String.format("%s | Seite %s/%s", germanFullDate, page, pageCount);
        // This row adds only one two-column cell. The left half of the grid is covered by the
        // sender cell in the row above, which passes 2, 2 as its span values.
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(fontRegular, printSetup.getDetailsFontSize(), dateAndPage, 2, 1, TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of()))
                .build());

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        // Headline (Rechnung, Gutschrift, Rechnungsnummer, Gutschriftnummer, interner Beleg ..)
        final var invoiceType = printInfo.getInvoiceType();
        // TRUE as the singular flag gives, for a cumulative partial invoice with partial number 3,
        // the headline "3. kumulierte Teilrechnung".
        final var invoiceNamePrintParam = InvoiceNamePrintParam.of(printInfo.getPrimaryInvoiceData(), printInfo.isOptionCumulativePrint(), Boolean.TRUE);
        // A type without a naming function falls back to a lambda returning "<name fehlt>", so the
        // headline is never null.
        final var invoiceTypeDE = INVOICE_TYPE_NAME_NAMING.getOrDefault(invoiceType, (printParam) -> "<name fehlt>").apply(invoiceNamePrintParam);
        // Two empty columns come first, so the headline starts in the third column, above the
        // number labels.
        header1Builder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(fontBold, printSetup.getHeaderFontSize(), invoiceTypeDE, 2, 1, TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of()))
                .build());

        // Text about Invoice Type
        if (Iterables.contains(EInvoiceType.INVOICE_TYPE__COMMENT_PRINT, invoiceType) || printRef) {
            // The type comment is read only when the type is in INVOICE_TYPE__COMMENT_PRINT or the
            // two-address layout is active.
            final var invoiceTypeComment = StringUtils.trimToEmpty(printInfo.getPrimaryInvoiceData().getInvoiceTypeComment());
            // The row appears when there is a comment or when the two-address layout needs its
            // label. In that layout it prints even with no comment, showing the label beside an
            // empty comment cell.
            if (StringUtils.isNotBlank(invoiceTypeComment) || printRef) {
                // The label sits in column two, directly above the right address column that holds
                // the recipient.
                final var invoiceRecipientLabel = printRef ? "Rechnungsempfänger" : "";
                header1Builder.addRow(Row.builder()
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                        .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, invoiceRecipientLabel))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, invoiceTypeComment))
                        .build());
            }
        }

        // row 1
        final var invoiceNumberName = INVOICE_TYPE_NUMBER_NAMING.getOrDefault(invoiceType, "<name fehlt>");
        // Row 1 pairs the first address lines with the number label for this invoice type and the
        // invoice number itself.
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientLeftRow1))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientRightRow1))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, invoiceNumberName))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, printInfo.getInvoiceNumber()))
                .build());

        // row 2
        final var referenceInvoiceNumber = printInfo.getReferenceInvoiceNumber();
        // The reference label appears only when the reference number is non-blank. It is looked up
        // from the reference type, and an unknown type yields an empty label rather than the
        // placeholder.
        final var referenceTypeName = StringUtils.isNotBlank(referenceInvoiceNumber) ? INVOICE_TYPE_NUMBER_NAMING.getOrDefault(printInfo.getReferenceInvoiceType(), "") : "";
        // Row 2 pairs the second address lines with the reference label and number. Both stay
        // blank for invoices without a reference.
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientLeftRow2))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientRightRow2))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, referenceTypeName))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, referenceInvoiceNumber))
                .build());

        // row 3
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientLeftRow3))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientRightRow3))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Interne Nummer"))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, printInfo.getInternalNumber()))
                .build());

        // row 4
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientLeftRow4))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientRightRow4))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, ""))
                .build());

        //  'erstellt von' 'ihre kundennummer'
        header1Builder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Erstellt von"))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, printInfo.getPrimaryResponsibleUserFullName()))
                .build());
        // Customer number row: bold label in column three and regular value in column four, like
        // the number rows above.
        header1Builder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Ihre Kundennummer"))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, printInfo.getCustomerNumber()))
                .build());

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(5.66f).add(emptyCell(1, 4)).build());

        // Leistungszeitraum + Bestelldatum
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Leistungszeitraum"))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Bestelldatum"))
                .add(emptyCell(printSetup))
                .build());

        // Both period dates are optional and are formatted with germanDate only when present.
        final var projectExecutionStartDate = printInfo.getProjectExecutionStartDate();
        final var projectExecutionEndDate = printInfo.getProjectExecutionEndDate();

        final var projectExecutionStartDateString = null != projectExecutionStartDate ? DateTimeHelperService.germanDate(projectExecutionStartDate) : "";
        final var projectExecutionEndDateString = null != projectExecutionEndDate ? DateTimeHelperService.germanDate(projectExecutionEndDate) : "";

        // Joiner.skipNulls does not drop empty strings. A missing end date therefore gives "start
        // - ", and two missing dates give " - ".
        final var projectExecutionPeriod = Joiner.on(" - ").skipNulls().join(projectExecutionStartDateString, projectExecutionEndDateString);

        final var orderDate = dateAsString(printInfo.getOrderDate());

        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, projectExecutionPeriod))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, orderDate))
                .add(emptyCell(printSetup))
                .build());

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        // Bauvorhaben
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Bauvorhaben"))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Bestellnummer"))
                .build());
        // Construction site and order number each span two columns, below their bold labels.
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, printInfo.getConstructionSite()))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, printInfo.getOrderNumber()))
                .build());

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        // Kostenstelle, Ansprechpartner
        final var contactPerson = StringUtils.trimToEmpty(printInfo.getContactPerson());
        // The contact label is shown only when the contact is non-blank, so an absent contact
        // leaves both the label cell and the value cell empty.
        final var showContactPerson = StringUtils.isNotBlank(contactPerson);
        final var contactPersonLabel = showContactPerson ? "Ansprechpartner" : "";
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Kostenstelle"))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, contactPersonLabel))
                .add(emptyCell(printSetup))
                .build());
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, printInfo.getCostCenter()))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, contactPerson))
                .add(emptyCell(printSetup))
                .build());

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        // A copy of the measurement numbers. More than one entry switches the label to the plural
        // "Aufmaße".
        final var measurementNumbers = ImmutableList.copyOf(printInfo.getMeasurementNumbers());
        final var measurementText = Iterables.size(measurementNumbers) > 1 ? "Aufmaße" : "Aufmaß";

        // Aufmass und Auftragsbezeichnung
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, measurementText))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Auftragsbezeichnung"))
                .build());

        // The numbers are listed comma-separated; for example, entries 12 and 15 give "12, 15".
        final var measurementNumberString = Joiner.on(", ").skipNulls().join(measurementNumbers);
        header1Builder.addRow(Row.builder()
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, measurementNumberString))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 2, printInfo.getOrderDescription()))
                .build());

        // (optional) Zusatzinformationen Zeile 1 (4 Spalten)
        final var additionalInfoHeader1 = printInfo.getAdditionalInfoHeader1();
        // Each of the four optional lines is added only when non-blank and spans all four columns.
        // Headers use bold and details regular font, so the total header height varies from
        // invoice to invoice.
        if (StringUtils.isNotBlank(additionalInfoHeader1)) {
            header1Builder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 4, additionalInfoHeader1))
                    .build());
        }

        // (optional) Zusatzinformation Zeile 2 (4 Spalten)
        final var additionalInfoDetail1 = printInfo.getAdditionalInfoDetail1();
        if (StringUtils.isNotBlank(additionalInfoDetail1)) {
            header1Builder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 4, additionalInfoDetail1))
                    .build());
        }

        // (optional) Zusatzinformationen Zeile 3 (4 Spalten)
        final var additionalInfoHeader2 = printInfo.getAdditionalInfoHeader2();
        if (StringUtils.isNotBlank(additionalInfoHeader2)) {
            header1Builder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 4, additionalInfoHeader2))
                    .build());
        }

        // (optional) Zusatzinformation Zeile 4 (4 Spalten)
        final var additionalInfoDetail2 = printInfo.getAdditionalInfoDetail2();
        if (StringUtils.isNotBlank(additionalInfoDetail2)) {
            header1Builder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 4, additionalInfoDetail2))
                    .build());
        }

        // Smaller row distance
        header1Builder.addRow(Row.builder().fontSize(1).height(8.49f).add(emptyCell(1, 4)).build());
        // The final 8.49-point spacer separates the header from the first content table drawn
        // below it.
        return header1Builder.build();
    }

    @Nonnull
    private String paymentConditions(
            final @NonNull Integer financeTimeForPayment
    ) {
        return "%s Tage ohne Abzug".formatted(financeTimeForPayment);
    }

    /**
     * Returns the cash-discount line, or an empty string when the days or the rate is null or the
     * rate is zero. The caller skips empty lines, so an unset discount prints no row.
     */
    @Nonnull
    private String cashDiscount(
            final @Nullable Integer financeCashDiscountTime,
            final @Nullable BigDecimal financeCashDiscount
    ) {
        // compareTo is used so that zero at any scale, such as 0.00, also counts as no discount.
        if (null != financeCashDiscountTime && null != financeCashDiscount && financeCashDiscount.compareTo(BigDecimal.ZERO) != 0) {
            final var discountAsString = PrintHelper.asString(financeCashDiscount, "0,00", true);
            // "%%" yields a literal percent sign; for example, 14 days with rate 2 gives "14 Tage
            // ", then the formatted rate, then " %".
            return "%s Tage %s %%".formatted(financeCashDiscountTime, discountAsString);
        } else {
            return "";
        }
    }


    /**
     * Compact header for pages after the first: logo, spacer, date with page number and the
     * invoice number. Date and number sit to the right of two empty columns. It carries no address
     * or order data.
     */
    @Nonnull
    private Table headersP2(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PrintConfiguration printConfiguration,
            final @NonNull PDDocument document,
            final @NonNull PrintSetup printSetup,
            final @NonNull PDRectangle mediaBox,
            final int page,
            final int pageCount
    ) throws IOException {

        final var printFonts = printSetup.getPrintFonts();
        final var logoBuffer = printSetup.getLogoBuffer();
        // Same logo decoding as on page one; an IOException propagates to generatePDF.
        final var pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");

        final PDFont fontRegular = printFonts.getRegular();
        final PDFont fontBold = printFonts.getBold();

        final float header1Width = printSetup.getHeaderColumn1Width();
        final float header2Width = printSetup.getHeaderColumn2Width();
        final float header3Width = printSetup.getHeaderColumn3Width();
        final float header4Width = printSetup.getHeaderColumn4Width();

        final ImmutableList<Float> columnWidths = ImmutableList.of(
                header1Width, header2Width, header3Width, header4Width
        );
        final int numberOfColumns = columnWidths.size();

        // Uses the same four setup widths as headersP1, so both header variants share one grid and
        // one left edge.
        Table.TableBuilder headerBuilder = table(maxWidth(mediaBox), columnWidths);

        // row 0
        headerBuilder.addRow(Row.builder()
                .add(ImageCell.builder()
                        .horizontalAlignment(HorizontalAlignment.LEFT)
                        .padding(0f)
                        .paddingLeft(printSetup.getLogoPaddingLeft())
                        .verticalAlignment(VerticalAlignment.MIDDLE)
                        .image(pdImageXObject)
                        .maxHeight(printSetup.getLogoHeight())
                        .borderWidth(0)
                        .build())
                .add(emptyCell(printSetup, 3))
                .build());

        // row 1
        headerBuilder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, numberOfColumns)).build());

        // row 2
        headerBuilder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Datum"))
                .add(emptyCell(printSetup, 1))
                .build());

        // row 3
        final var invoiceDate = printInfo.getInvoiceDate();
        final var germanFullDate = null != invoiceDate ? DateTimeHelperService.germanFullDate(invoiceDate) : "";
        final var dateAndPage = String.format("%s | Seite %s/%s", germanFullDate, page, pageCount);
        // Same "date | Seite x/y" text as on page one, placed in columns three and four behind two
        // empty cells.
        headerBuilder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(fontRegular, printSetup.getDetailsFontSize(), dateAndPage, 2, 1, TEXT_COLOR, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of()))
                .build());

        // row 4
        headerBuilder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        // row 5
        final var invoiceType = printInfo.getInvoiceType();
        // Label by invoice type with the same "<name fehlt>" fallback. Here it is printed in
        // regular font, while page one uses bold.
        final var invoiceNumberName = INVOICE_TYPE_NUMBER_NAMING.getOrDefault(invoiceType, "<name fehlt>");
        // Adds a two-column empty cell, the label and the number, which fills all four columns.
        headerBuilder.addRow(Row.builder()
                .add(emptyCell(printSetup, 2))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, invoiceNumberName))
                .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, printInfo.getInvoiceNumber()))
                .build());

        // row 6
        headerBuilder.addRow(Row.builder().fontSize(1).height(2.83f).add(emptyCell(1, 4)).build());

        return headerBuilder.build();
    }


    /**
     * Draws the given header tables stacked downward from the top margin and returns the y
     * coordinate just under the last one, where content drawing continues. On A4 the first header
     * starts at 841.89 − 48.11 = 793.78.
     */
    protected static float printHeader(
            final @Nonnull PDPageContentStream contentStream,
            final @Nonnull PDPage page,
            final @Nonnull Iterable<Table> headers) {
        final var mediaBox = page.getMediaBox();
        float yOffset = mediaBox.getHeight() - INVOICE_MARGIN_TOP_BOTTOM;
        for (final var header : headers) {
            TableDrawer tableDrawer = TableDrawer.builder()
                    .page(page)
                    .contentStream(contentStream)
                    .startX(INVOICE_MARGIN_LEFT_RIGHT)
                    .startY(yOffset)
                    .table(header)
                    .build();
            tableDrawer.draw();
            // The next header, if any, begins where this one ended.
            yOffset -= header.getHeight();
        }
        return yOffset;
    }

    /**
     * Draws the footer so that its bottom edge sits on the bottom margin. It starts at the margin
     * plus the footer height and returns the margin; for example, a 40-point footer starts at
     * 88.11 and returns 48.11.
     */
    private float printFooter(
            final @NonNull PDPageContentStream contentStream,
            final @NonNull PDPage page,
            final @NonNull Table footer) {
        final float footerHeight = footer.getHeight();
        float yOffset = INVOICE_MARGIN_TOP_BOTTOM + footerHeight;
        final TableDrawer tableDrawer = TableDrawer.builder()
                .page(page)
                .contentStream(contentStream)
                .startX(INVOICE_MARGIN_LEFT_RIGHT)
                .startY(yOffset)
                .table(footer)
                .build();
        tableDrawer.draw();
        yOffset -= footer.getHeight();
        return yOffset;
    }

    /**
     * Builds the positions table. A framed headline comes first. Each print group then adds its
     * rows sorted by position number and a closing line. A group printed as a group also gets a
     * title-and-sum row plus a blank separator. A final empty row closes the table.
     */
    @Nonnull
    private Table details(final @NonNull InvoicePrintInfo printInfo,
                          final @NonNull PDRectangle mediaBox,
                          final @NonNull PrintSetup printSetup) {

        final var printFonts = printSetup.getPrintFonts();
        final var fontRegular = printFonts.getRegular();
        final var fontBold = printFonts.getBold();

        // A null group list becomes empty, which leaves only the headline and the closing empty
        // row.
        final var printGroups = MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.<InvoicePositionPrintGroup>of());

        // Six relative widths, for position, text, amount, unit, unit price and total, passed to
        // table() together with the content width.
        final Iterable<Float> columnWidths = ImmutableList.of(
                0.1875f, // position
                0.34375f, // short text
                0.125f, // amount
                0.09375f, // unit
                0.125f, // price per unit
                0.15625f // total price
        );

        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        tableBuilder.addRow(hLineB(columnAmount));

        final Row headline1 = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Positionsnummer"))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Bezeichnung"))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Menge", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Einheit", HorizontalAlignment.LEFT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EP in EUR", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "GP in EUR", HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(headline1);

        tableBuilder.addRow(hLineT(columnAmount));

        for (final var printGroup : printGroups) {

            final Iterable<InvoicePositionPrintRow> positionPrintRowsUnsorted = printGroup.getRows();
            // Rows are sorted within their own group only, so groups keep their input order. Rows
            // without a position number come last.
            final ImmutableList<InvoicePositionPrintRow> positionPrintRowsSorted = Streams.stream(positionPrintRowsUnsorted)
                    .sorted(Comparator.comparing(InvoicePositionPrintRow::getPositionNumber, Comparator.nullsLast(Comparator.naturalOrder()))).collect(ImmutableList.toImmutableList());

            for (final var item : positionPrintRowsSorted) {
                final var product = item.getProduct();
                final var unit = item.getUnit();
                // The amount column is filled from getProduct. Unit price and total are formatted
                // the same way, with an empty fallback argument.
                final var amount = PrintHelper.asString(product, "", true);
                final var pricePerUnit = PrintHelper.asString(item.getPricePerUnit(), "", true);
                final var priceSum = PrintHelper.asString(item.getPriceAggregated(), "", true);

                final var positionNumber = item.getPositionNumber();
                final var shortText = item.getShortText();
                final var bg = DEFAULT_BG_COLOR_DETAILS;

                // Each detail cell passes DEFAULT_BG_COLOR_DETAILS as its own background, inside a
                // row whose background is DETAIL_BG_COLOR_HEADER.
                final var detail = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, positionNumber, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, shortText, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, amount, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, unit, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, pricePerUnit, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, bg, priceSum, HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(detail);
            }


            // A line follows the rows of every group, whether or not the group is printed with a
            // sum.
            tableBuilder.addRow(hLineB(Iterables.size(columnWidths)));

            // Only groups flagged printAsGroup get a subtotal. The title comes from
            // PrintHelper.addendumName and spans the first five columns, right-aligned next to the
            // sum in the sixth column.
            if (printGroup.isPrintAsGroup()) {
                final var title = PrintHelper.addendumName(printGroup, printInfo);
                final var priceSum = PrintHelper.asString(printGroup.getPriceAggregated(), "", true);

                final Row aggregationRow1 = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, columnAmount - 1, title, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, 1, priceSum, HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(aggregationRow1);
                tableBuilder.addRow(hLineB(Iterables.size(columnWidths)));

                // separator row
                final Row blankRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, fontRegular, TEXT_COLOR, columnAmount, "", HorizontalAlignment.LEFT))
                        .build();
                // A blank row spanning all six columns separates consecutive groups.
                tableBuilder.addRow(blankRow);
            }
        }

        // Closing empty row spanning all columns. It is added even when there are no groups.
        final var lastRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(emptyCell(printSetup, columnAmount))
                .build();
        tableBuilder.addRow(lastRow);
        return tableBuilder.build();
    }

    /**
     * Builds a list of per-group net sums, shown only when the groups cover more than one distinct
     * addendum number. Otherwise the returned table has no rows, yet it is still passed into page
     * planning.
     */
    @Nonnull
    private Table groupPrices(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup) {

        final var printGroups = MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.<InvoicePositionPrintGroup>of());
        // Counts distinct addendum numbers across all groups, including groups without rows.
        final var distinctAddendumNumbers = Streams.stream(printGroups).map(InvoicePositionPrintGroup::getAddendumNumber).distinct().collect(ImmutableSet.toImmutableSet());

        final Iterable<Float> columnWidths = ImmutableList.of(
                0.59375f, // 19 von 32 -> 0.59375
                0.09375f, // 3 von 32
                0.09375f, // 3 von 32
                0.09375f, // 3 von 32
                0.15625f // 5 von 32
        );

        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // Example: groups with addendum numbers 0, 0 and 1 give two distinct values, so each
        // non-empty group gets a row. Groups that all belong to addendum 0 print nothing.
        if (Iterables.size(distinctAddendumNumbers) > 1) {
            for (final var printGroup : printGroups) {
                final var rows = printGroup.getRows();

                // Groups without rows are skipped here, even though they still count toward the
                // distinct numbers.
                if (!Iterables.isEmpty(rows)) {
                    final BigDecimal sumNet = printGroup.getPriceAggregated();
                    final var title = PrintHelper.addendumName(printGroup, printInfo);

                    // The title spans columns one to three, the fourth column stays blank and the
                    // fifth holds the sum. The fifth column has the same width as the sum column
                    // of the totals tables.
                    final var sumNetRow = Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, title, HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumNet, "", true), HorizontalAlignment.RIGHT))
                            .build();
                    tableBuilder.addRow(sumNetRow);
                }
            }

            // Closing line for the sum list, added only when the list was printed.
            final var partialSumRow = hLineB(5);
            tableBuilder.addRow(partialSumRow);
        }

        return tableBuilder.build();
    }

    /**
     * Picks the totals layout from the cumulative print option. Both variants return a five-column
     * table.
     */
    @Nonnull
    private Table summarization(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup) {
        final var isCumulative = printInfo.isOptionCumulativePrint();
        if (isCumulative) {
            return summarizationCumulative(printInfo, mediaBox, printSetup);
        } else {
            return summarizationNonCumulative(printInfo, mediaBox, printSetup);
        }
    }

    /**
     * Cumulative totals: net and VAT summed over this invoice and all its secondary invoices, an
     * optional warranty retention row, and finally the subtotal "Zwischensumme m. SB", which is
     * the gross sum minus the retention.
     */
    @Nonnull
    private Table summarizationCumulative(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup) {
        final Iterable<Float> columnWidths =
                ImmutableList.of(
                        0.59375f,
                        0.09375f,
                        0.09375f,
                        0.09375f,
                        0.15625f);

        final int columnAmount = Iterables.size(columnWidths);

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // A missing VAT rate prints as zero. The rate is only displayed, while the VAT amounts
        // come from the invoice data.
        final var vat = MoreObjects.firstNonNull(printInfo.getVatPercent(), BigDecimal.ZERO);

        final var totalValueNetPrimary = printInfo.getTotalValueNet();
        final var vatValuePrimary = printInfo.getVatValue();
        final var totalValueGrossPrimary = printInfo.getTotalValueGross();
        final var warrantySecurityRetentionPercentPrimary = printInfo.getWarrantySecurityRetentionPercent();

        // Each secondary total starts from zero, so with no secondary invoices the cumulative sums
        // equal the primary values.
        final var totalValueNetSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getTotalValueNet).reduce(BigDecimal.ZERO, BigDecimal::add);
        final var vatValueSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getVatValue).reduce(BigDecimal.ZERO, BigDecimal::add);
        final var totalValueGrossSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getTotalValueGross).reduce(BigDecimal.ZERO, BigDecimal::add);
        final var warrantySecurityRetentionValueSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getWarrantySecurityRetentionValue).reduce(BigDecimal.ZERO, BigDecimal::add);
        final var fulfillmentSecurityRetentionValueSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getFulfillmentSecurityRetentionValue).reduce(BigDecimal.ZERO, BigDecimal::add);

        final var sumNetCumulative = totalValueNetPrimary.add(totalValueNetSecondary);
        final var sumVATCumulative = vatValuePrimary.add(vatValueSecondary);
        final var sumGrossCumulative = totalValueGrossPrimary.add(totalValueGrossSecondary);
        // The retention is a percentage of the cumulative net, rounded half-up to cents and
        // negated; for example, net 4000.00 at 5 % gives −200.00.
        final var totalWarrantySecurityRetention = sumNetCumulative.multiply(warrantySecurityRetentionPercentPrimary)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).negate();
        // Adding the negative retention lowers the gross: 4760.00 + (−200.00) = 4560.00, shown as
        // "Zwischensumme m. SB".
        final var totalValueGrossWithWarrantySecurityRetention = sumGrossCumulative.add(totalWarrantySecurityRetention);

        final var sumNetRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Netto", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumNetCumulative, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumNetRow);

        final var sumVATRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Umsatzsteuer", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "%s %%".formatted(PrintHelper.asString(vat, "", true)), HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(sumVATCumulative, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumVATRow);

        // Line row whose two pairs carry 1 and 4, which add up to the table's five columns.
        tableBuilder.addRow(hLineB(ImmutableList.of(
                Pair.of(1, false),
                Pair.of(4, true))));

        boolean anySecRet = false;
        // The retention row needs both the security retention flag and a non-zero warranty or
        // fulfillment retention among the secondary invoices. It shows the primary invoice's
        // percent and the cumulative amount computed above.
        if (printInfo.getFlagSecurityRetention()) {
            if (fulfillmentSecurityRetentionValueSecondary.compareTo(BigDecimal.ZERO) != 0 || warrantySecurityRetentionValueSecondary.compareTo(BigDecimal.ZERO) != 0) {
                final var warrantySecurityRetentionPercentRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Gewährleistungssicherheitseinbehalt", HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(warrantySecurityRetentionPercentPrimary, "", true), HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(totalWarrantySecurityRetention, "", true), HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(warrantySecurityRetentionPercentRow);
            }
            anySecRet = true;
        }

        // The subtotal row is always added and is the last row of the cumulative table.
        final var invoiceAmountLabel = "Zwischensumme m. SB";

        final var sumGrossRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, invoiceAmountLabel, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(totalValueGrossWithWarrantySecurityRetention, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(sumGrossRow);

        return tableBuilder.build();
    }

    /**
     * Non-cumulative totals in this order: the sum before discounts, discount or surcharge rows
     * per addendum, an optional discounted subtotal, supplements, net and VAT, optional gross, the
     * credit voucher amount, retention rows, and finally the amount due, labeled by invoice type.
     */
    @Nonnull
    private Table summarizationNonCumulative(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup) {
        final var fontBold = printSetup.getPrintFonts().getBold();
        final var fontRegular = printSetup.getPrintFonts().getRegular();

        // Boxed flag read once. The retention rows, the gross row and anySecRet all depend on it.
        final Boolean flagSecurityRetention = printInfo.getFlagSecurityRetention();
        final EInvoiceType invoiceType = printInfo.getInvoiceType();

        // Warranty percent and value default to zero when null. The fulfillment percent, value and
        // cumulative value are used as given.
        final BigDecimal warrantySecurityRetentionPercent = MoreObjects.firstNonNull(printInfo.getWarrantySecurityRetentionPercent(), BigDecimal.ZERO);
        final BigDecimal warrantySecurityRetentionValue = MoreObjects.firstNonNull(printInfo.getWarrantySecurityRetentionValue(), BigDecimal.ZERO);
        final BigDecimal fulfillmentSecurityRetentionPercent = printInfo.getFulfillmentSecurityRetentionPercent();
        final BigDecimal fulfillmentSecurityRetentionValue = printInfo.getFulfillmentSecurityRetentionValue();

        final BigDecimal cumulativeFulfillmentSecurityRetentionValue = printInfo.getFulfillmentSecurityRetentionCumulativeValue();

        // True when retentions are enabled and any of the three retention amounts is non-zero. It
        // decides only whether a separator line follows the retention rows.
        final var anySecRet = flagSecurityRetention && (
                warrantySecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0
                        || fulfillmentSecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0
                        || cumulativeFulfillmentSecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0
        );

        // Five columns of 15, 4, 5, 3 and 5 thirty-seconds. Labels span the first three columns,
        // the fourth holds a percent and the fifth an amount.
        final Iterable<Float> columnWidths =
                ImmutableList.of(
                        0.46875f, // 15 von 32
                        0.125f, // 4 von 32
                        0.15625f, // 5 von 32
                        0.09375f,  // 3 von 32
                        0.15625f // 5 von 32
                );
        final int columnAmount = Iterables.size(columnWidths);

        final BigDecimal totalValueNet = printInfo.getTotalValueNet();
        final BigDecimal vatPercent = MoreObjects.firstNonNull(printInfo.getVatPercent(), BigDecimal.ZERO);
        final BigDecimal vatValue = printInfo.getVatValue();
        final BigDecimal totalValueGross = printInfo.getTotalValueGross();

        // Both subtotals default to zero when missing. The first one is printed as "Summe" at the
        // top of the table.
        final BigDecimal subtotalWithoutDiscountValueNet = MoreObjects.firstNonNull(printInfo.getSubtotalWithoutDiscountValueNet(), BigDecimal.ZERO);
        final BigDecimal subtotalWithDiscountValueNet = MoreObjects.firstNonNull(printInfo.getSubtotalWithDiscountValueNet(), BigDecimal.ZERO);

        // compareTo ignores scale, so 100.0 and 100.00 count as equal, and the separate
        // "Zwischensumme" row is then left out.
        final var totalNetEqualsSubtotalWithDiscountNet = totalValueNet.compareTo(subtotalWithDiscountValueNet) == 0;

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        final var subtotalWithoutDiscountValueNetRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Summe", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(subtotalWithoutDiscountValueNet, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(subtotalWithoutDiscountValueNetRow);

        tableBuilder.addRow(hLineB(ImmutableList.of(
                Pair.of(1, false),
                Pair.of(4, true))));

        final var addendumDiscountsMetaData = printInfo.getAddendumDiscountsMetaData();

        // Discount rows are shown only when at least one addendum has both a non-zero percent and
        // a non-zero discountable net. A positive percent means a discount, a negative one a
        // surcharge.
        final boolean hasAddendumDiscount = !Iterables.isEmpty(addendumDiscountsMetaData)
                && Streams.stream(addendumDiscountsMetaData)
                /* percent - positive = discount; negative = surcharge */
                .anyMatch(
                        item -> BigDecimal.ZERO.compareTo(item.getPercent()) != 0 && BigDecimal.ZERO.compareTo(item.getDiscountableValueNet()) != 0
                );

        // Rows are collected into two lists so that all "…fähige Summe" rows print first and all
        // "Nachlass" or "Zuschlag" rows follow, instead of alternating per addendum.
        if (hasAddendumDiscount) {
            final List<Row> addendumDiscountRows1st = Lists.newArrayList();
            final List<Row> addendumDiscountRows2nd = Lists.newArrayList();
            for (final var addendumDiscountsMetaDatum : addendumDiscountsMetaData) {
                final long addendumNumber = addendumDiscountsMetaDatum.getAddendumNumber();
                final BigDecimal discountableValueNet = addendumDiscountsMetaDatum.getDiscountableValueNet();
                final BigDecimal percent = addendumDiscountsMetaDatum.getPercent();
                final BigDecimal valueNet = addendumDiscountsMetaDatum.getValueNet();

                // The sign of the percent picks the wording, and the printed percent is its
                // absolute value.
                final boolean isNegative = percent.compareTo(BigDecimal.ZERO) < 0;

                final String discountName = isNegative ? "Zuschlag" : "Nachlass";
                final String discountOrAdditionLabel = isNegative ? "Zuschlagsfähige" : "Rabattierfähige";
                final BigDecimal percentAbs = percent.abs();
                // Addendum 0 is labeled as the order itself; for example, a 5 % discount on
                // 1000.00 gives "Rabattierfähige Summe Auftrag" with 1000.00 and "Nachlass aus
                // Auftrag" with 5 and the stored net value.
                final String row1Name = addendumNumber == 0
                        ? "%s Summe Auftrag".formatted(discountOrAdditionLabel)
                        : "%s Summe NT %s".formatted(discountOrAdditionLabel, addendumNumber);
                // For addendum 3 with −2 %, the rows read "Zuschlagsfähige Summe NT 3" and
                // "Zuschlag aus NT 3", showing 2.
                final String row2Name = addendumNumber == 0
                        ? "%s aus Auftrag".formatted(discountName)
                        : "%s aus NT %s".formatted(discountName, addendumNumber);

                // skip nil discount values
                if (percentAbs.compareTo(BigDecimal.ZERO) != 0 && discountableValueNet.compareTo(BigDecimal.ZERO) != 0) {
                    // Entries with a zero percent or a zero discountable value are left out here,
                    // while the other addendums still print.
                    final var addendumDiscountRow1 = Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, row1Name, HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(discountableValueNet, "", true), HorizontalAlignment.RIGHT))
                            .build();
                    addendumDiscountRows1st.add(addendumDiscountRow1);

                    final var addendumDiscountRow2 = Row.builder()
                            .backgroundColor(DETAIL_BG_COLOR_HEADER)
                            .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, row2Name, HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(percentAbs, "", true), HorizontalAlignment.RIGHT))
                            .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(valueNet, "", true), HorizontalAlignment.RIGHT))
                            .build();
                    addendumDiscountRows2nd.add(addendumDiscountRow2);
                }
            }
            // All first rows print, then all second rows, each list in the input order of the
            // addendum data.
            addendumDiscountRows1st.forEach(tableBuilder::addRow);
            addendumDiscountRows2nd.forEach(tableBuilder::addRow);
            // The discounted subtotal and its line print only when that subtotal differs from the
            // net total.
            if (!totalNetEqualsSubtotalWithDiscountNet) {
                final var subTotalWithDiscountValueNetRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Zwischensumme", HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(subtotalWithDiscountValueNet, "", true), HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(subTotalWithDiscountValueNetRow);

                tableBuilder.addRow(hLineB(ImmutableList.of(
                        Pair.of(1, false),
                        Pair.of(4, true))));
            }
        }
        // Each supplement adds a row with its name, percent and value. One line follows after all
        // of them, and no supplements means no line.
        final var invoiceSupplementsMetaData = printInfo.getInvoiceSupplementsMetaData();
        if (!Iterables.isEmpty(invoiceSupplementsMetaData)) {
            for (final InvoiceSupplementMetaData invoiceSupplementsMetaDatum : invoiceSupplementsMetaData) {
                final var name = invoiceSupplementsMetaDatum.getName();
                final var percent = invoiceSupplementsMetaDatum.getPercent();
                final var value = invoiceSupplementsMetaDatum.getValue();
                final var addendumDiscountRow1 = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, name, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(percent, "", true), HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(value, "", true), HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(addendumDiscountRow1);
            }
            tableBuilder.addRow(hLineB(ImmutableList.of(
                    Pair.of(1, false),
                    Pair.of(4, true))));
        }

        // The net, VAT rate and VAT amount rows always print, regardless of discounts or
        // retentions.
        final var totalValueNetRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Netto", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(totalValueNet, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(totalValueNetRow);

        final var vatRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Umsatzsteuer", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(vatPercent, "", true), HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(vatValue, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(vatRow);

        // The gross row appears only when security retention is enabled.
        if (flagSecurityRetention) {
            final var totalValueGrossRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Brutto", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(totalValueGross, "", true), HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(totalValueGrossRow);
        }

        // A line always follows net, VAT and the optional gross row.
        tableBuilder.addRow(hLineB(ImmutableList.of(
                Pair.of(1, false),
                Pair.of(4, true))));

        // Credit vouchers get an extra row labeled from INVOICE_TYPE_GROSS_NAME showing the gross
        // total. CREDIT_VOUCHER is that map's only key, so the label is always found there.
        if (EInvoiceType.CREDIT_VOUCHER == invoiceType) {
            final var invoiceDueValueGrossName = INVOICE_TYPE_GROSS_NAME.getOrDefault(invoiceType, "n/a");
            final var invoiceDueValueGrossRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, invoiceDueValueGrossName, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(totalValueGross, "", true), HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(invoiceDueValueGrossRow);
        }

        // The warranty row needs a non-zero percent or value, and the fulfillment row checks the
        // same condition independently.
        if (flagSecurityRetention) {
            if (warrantySecurityRetentionPercent.compareTo(BigDecimal.ZERO) != 0 || warrantySecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0) {
                final var warrantySecurityRetentionPercentRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Gewährleistungseinbehalt", HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(warrantySecurityRetentionPercent, "", true), HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(warrantySecurityRetentionValue, "", true), HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(warrantySecurityRetentionPercentRow);
            }

            if (fulfillmentSecurityRetentionPercent.compareTo(BigDecimal.ZERO) != 0 || fulfillmentSecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0) {
                final var fulfillmentSecurityRetentionPercentRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "Vertragserfüllungseinbehalt", HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asPercentage(fulfillmentSecurityRetentionPercent, "", true), HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(fulfillmentSecurityRetentionValue, "", true), HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(fulfillmentSecurityRetentionPercentRow);
            }
        }

        // The cumulative fulfillment retention is shown whenever it is non-zero, even when the
        // retention flag is off.
        if (cumulativeFulfillmentSecurityRetentionValue.compareTo(BigDecimal.ZERO) != 0) {
            final var cumulativeFulfillmentSecurityRetentionRow = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, columnAmount - 2, "zushl. kumulierter Sicherheitseinbehalt", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, PrintHelper.asString(cumulativeFulfillmentSecurityRetentionValue, "", true), HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(cumulativeFulfillmentSecurityRetentionRow);
        }

        // The separator follows the retention rows only when anySecRet is true.
        if (anySecRet) {
            tableBuilder.addRow(hLineB(ImmutableList.of(
                    Pair.of(1, false),
                    Pair.of(4, true))));
        }

        // Final row label; for example, "Zu zahlender Betrag" for partial invoices and
        // "Auszahlungsbetrag" for credit vouchers. Types missing from the map print "n/a".
        final var invoiceDueValueGrossName = INVOICE_TYPE_PAYOUT_NAME.getOrDefault(invoiceType, "n/a");

        final var invoiceDueValueGross = printInfo.getInvoiceDueValueGross();

        // Credit vouchers print the label and amount of this row in bold. All other types use
        // regular font.
        final var fontToBeUsed = EInvoiceType.CREDIT_VOUCHER == invoiceType ? fontBold : fontRegular;

        final var invoiceDueValueGrossRow = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(descriptionCell(printSetup, fontToBeUsed, TEXT_COLOR, columnAmount - 2, invoiceDueValueGrossName, HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                .add(descriptionCell(printSetup, fontToBeUsed, TEXT_COLOR, PrintHelper.asString(invoiceDueValueGross, "", true), HorizontalAlignment.RIGHT))
                .build();
        tableBuilder.addRow(invoiceDueValueGrossRow);

        final var isCumulative = printInfo.isOptionCumulativePrint();
        if (!isCumulative) {
            tableBuilder.addRow(hLineTB(ImmutableList.of(
                    Pair.of(1, false),
                    Pair.of(4, true))));
        }

        return tableBuilder.build();
    }

    /**
     * Payment terms block in one full-width column: a bold heading, the payment period, up to two
     * cash-discount lines, and, for every type except credit vouchers, a notice that includes the
     * company's bank name in bold.
     */
    @Nonnull
    private Table paymentConditions(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup
    ) {
        final PrintFonts printFonts = printSetup.getPrintFonts();

        final var financeTimeForPayment = printInfo.getFinanceTimeForPayment();
        final var financeCashDiscountTime1 = printInfo.getFinanceCashDiscountTime1();
        final var financeCashDiscount1 = printInfo.getFinanceCashDiscount1();
        final var financeCashDiscountTime2 = printInfo.getFinanceCashDiscountTime2();
        final var financeCashDiscount2 = printInfo.getFinanceCashDiscount2();

        // Each discount line is empty when its days or rate is missing or the rate is zero, and an
        // empty line suppresses its row below.
        final String paymentConditionsR1 = paymentConditions(financeTimeForPayment);
        final String paymentConditionsR2 = cashDiscount(financeCashDiscountTime1, financeCashDiscount1);
        final String paymentConditionsR3 = cashDiscount(financeCashDiscountTime2, financeCashDiscount2);

        final Iterable<Float> columnWidths = ImmutableList.of(
                1f // 15 von 15
        );

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        tableBuilder.addRow(Row.builder()
                .add(descriptionCell(printSetup, printFonts.getBold(), TEXT_COLOR, "Zahlungsbedingungen"))
                .build());
        tableBuilder.addRow(Row.builder()
                .add(descriptionCell(printSetup, TEXT_COLOR, paymentConditionsR1))
                .build());

        // only add row if string has content
        if (StringUtils.isNotBlank(paymentConditionsR2)) {
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, TEXT_COLOR, paymentConditionsR2))
                    .build());
        }
        if (StringUtils.isNotBlank(paymentConditionsR3)) {
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, TEXT_COLOR, paymentConditionsR3))
                    .build());
        }

        // Credit vouchers skip the notice block entirely.
        if (EInvoiceType.CREDIT_VOUCHER != printInfo.getInvoiceType()) {
            tableBuilder.addRow(Row.builder().add(emptyCell(printSetup)).build());
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, printFonts.getBold(), TEXT_COLOR, "HINWEIS"))
                    .build());
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, TEXT_COLOR, "Bitte beachten Sie bei Überweisungen die exakte Schreibweise unserer Firmierung."))
                    .build());
            // The bank name comes from the print setup and is printed in bold between the notice
            // lines.
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, printFonts.getBold(), TEXT_COLOR, printSetup.getCompanyBankName()))
                    .build());
            tableBuilder.addRow(Row.builder()
                    .add(descriptionCell(printSetup, TEXT_COLOR, "Ab dem 09.10.2025 ist dies gemäß neuer VoP-Regelung für die Ausführung von Zahlungen zwingend erforderlich."))
                    .build());
        }

        return tableBuilder.build();
    }

    /**
     * Nachfolgende Rechnungen
     *
     * @param printInfo
     * @param printConfiguration
     * @param mediaBox
     * @param printSetup
     * @return
     */
    @Nonnull
    private Optional<Table> secondaryInvoicesOverview(
            final @NonNull InvoicePrintInfo printInfo,
            final @NonNull InvoicePrintConfiguration printConfiguration,
            final @NonNull PDRectangle mediaBox,
            final @NonNull PrintSetup printSetup
    ) {
        // Builds the related-invoices overview. It shows cumulative net, VAT and gross, the
        // subtotal after warranty retention, and one numbered row per secondary invoice. It ends
        // with the primary invoice's own values, the gross remaining after deducting the secondary
        // invoices, the added cumulative fulfillment retention and the amount to pay.
        final var printFonts = printSetup.getPrintFonts();
        final var fontBold = printFonts.getBold();
        final var primaryInvoiceData = printInfo.getPrimaryInvoiceData();
        final var secondaryInvoicesDataOriginal = printInfo.getSecondaryInvoicesData();
        // Sorted by date, then by number, with nulls last, so the numbering 1, 2, … below follows
        // that order.
        final var secondaryInvoicesDataSorted = Streams.stream(secondaryInvoicesDataOriginal)
                .sorted(SECONDARY_INVOICE_COMPARATOR)
                .collect(ImmutableList.toImmutableList());

        // With no secondary invoices there is no overview: the method returns Optional.empty and
        // generatePDF leaves the block out.
        if (!Iterables.isEmpty(secondaryInvoicesDataSorted)) {

            final var allInvoiceMeta = ImmutableList.<InvoiceMetaData>builder()
                    .add(primaryInvoiceData)
                    .addAll(secondaryInvoicesDataSorted)
                    .build();

            // Seven columns in thirty-seconds (2, 6, 7, 4, 3, 6, 4), totalling 32. Labels span the
            // first three columns.
            final Iterable<Float> columnWidths =
                    ImmutableList.of(
                            0.0625f, // 2 von 32
                            0.1875f, // 6 von 32
                            0.21875f, // 7 von 32
                            0.125f, // 4 von 32
                            0.09375f, // 3 von 32
                            0.1875f, // 6 von 32
                            0.125f // 4 von 32
                    );

            final int columnAmount = Iterables.size(columnWidths);

            final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

            final var invoicesNetValueAll = Streams.stream(allInvoiceMeta).map(InvoiceMetaData::getTotalValueNet).reduce(BigDecimal.ZERO, BigDecimal::add);
            final var invoicesNetValueAllString = PrintHelper.asString(invoicesNetValueAll, "0,00", true);

            final var invoicesVatValueAll = Streams.stream(allInvoiceMeta).map(InvoiceMetaData::getVatValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            final var invoicesVatValueAllString = PrintHelper.asString(invoicesVatValueAll, "0,00", true);

            final var invoicesGrossValueAll = Streams.stream(allInvoiceMeta).map(InvoiceMetaData::getTotalValueGross).reduce(BigDecimal.ZERO, BigDecimal::add);
            final var invoicesGrossValueAllString = PrintHelper.asString(invoicesGrossValueAll, "0,00", true);

            final BigDecimal warrantySecurityRetentionPercentPrimary = printInfo.getWarrantySecurityRetentionPercent();
            final BigDecimal warrantySecurityRetentionValue1 = printInfo.getWarrantySecurityRetentionValue();
            final BigDecimal executionSecurityRetentionValue = printInfo.getFulfillmentSecurityRetentionValue();

            final var totalValueNetPrimary = primaryInvoiceData.getTotalValueNet();
            final var vatValuePrimary = primaryInvoiceData.getVatValue();
            final var totalValueGrossPrimary = primaryInvoiceData.getTotalValueGross();

            // Same sums as in summarizationCumulative, taken from the unsorted source; order does
            // not change a sum.
            final var totalValueNetSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getTotalValueNet).reduce(BigDecimal.ZERO, BigDecimal::add);
            final var vatValueSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getVatValue).reduce(BigDecimal.ZERO, BigDecimal::add);
            final var totalValueGrossSecondary = Streams.stream(printInfo.getSecondaryInvoicesData()).map(InvoiceMetaData::getTotalValueGross).reduce(BigDecimal.ZERO, BigDecimal::add);

            final var sumNetCumulative = totalValueNetPrimary.add(totalValueNetSecondary);
            final var sumVATCumulative = vatValuePrimary.add(vatValueSecondary);
            final var sumGrossCumulative = totalValueGrossPrimary.add(totalValueGrossSecondary);

            final var sumNetCumulativeString = PrintHelper.asString(sumNetCumulative, "0,00", true);
            final var sumVATCumulativeString = PrintHelper.asString(sumVATCumulative, "0,00", true);
            final var sumGrossCumulativeString = PrintHelper.asString(sumGrossCumulative, "0,00", true);

            // Worked example: primary net 1000.00 and gross 1190.00, one secondary with net
            // 2000.00 and gross 2380.00, and 5 % warranty. Cumulative net is 3000.00 and gross
            // 3570.00, the retention is −150.00, and "Zwischensumme m. SB" is 3420.00.
            final var totalWarrantySecurityRetention = sumNetCumulative.multiply(warrantySecurityRetentionPercentPrimary).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP).negate();
            final var totalValueGrossWithWarrantySecurityRetention = sumGrossCumulative.add(totalWarrantySecurityRetention);

            final var totalValueGrossWithWarrantySecurityRetentionAsString = PrintHelper.asString(totalValueGrossWithWarrantySecurityRetention, "0,00", true);

            // subtracted = sum(secondary invoices)

            final var secondaryInvoiceGrossWithoutSecurityRetention =
                    Streams.stream(secondaryInvoicesDataSorted)
                            .map(InvoiceMetaData::getTotalValueGross)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Continuing the example: 3420.00 minus the secondary gross of 2380.00 leaves 1040.00
            // for the bold "Rechnungsbetrag abzüglich…" row.
            final var totalValueCumulativeWithoutSecondaryInvoices =
                    totalValueGrossWithWarrantySecurityRetention.subtract(secondaryInvoiceGrossWithoutSecurityRetention);

            final var totalValueCumulativeWithoutSecondaryInvoicesAsString = PrintHelper.asString(totalValueCumulativeWithoutSecondaryInvoices, "0,00", true);

            // fulfillmentSecurityRetentionCumulativeValue

            final var fulfillmentSecurityRetentionCumulativeValue = printInfo
                    .getPrimaryInvoiceData()
                    .getFulfillmentSecurityRetentionCumulativeValue();

            final var fulfillmentSecurityRetentionCumulativeValueAsString = PrintHelper.asString(fulfillmentSecurityRetentionCumulativeValue, "0,00", true);

            // With a cumulative fulfillment retention of 50.00, the amount to pay becomes 1040.00
            // + 50.00 = 1090.00. A negative value would lower it.
            final var totalValueGrossWithFulfillmentSecRetCumuValue =
                    totalValueCumulativeWithoutSecondaryInvoices
                            .add(fulfillmentSecurityRetentionCumulativeValue);

            final var totalValueGrossWithFulfillmentSecRetCumuValueAsString = PrintHelper.asString(totalValueGrossWithFulfillmentSecRetCumuValue, "0,00", true);

            // title
            final var title = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "Netto in EUR", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "USt-Satz", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "Umsatzsteuer in EUR", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "Brutto in EUR", HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(title);

            // Line under the column titles.
            tableBuilder.addRow(hLineT(columnAmount));

            // row n - 2
            final var invoiceValueRow1 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, 3, "Rechnungswert", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, sumNetCumulativeString, HorizontalAlignment.RIGHT))
                    .add(emptyCell(printSetup))
                    .add(descriptionCell(printSetup, TEXT_COLOR, sumVATCumulativeString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, sumGrossCumulativeString, HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(invoiceValueRow1);

            // row n - 1
            final var invoiceValueRow2 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, TEXT_COLOR, 3, "Zwischensumme m. SB", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(emptyCell(printSetup))
                    .add(descriptionCell(printSetup, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, TEXT_COLOR, totalValueGrossWithWarrantySecurityRetentionAsString, HorizontalAlignment.RIGHT))
                    .build();

            // Only the gross column is filled in this subtotal row.
            tableBuilder.addRow(invoiceValueRow2);

            // row n
            tableBuilder.addRow(Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(emptyCell(printSetup, Iterables.size(columnWidths)))
                    .build());

            // Counter printed in the first column of each secondary row, starting at 1.
            int i = 1;
            for (final InvoiceMetaData secondaryInvoice : secondaryInvoicesDataSorted) {
                // The type comment is prefixed with "abzgl.". An empty comment still prints
                // "abzgl. ".
                final var invoiceTypeComment = "abzgl. %s".formatted(StringUtils.trimToEmpty(secondaryInvoice.getInvoiceTypeComment()));
                final var invoiceNumber = StringUtils.trimToEmpty(secondaryInvoice.getInvoiceNumber());

                final var netAsString = PrintHelper.asString(secondaryInvoice.getTotalValueNet(), "0,00", true);
                // Each secondary row prints its own VAT rate followed by "%", formatted with
                // "0,00" as the fallback argument.
                final var vatAsString = "%s %%".formatted(PrintHelper.asString(secondaryInvoice.getVatPercent(), "0,00", true));
                final var vatValueAsString = PrintHelper.asString(secondaryInvoice.getVatValue(), "0,00", true);
                final var grossAsString = PrintHelper.asString(secondaryInvoice.getTotalValueGross(), "0,00", true);
                final Row invoiceMetaDataRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, Integer.toString(i++), HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, invoiceTypeComment, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, invoiceNumber, HorizontalAlignment.LEFT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, netAsString, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, vatAsString, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, vatValueAsString, HorizontalAlignment.RIGHT))
                        .add(descriptionCell(printSetup, TEXT_COLOR, grossAsString, HorizontalAlignment.RIGHT))
                        .build();
                tableBuilder.addRow(invoiceMetaDataRow);
            }

            tableBuilder.addRow(Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(emptyCell(printSetup, Iterables.size(columnWidths)))
                    .build());

            // Line separating the deduction list from the bold result rows.
            tableBuilder.addRow(hLineT(columnAmount));

            // The bold result row shows the primary invoice's own net, rate and VAT. Its gross
            // column, however, holds the cumulative remainder computed above, not the primary
            // gross.
            final String totalValueNetAsString = PrintHelper.asString(primaryInvoiceData.getTotalValueNet(), "0,00", true);
            final String vatPercentAsString = "%s %%".formatted(PrintHelper.asString(primaryInvoiceData.getVatPercent(), "0,00", true));
            final String vatValueAsString = PrintHelper.asString(primaryInvoiceData.getVatValue(), "0,00", true);

            final Row invoiceMetaDataRow2 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Rechnungsbetrag abzüglich erfolgter Teil-(schluss)rechungen", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, totalValueNetAsString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, vatPercentAsString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, vatValueAsString, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, totalValueCumulativeWithoutSecondaryInvoicesAsString, HorizontalAlignment.RIGHT))
                    .build();
            tableBuilder.addRow(invoiceMetaDataRow2);

            final Row invoiceMetaDataRow1 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "zuzüglich gewährtem Vertragserfüllungssicherheitseinbehalt", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, fulfillmentSecurityRetentionCumulativeValueAsString, HorizontalAlignment.RIGHT))
                    .build();
            // The added cumulative fulfillment retention gets its own bold row, with only the
            // gross column filled.
            tableBuilder.addRow(invoiceMetaDataRow1);

            final Row invoiceMetaDataRow3 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, "Zu zahlender Betrag", HorizontalAlignment.LEFT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "", HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, totalValueGrossWithFulfillmentSecRetCumuValueAsString, HorizontalAlignment.RIGHT))
                    .build();
            // Amount to pay, equal to the remainder plus the fulfillment retention. A closing line
            // follows it.
            tableBuilder.addRow(invoiceMetaDataRow3);
            // row n + 1
            tableBuilder.addRow(hlineTB(columnAmount));

            final var table = tableBuilder.build();
            return Optional.of(table);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Rechtliche Hinweise
     *
     * @param printInfo  data
     * @param mediaBox   metadata
     * @param printSetup setup
     * @return Optional Table with legal paragraphs
     */
    @Nonnull
    private Optional<Table> legalNoticeParagraphs(final @NonNull InvoicePrintInfo printInfo,
                                                  final @NonNull PDRectangle mediaBox,
                                                  final @NonNull PrintSetup printSetup) {

        // Legal notices in one full-width column, all in the details font size: the optional § 13b
        // text, a spacer row, the optional subcontractor text and an optional free footer text.
        final var printFonts = printSetup.getPrintFonts();
        int detailsFontSize = printSetup.getDetailsFontSize();

        final Iterable<Float> columnWidths = ImmutableList.of(
                1f // 15 von 15
        );

        final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

        // 13b
        if (printInfo.isOptionPrint13bParagraph()) {
            final var paragraph13b = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printFonts, detailsFontSize, TEXT_COLOR, P_13B))
                    .build();
            tableBuilder.addRow(paragraph13b);
        }

        // Empty paragraph
        tableBuilder.addRow(Row.builder().add(emptyCell(printSetup)).build());

        // The subcontractor text follows the spacer, so when both legal texts are printed the
        // spacer separates them.
        if (printInfo.isOptionPrintSubcontractorParagraph()) {
            final var paragraphSubcontractor = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printFonts, detailsFontSize, TEXT_COLOR,
                            P_SC

                    ))
                    .build();
            tableBuilder.addRow(paragraphSubcontractor);
        }

        // Schlusstext
        final String footerText = printInfo.getFooterText();
        // Free closing text from the invoice data, printed only when it is non-blank.
        if (StringUtils.isNotBlank(footerText)) {
            final var footerTextParagraph = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printFonts, detailsFontSize, TEXT_COLOR, footerText))
                    .build();
            tableBuilder.addRow(footerTextParagraph);
        }

        final var table = tableBuilder.build();
        // The table is wrapped in an Optional, so generatePDF adds the block only when it has
        // rows.
        if (!Iterables.isEmpty(table.getRows())) {
            return Optional.of(table);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Erkärung Schlussrechnung
     *
     * @param printInfo
     * @param printConfiguration
     * @param mediaBox
     * @param printSetup
     * @return
     */
    @Nonnull
    private Optional<Table> closingInvoiceStatement(final @NonNull InvoicePrintInfo printInfo,
                                                    final @NonNull InvoicePrintConfiguration printConfiguration,
                                                    final @NonNull PDRectangle mediaBox,
                                                    final @NonNull PrintSetup printSetup
    ) {

        // Statement listing earlier partial invoices for this invoice: a bold sentence, one line
        // per listed invoice, a spacer and a bold closing request.
        final var printFonts = printSetup.getPrintFonts();
        final var fontBold = printFonts.getBold();
        final var invoiceType = printInfo.getInvoiceType();
        final var closingInvoiceData = printInfo.getClosingInvoiceData();

        // Without closing invoice data, the whole block is omitted.
        if (!Iterables.isEmpty(closingInvoiceData)) {
            // Uses the same ordering as the secondary overview: date first, then number, with
            // nulls last.
            final var closingInvoiceDataSorted = Streams.stream(closingInvoiceData)
                    .sorted(CLOSING_INVOICE_COMPARATOR)
                    .collect(ImmutableList.toImmutableList());

            final Iterable<Float> columnWidths = ImmutableList.of(
                    1f // 15 von 15
            );

            final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);

            ImmutableList<String> details = Streams.stream(closingInvoiceDataSorted)
                    .map(item -> {
                        final String invoiceNumber = item.getInvoiceNumber();
                        final String invoiceTypeComment = item.getInvoiceTypeComment();
                        final LocalDate invoiceDate = item.getInvoiceDate();
                        // A missing date prints "<keine Angabe>" rather than leaving a gap.
                        final var invoiceDateString = null != invoiceDate ? DateTimeHelperService.germanDate(invoiceDate) : "<keine Angabe>";
                        final var sumGross = item.getTotalValueGross();
                        final var sumGrossAsString = PrintHelper.asString(sumGross, "0,00", true);
                        // Produces one line per invoice in the form "<comment> RE-Nummer: <number>
                        // vom: <date> RE-Betrag: <amount> EUR". A null comment or number prints as
                        // "null" through String formatting.
                        return "%s RE-Nummer: %s vom: %s RE-Betrag: %s EUR".formatted(invoiceTypeComment, invoiceNumber, invoiceDateString, sumGrossAsString);
                    })
                    .collect(ImmutableList.toImmutableList());

            // Wording depends on the number of lines: one gives "folgende Teilrechnung", two or
            // more give "folgenden Teilrechnungen".
            final var followingLabel = Iterables.size(details) > 1 ? "folgenden" : "folgende";
            final var partialInvoiceName = Iterables.size(details) > 1 ? "Teilrechnungen" : "Teilrechnung";

            // FALSE as the singular flag selects "kumulierten", the form that fits after "zur".
            final var invoiceNamePrintParam = InvoiceNamePrintParam.of(printInfo.getPrimaryInvoiceData(), printInfo.isOptionCumulativePrint(), Boolean.FALSE);
            final var currentInvoiceName = INVOICE_TYPE_NAME_NAMING.getOrDefault(invoiceType, (printParam) -> "<name fehlt>").apply(invoiceNamePrintParam);

            // Example: two lines for a second partial final invoice give "Hiermit erklären wir die
            // folgenden Teilrechnungen zur 2. Teilschlussrechnung".
            final String headerText = "Hiermit erklären wir die %s %s zur %s".formatted(followingLabel, partialInvoiceName, currentInvoiceName);

            final Row header = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, headerText, HorizontalAlignment.LEFT))
                    .build();
            tableBuilder.addRow(header);

            for (final String detail : details) {
                final Row detailRow = Row.builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(descriptionCell(printSetup, TEXT_COLOR, detail, HorizontalAlignment.LEFT))
                        .build();
                tableBuilder.addRow(detailRow);
            }

            final Row f1 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(emptyCell(printSetup))
                    .build();
            tableBuilder.addRow(f1);

            // Text block; the line break between the two sentences is kept inside the cell.
            final var f2Text = """
                    Wir bitten um gleichlautende Buchung.
                    Sollten Ihrerseits Einwände gegen diese Erklärung bestehen, stehen wir Ihnen gerne, telefonisch und per E-Mail, zur Verfügung.""";

            final Row f2 = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, f2Text, HorizontalAlignment.LEFT))
                    .build();

            tableBuilder.addRow(f2);

            final var table = tableBuilder.build();
            return Optional.of(table);
        } else {
            return Optional.empty();
        }
    }

    /**
     * ANHÄNGE X
     *
     * @param printInfo
     * @param printConfiguration
     * @param mediaBox
     * @param printSetup
     * @return
     */
    @Nonnull
    private Optional<Table> attachments(final @NonNull InvoicePrintInfo printInfo,
                                        final @NonNull InvoicePrintConfiguration printConfiguration,
                                        final @NonNull PDRectangle mediaBox,
                                        final @NonNull PrintSetup printSetup
    ) {

        // Attachment block: the invoice's attachment text and its additional attachment text, both
        // trimmed, printed in one row after an "Anhänge:" label.
        final var printFonts = printSetup.getPrintFonts();
        final var attachments = StringUtils.trimToEmpty(printInfo.getAttachments());
        final var additionalAttachments = StringUtils.trimToEmpty(printInfo.getAdditionalAttachments());

        // The set builder keeps first-seen order and drops a second text equal to the first, so
        // identical entries print only once.
        final var allAttachmentsBuilder = ImmutableSet.<String>builder();
        if (StringUtils.isNotBlank(attachments)) {
            allAttachmentsBuilder.add(attachments);
        }
        if (StringUtils.isNotBlank(additionalAttachments)) {
            allAttachmentsBuilder.add(additionalAttachments);
        }

        final var allAttachments = allAttachmentsBuilder.build();

        // When both texts are blank, there is no attachments block.
        if (!allAttachments.isEmpty()) {
            final var detailsFontSize = printSetup.getDetailsFontSize();
            // The label takes one eighth of the width and the list the remaining seven eighths.
            final Iterable<Float> columnWidths = ImmutableList.of(
                    1f / 8f,
                    7f / 8f
            );
            final Table.TableBuilder tableBuilder = table(maxWidth(mediaBox), columnWidths);
            // For example, "Plan A" and "Liste B" become "Plan A, Liste B".
            final var allAttachmentsText = Joiner.on(", ").join(allAttachments);


            final Row attachmentParagraph = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printFonts, detailsFontSize, TEXT_COLOR, "Anhänge:"))
                    .add(descriptionCell(printFonts, detailsFontSize, TEXT_COLOR, allAttachmentsText))
                    .build();
            tableBuilder.addRow(attachmentParagraph);

            final var table = tableBuilder.build();
            return Optional.of(table);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Text cell for footer content: regular font, no padding, no borders and line spacing 0.5. The
     * text passes through validText first.
     */
    protected static TextCell footerCell(final @NonNull PrintFonts printFonts,
                                         final int fontSize,
                                         final @NonNull Color textColor,
                                         final @Nullable String text) {

        final String validText = validText(text);

        return TextCell.builder()
                .font(printFonts.getRegular())
                .fontSize(fontSize)
                .colSpan(1)
                .rowSpan(1)
                .padding(0)
                .horizontalAlignment(HorizontalAlignment.LEFT)
                .text(validText)
                .textColor(textColor)
                .lineSpacing(0.5f)
                .borderWidthTop(0)
                .borderWidthLeft(0)
                .borderWidthRight(0)
                .borderWidthBottom(0)
                .build();
    }

    /**
     * Public ascending comparators with nulls last, for dates and for invoice numbers. Numbers
     * compare as strings, so "10" sorts before "9".
     */
    public static final Comparator<LocalDate> LOCAL_DATE_COMPARATOR = Comparator.nullsLast(Comparator.<LocalDate>naturalOrder());
    public static final Comparator<String> INVOICE_NUMBER_COMPARATOR = Comparator.nullsLast(Comparator.naturalOrder());

    /**
     * Orders related invoices by invoice date, then by invoice number. For example, two invoices
     * on the same date numbered "9" and "10" come out as "10", then "9", and undated invoices go
     * last.
     */
    private static final Comparator<InvoiceMetaData> SECONDARY_INVOICE_COMPARATOR = (left, right) -> {
        final var invoiceDateLeft = left.getInvoiceDate();
        final var invoiceDateRight = right.getInvoiceDate();

        final var compareStep1 = LOCAL_DATE_COMPARATOR.compare(invoiceDateLeft, invoiceDateRight);
        if (compareStep1 != 0) {
            return compareStep1;
        }

        final var invoiceNumberLeft = left.getInvoiceNumber();
        final var invoiceNumberRight = right.getInvoiceNumber();

        return INVOICE_NUMBER_COMPARATOR.compare(invoiceNumberLeft, invoiceNumberRight);
    };

    /**
     * Same nulls-last orderings as the public comparators above, used only by
     * CLOSING_INVOICE_COMPARATOR.
     */
    private static final Comparator<LocalDate> DEFAULT_LD_CMP = Comparator.nullsLast(Comparator.<LocalDate>naturalOrder());
    private static final Comparator<String> DEFAULT_STR_CMP = Comparator.nullsLast(Comparator.naturalOrder());

    /**
     * Follows the same rule as SECONDARY_INVOICE_COMPARATOR: date ascending, then number as text,
     * with nulls last in both steps.
     */
    private static final Comparator<InvoiceMetaData> CLOSING_INVOICE_COMPARATOR = (left, right) -> {
        final var leftInvoiceDate = left.getInvoiceDate();
        final var rightInvoiceDate = right.getInvoiceDate();

        final var cmp1 = DEFAULT_LD_CMP.compare(leftInvoiceDate, rightInvoiceDate);
        if (cmp1 != 0) {
            return cmp1;
        }

        final var leftInvoiceNumber = left.getInvoiceNumber();
        final var rightInvoiceNumber = right.getInvoiceNumber();

        return DEFAULT_STR_CMP.compare(leftInvoiceNumber, rightInvoiceNumber);
    };

    /**
     * Builds the "Teilrechnung" name with an optional number and cumulative adjective.
     */
    @Nonnull
    private static String partialInvoiceName(final @NonNull InvoiceNamePrintParam printParam) {
        return invoiceName(printParam, "Teilrechnung");
    }

    /**
     * Builds the "Teilschlussrechnung" name the same way.
     */
    @Nonnull
    private static String partialFinalInvoiceName(final @NonNull InvoiceNamePrintParam printParam) {
        return invoiceName(printParam, "Teilschlussrechnung");
    }

    /**
     * Joins an optional "n." prefix, an optional cumulative adjective and the given base name with
     * single spaces; for example, "3. kumulierte Teilrechnung", or just "Teilrechnung".
     */
    @Nonnull
    private static String invoiceName(
            final @NonNull InvoiceNamePrintParam printParam,
            final @NonNull String invoiceType) {
        final var invoiceMetaData = printParam.getInvoiceMetaData();
        final var optionCumulative = printParam.getOptionCumulativePrint();

        final var nameIsSingular = printParam.getNameIsSingular();
        final Optional<Integer> internalPartialNumber = invoiceMetaData.getInternalPartialNumber();
        final Optional<Integer> internalPartialFinalNumber = invoiceMetaData.getInternalPartialFinalNumber();

        List<String> parts = Lists.newArrayList();

        // The number depends on the metadata's own type: a partial invoice uses its partial number
        // and a partial final invoice uses its partial-final number. Other types and empty
        // Optionals add no prefix.
        if (EInvoiceType.PARTIAL_INVOICE == invoiceMetaData.getInvoiceType()) {
            internalPartialNumber.ifPresent(integer -> parts.add((integer + ".")));
        } else if (EInvoiceType.PARTIAL_FINAL_INVOICE == invoiceMetaData.getInvoiceType()) {
            internalPartialFinalNumber.ifPresent(integer -> parts.add((integer + ".")));
        }

        // Checked by identity against Boolean.TRUE, so both null and FALSE leave out the
        // adjective. The singular flag then picks "kumulierte" or "kumulierten".
        if (Boolean.TRUE == optionCumulative) {
            if (Boolean.TRUE == nameIsSingular) {
                parts.add("kumulierte");
            } else {
                parts.add("kumulierten");
            }
        }

        parts.add(invoiceType);

        // skipNulls affects only null entries, and every part added above is a non-null string.
        return Joiner.on(' ').skipNulls().join(parts);
    }
}

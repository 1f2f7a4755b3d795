/*
 * Builds a landscape A4 PDF attendance sheet listing one employee's working days for one
 * accounting month, and fills in the PDF's title and subject metadata. generatePDF drives the
 * flow: it builds a header table (title plus company logo), a footer table with a date/signature
 * field, and one details table holding a row per attendance sorted by day. It then splits the
 * details table into page-sized chunks. Each chunk goes on its own page, with the same header
 * above it and the same footer below it. Layout helpers such as table, detailHeader, page and
 * splitVertically come from AbstractPrintService, and PrintHelper supplies fonts and logo
 * settings.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendance;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendanceInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;
import de.minerel.erp.service.service.service.MessageService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

@Service
@SuppressWarnings("Duplicates")
public class PayrollMonthAttendancePrintService extends AbstractPrintService<PayrollMonthAttendanceInfo, PayrollMonthPrintConfiguration> {

    /**
     * Day types whose label is left blank in the IST column; every other day type is shown as its
     * localized message text.
     */
    private static final Iterable<EAttendanceDayType> NO_PRINT = ImmutableSet.of(
            EAttendanceDayType.NONE
    );

    private final MessageService       messageService;
    private final PrintLayoutConfig    printLayoutConfig;

    @Autowired
    public PayrollMonthAttendancePrintService(@NonNull final MessageService messageService,
                                              @NonNull final UserService userService,
                                              @NonNull final DateTimeHelperService dateTimeHelperService,
                                              @NonNull final PrintHelper printHelper,
                                              final PrintLayoutConfig printLayoutConfig) {

        super(userService, dateTimeHelperService, printHelper);
        this.messageService = messageService;
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Fills the PDF metadata: the title reads "Anwesenheit: " plus the formatted month, and the
     * subject reads "Mitarbeiter: " plus the employee's full name, used untrimmed.
     */
    @Nonnull
    @Override
    public PDDocumentInformation apply(@Nonnull @NonNull final PDDocumentInformation documentInformation,
                                       @Nonnull @NonNull final PayrollMonthAttendanceInfo printInfo,
                                       @Nonnull @NonNull final PayrollMonthPrintConfiguration printConfiguration) {

        final YearMonth accountingMonth = printInfo.getAccountingMonth();

        final String yearMonthsAsString = accountingMonthAsString(accountingMonth);
        printInfo.getEmployeeUserId();
        final String userFullName = printInfo.getEmployeeFullName();

        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("Anwesenheit: %s", yearMonthsAsString));
        documentInformation.setSubject(String.format("Mitarbeiter: %s", userFullName));

        return documentInformation;
    }

    /**
     * Builds the one-row page header: a title cell takes 90% of the width and the logo cell takes
     * the remaining 10%. A logo that PDFBox cannot read as an image raises an IOException, which
     * generatePDF wraps.
     */
    @Nonnull
    private Table headers(@Nonnull @NonNull final PayrollMonthAttendanceInfo payrollMonthAttendanceInfo,
                          @Nonnull @NonNull final PrintConfiguration printConfiguration,
                          @Nonnull @NonNull final PDDocument document,
                          @Nonnull @NonNull final PDRectangle mediaBox,
                          @Nonnull @NonNull final PrintSetup printSetup) throws IOException {

        final byte[] logoBuffer = printSetup.getLogoBuffer();
        final PrintFonts printFonts = printSetup.getPrintFonts();

        final PDImageXObject pdImageXObject = PDImageXObject.createFromByteArray(document, logoBuffer, "");

        final YearMonth accountingMonth = payrollMonthAttendanceInfo.getAccountingMonth();
        final String accountingMonthAsString = accountingMonthAsString(accountingMonth);
        // trimToEmpty turns a null name into an empty string, so the title still formats, as
        // "Anwesenheit  / <month>".
        final String employeeName = StringUtils.trimToEmpty(payrollMonthAttendanceInfo.getEmployeeFullName());

        final Table.TableBuilder header1Builder = table(mediaBox, ImmutableList.of(
                0.90f,
                0.10f
        ));

        final String title = String.format("Anwesenheit %s / %s", employeeName, accountingMonthAsString);

        // The logo is capped at the configured payroll logo height and centered vertically, so the
        // header row height is driven by the title cell or by that cap.
        final Row header1Row1 = Row.builder()
                .add(titleCell(printSetup, printFonts.getRegular(), title))
                .add(ImageCell.builder()
                        .horizontalAlignment(HorizontalAlignment.CENTER)
                        .padding(0)
                        .paddingLeft(printSetup.getLogoPaddingLeft())
                        .verticalAlignment(VerticalAlignment.MIDDLE)
                        .image(pdImageXObject)
                        .maxHeight(printSetup.getLogoHeight())
                        .borderWidth(NORMAL_BORDER_WIDTH)
                        .build())
                .build();
        header1Builder.addRow(header1Row1);

        return header1Builder.build();
    }

    /**
     * Builds a single-row footer split 80/20: a blank header-styled cell, then a cell labeled
     * "Datum / Unterschrift" where the sheet is dated and signed.
     */
    @Nonnull
    private Table footer(@Nonnull @NonNull final PrintConfiguration printConfiguration,
                         @Nonnull @NonNull final PrintSetup printSetup,
                         @Nonnull @NonNull final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();

        final Table.TableBuilder footerTableBuilder = table(mediaBox, ImmutableList
                .of(
                        0.8f,
                        0.2f
                ));

        // detail header cell
        final Row.RowBuilder r1Builder = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER);

        r1Builder.add(detailHeader(printSetup, "", 1, ImmutableList.of()));
        r1Builder.add(detailHeader(printSetup, "Datum / Unterschrift", 1, HorizontalAlignment.LEFT, T));

        final Row r1 = r1Builder.build();
        footerTableBuilder.addRow(r1);

        return footerTableBuilder.build();
    }

    /**
     * Produces the attendance sheet for one employee and month as PDF bytes; an IO error is passed
     * on as an unchecked exception.
     */
    @Override
    public byte[] generatePDF(@Nonnull @NonNull final PayrollMonthAttendanceInfo printInfo,
                              @Nonnull @NonNull final PayrollMonthPrintConfiguration printConfiguration,
                              @Nonnull @NonNull EPrintFontSize printFontSize,
                              @Nonnull @NonNull final ConfigurationCompany configurationCompany) {

        // Swapping A4's height and width gives a landscape page, about 842 by 595 points.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

        byte[] documentData;

        try {

            // try-with-resources closes the document only after it has been saved into the byte
            // array below.
            try (final PDDocument document = document(printInfo, printConfiguration)) {

                // The payroll-specific logo padding, height and image bytes are picked through
                // these getters, so this sheet can use a different logo layout from other prints.
                final PrintSetup printSetup = PrintHelper
                        .printSetup(printLayoutConfig,
                                configurationCompany,
                                printFontSize,
                                document,
                                PrintLayoutConfig::getPayrollLogoPadding,
                                PrintLayoutConfig::getPayrollLogoHeight,
                                PrintLayoutConfig::getPayrollLogoBuffer);

                // The header and footer are each built once and drawn again on every page; their
                // heights fix how much vertical space remains for details.
                final Table header = headers(printInfo, printConfiguration, document, mediaBox, printSetup);
                final Iterable<Table> headers = ImmutableList.of(header);
                final float headerHeight = header.getHeight();

                final Table footer = footer(printConfiguration, printSetup, mediaBox);
                final float footerHeight = footer.getHeight();

                final float maxDetailsHeight = maxDetailsHeight(mediaBox, headerHeight, footerHeight, 0);
                final Table detailsTableOriginal = details(printInfo, printConfiguration, printSetup, mediaBox);
                // The full details table is cut into pieces that each fit within maxDetailsHeight,
                // so one piece fills one page.
                final Iterable<Table> details = splitVertically(detailsTableOriginal, 2, maxDetailsHeight, 10);

                // When splitting yields no piece, a single empty page is written so the saved
                // document still has a page.
                if (Iterables.isEmpty(details)) {

                    printEmptyPage(document, mediaBox, ImmutableList.of());

                } else {

                    for (final Table detailsTable : details) {

                        final PDPage page = page(document, mediaBox);

                        // Each page gets its own content stream, and it is closed before the next
                        // page is created.
                        try (final PDPageContentStream contentStream = new PDPageContentStream(document, page)) {

                            // printHeader returns the y position below the drawn header; the
                            // details start 10 points lower, with a 20-point left margin.
                            float yOffset = printHeader(contentStream, page, headers);
                            final float startX = 20;
                            final float startY = yOffset - 10;

                            final TableDrawer detailsDrawer = TableDrawer.builder()
                                    .page(page)
                                    .contentStream(contentStream)
                                    .startX(startX)
                                    .startY(startY)
                                    .table(detailsTable)
                                    .build();
                            detailsDrawer.draw();

                            yOffset = startY - detailsTable.getHeight();

                            printFooter(contentStream, page, footer);

                        }
                    }
                }

                // Saving happens while the document is still open inside the try block; the bytes
                // are copied out before closing.
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                document.save(outputStream);

                documentData = outputStream.toByteArray();
            }

        } catch (final IOException ioException) {
            throw new UncheckedIOException(ioException);
        }
        return documentData;
    }

    /**
     * Draws the footer at the bottom of the page. Because TableDrawer draws downward from startY,
     * starting at MARGIN_FOOTER_BOTTOM plus the footer height puts the footer's lower edge exactly
     * at MARGIN_FOOTER_BOTTOM. For example, a margin of 30 and a footer 20 high start the drawing
     * at y = 50, and 30 is returned.
     */
    private float printFooter(@Nonnull @NonNull final PDPageContentStream contentStream,
                              @Nonnull @NonNull final PDPage page,
                              @Nonnull @NonNull final Table footer) {

        final PDRectangle mediaBox = page.getMediaBox();
        final float startX = 20;
        final float footerHeight = footer.getHeight();
        float startY = MARGIN_FOOTER_BOTTOM + footerHeight;
        final TableDrawer headerDrawer = TableDrawer.builder()
                .page(page)
                .contentStream(contentStream)
                .startX(startX)
                .startY(startY)
                .table(footer)
                .build();
        headerDrawer.draw();
        startY = startY - footer.getHeight();
        return startY;
    }

    /**
     * Builds one table with a header row followed by one row per attendance, ordered by day of
     * month.
     */
    @Nonnull
    private Table details(@Nonnull @NonNull final PayrollMonthAttendanceInfo printInfo,
                          @Nonnull @NonNull final PayrollMonthPrintConfiguration printConfiguration,
                          @Nonnull @NonNull final PrintSetup printSetup,
                          @Nonnull @NonNull final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int detailsFontSize = printSetup.getDetailsFontSize();

        // Nine relative widths, one per header cell below. The IST column is twice as wide as each
        // time column, and the two free-text columns are five times as wide.
        final Iterable<Float> columnWidths = ImmutableList.of(
                1.0f / 32, // TAG
                1.0f / 16, // IST
                1.0f / 32, // Start
                1.0f / 32, // End
                1.0f / 32, // Break
                1.0f / 32, // Work
                1.0f / 32, // KUG
                5.0f / 32,
                5.0f / 32
        );

        final Table.TableBuilder tableBuilder = table(mediaBox, columnWidths);

        final Row headline1 = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(detailHeader(printSetup, "Tag", 1, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "IST", 1, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "Beginn", 1, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "Ende", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Pause", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Arbeit", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "SW", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Projekt/Baustelle", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Bemerkung", 1, HorizontalAlignment.CENTER, TLR))
                .build();
        tableBuilder.addRow(headline1);

        final Iterable<PayrollMonthAttendance> attendances = printInfo.getAttendances();

        // Sorts ascending by day of month; Guava's immutableSortedCopy is stable, so entries
        // sharing a day keep their input order.
        final ImmutableList<PayrollMonthAttendance> attendancesSorted = Ordering
                .from((final PayrollMonthAttendance l,
                       final PayrollMonthAttendance r) -> Ordering
                        .natural()
                        .compare(l.getDayOfMonth(),
                                r.getDayOfMonth()))
                .immutableSortedCopy(attendances);

        for (final PayrollMonthAttendance item : attendancesSorted) {

            final EAttendanceDayType employeeDayType = item.getEmployeeDayType();

            final String day = Integer.toString(item.getDayOfMonth());
            // Day types in NO_PRINT yield an empty cell instead of a message lookup.
            final String employeeDayTypeString = (!Iterables.contains(NO_PRINT, employeeDayType))
                    ? messageService.get(employeeDayType)
                    : "";

            final String beginAsString = formatTime(item.getWorkStart());
            final String endAsString = formatTime(item.getWorkEnd());
            final String breakAsString = formatDuration(item.getBreakDuration());
            final String workAsString = formatDuration(item.getWorkDuration());
            // The bad-weather duration fills the column headed "SW".
            final String kugAsString = formatDuration(item.getBadWeatherDuration());

            final String constructionSite = StringUtils.trimToEmpty(item.getConstructionSite());
            final String remarks = StringUtils.trimToEmpty(item.getRemarks());

            // A single background color, chosen per attendance with DEFAULT_BG_COLOR_DETAILS as
            // the fallback, is applied to the row and to each of its cells so they match.
            final Color dayColor = attendanceBGColor(item, DEFAULT_BG_COLOR_DETAILS);

            final Row detail = Row.builder()
                    .backgroundColor(dayColor)
                    .add(descriptionCell(printFonts, detailsFontSize, day, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, employeeDayTypeString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, beginAsString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, endAsString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, breakAsString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, workAsString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, kugAsString, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, constructionSite, dayColor, HorizontalAlignment.LEFT))
                    .add(descriptionCell(printFonts, detailsFontSize, remarks, dayColor, HorizontalAlignment.LEFT))
                    .build();
            tableBuilder.addRow(detail);
        }

        return tableBuilder.build();
    }

}

/*
 * Renders one employee's monthly payroll slip as an A4 PDF and returns its bytes. generatePDF
 * opens the document and derives a PrintSetup from the company configuration and the payroll logo
 * settings. It then builds the header, footer and detail tables once each from the same
 * PayrollMonthSlipInfo. For each detail table it adds a page, draws the header and the details,
 * adds fill-up tables when the boolean print options ask for them, and pins the footer near the
 * bottom edge. apply fills the PDF metadata from the same info object, while table, cell, page and
 * sizing helpers are inherited.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthSlipItemPrintRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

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
import org.vandeseer.easytable.structure.Column;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.ImageCell;

/**
 * Payroll slip printer that plugs into the inherited print flow by supplying the document metadata
 * (apply) and the complete PDF rendering (generatePDF).
 */
@Log4j2
@Service
public class PayrollMonthSlipPrintService
        extends
        AbstractPrintService<PayrollMonthSlipInfo, PayrollMonthPrintConfiguration> {

    /**
     * Layout settings from which generatePDF picks the payroll-specific logo padding, logo height
     * and logo bytes.
     */
    private final PrintLayoutConfig printLayoutConfig;

    /**
     * The user, date/time and print helpers go to the superclass; footer() later uses the
     * inherited date/time helper to convert the release timestamp.
     */
    @Autowired
    public PayrollMonthSlipPrintService(final UserService userService,
                                        final DateTimeHelperService dateTimeHelperService,
                                        final PrintHelper printHelper,
                                        final PrintLayoutConfig printLayoutConfig) {
        super(userService, dateTimeHelperService, printHelper);
        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Mutates the given metadata object in place and returns that same instance; the print
     * configuration does not affect the result.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation,
                                       @NonNull final PayrollMonthSlipInfo printInfo,
                                       @NonNull final PayrollMonthPrintConfiguration printConfiguration) {

        final YearMonth yearMonth = printInfo.getYearMonth();
        // The month is zero-padded here (month 3 becomes 03), unlike the unpadded month shown in
        // the details table.
        final String yearMonthsAsString = String.format("%02d/%d", yearMonth.getMonthValue(), yearMonth.getYear());

        final String userFullName = printInfo.getEmployeeFullName();

        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("Lohnkarte: %s", yearMonthsAsString));
        documentInformation.setSubject(String.format("Mitarbeiter: %s", userFullName));

        return documentInformation;
    }

    /**
     * Builds the page header as a single two-column table, title on the left and company logo on
     * the right, wrapped in a one-element list for printHeader.
     */
    @Nonnull
    private List<Table> headers(@NonNull final PayrollMonthSlipInfo payrollMonthSlipInfo,
                                @NonNull final PDDocument document,
                                @NonNull final PDRectangle mediaBox,
                                @NonNull final PrintSetup printSetup)
            throws IOException {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final PDFont fontBold = printFonts.getBold();

        // The logo bytes come from the payroll logo buffer that generatePDF selected when building
        // the PrintSetup.
        final byte[] imageBuffer = printSetup.getLogoBuffer();

        // PDImageXObject.createFromByteArray detects the image format from the bytes and registers
        // the image with this document, so the header must be built with the same document it is
        // drawn into.
        final PDImageXObject pdImageXObject =
                PDImageXObject.createFromByteArray(document, imageBuffer, "");

        // trimToEmpty turns a missing contract name into an empty string, so the title then ends
        // in empty parentheses instead of failing.
        final String laborContractName = StringUtils.trimToEmpty(payrollMonthSlipInfo.getLaborContractName());

        // build a table for headers
        final Table.TableBuilder header1Builder =
                table(mediaBox, ImmutableList.of(0.8f, 0.2f));

        final String title = String.format("Lohnkarte gewerbliche Mitarbeiter (%s)", laborContractName);
        // The logo cell is centered both ways, and maxHeight keeps a tall logo from stretching the
        // header row beyond the configured logo height.
        final Row header1Row1 =
                Row
                        .builder()
                        .add(titleCell(printSetup, fontBold, title))
                        .add(                          //second column
                                ImageCell.builder()
                                        .horizontalAlignment(HorizontalAlignment.CENTER)
                                        .padding(0)
                                        .paddingLeft(printSetup.getLogoPaddingLeft())
                                        .verticalAlignment(VerticalAlignment.MIDDLE)
                                        .image(pdImageXObject)
                                        .maxHeight(printSetup.getLogoHeight())
                                        .borderWidth(NORMAL_BORDER_WIDTH)
                                        .build()
                        )
                        .build();

        header1Builder.addRow(header1Row1);

        final Table header = header1Builder.build();

        return ImmutableList.of(header);
    }

    /**
     * Builds the hours summary and release box shown at the bottom of every page. It has three
     * columns: remarks (80%), a label (10%) and an hour value (10%).
     */
    @Nonnull
    private Table footer(@NonNull final PayrollMonthSlipInfo payrollMonthSlipInfo,
                         @NonNull final PrintSetup printSetup,
                         @NonNull final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();

        // build a table for footer
        final Table.TableBuilder footerBuilder =
                table(mediaBox, ImmutableList.of(0.8f, 0.1f, 0.1f));

        final int printFontSize = printSetup.getDetailsFontSize();

        // Each category lookup falls back to zero, so a category missing from the aggregation
        // prints as zero hours rather than failing.
        final Map<EAggregatedAttendanceDayType, Duration> aggregation = payrollMonthSlipInfo.getAggregation();

        final Duration workingHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_WORK, Duration.ZERO);
        final String workingHoursAsString = durationAsHourString(workingHours);

        final Duration vacationHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_VACATION, Duration.ZERO);
        final String vacationHoursAsString = durationAsHourString(vacationHours);

        final Duration sickHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_SICK, Duration.ZERO);
        final String sickHoursAsString = durationAsHourString(sickHours);

        final Duration badWeatherHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, Duration.ZERO);
        final String badWeatherAsString = durationAsHourString(badWeatherHours);

        final Duration sickBadWeatherHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, Duration.ZERO);
        final String sickBadWeatherAsString = durationAsHourString(sickBadWeatherHours);

        // absent hours might be negative, so clamp them to zero
        final Duration absentHoursChild = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE, Duration.ZERO);
        final Duration absentHoursChildEffective =
                absentHoursChild.isNegative() ? Duration.ZERO : absentHoursChild; // just for safety

        // absent hours might be negative, so clamp them to zero
        final Duration absentHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_ABSENT, Duration.ZERO);
        final Duration absentHoursEffective =
                absentHours.isNegative() ? Duration.ZERO : absentHours; // just for safety

        // The clamped general absence and child sick leave are added and shown as one "Fehlzeit"
        // value; for example, 4h absent plus -2h child leave prints 4h, because the negative part
        // is replaced by zero.
        final String absentHoursAsString = durationAsHourString(absentHoursEffective.plus(absentHoursChildEffective));

        // banking holidays are added to the total
        final Duration bankingHolidayHours = aggregation.getOrDefault(EAggregatedAttendanceDayType.AGG_BANKING_HOLIDAYS, Duration.ZERO);

        // The total comes from durationSum over the whole aggregation plus the banking holidays.
        // Those holidays get no row of their own and only show up inside "Gesamt".
        final Duration sum = durationSum(aggregation)
                .plus(bankingHolidayHours);
        final String sumAsString = durationAsHourString(sum);


        // Null remarks and a null release user name become empty strings, so the cells always
        // receive text.
        final String remarks = StringUtils.trimToEmpty(payrollMonthSlipInfo.getRemarks());

        final boolean releaseState = payrollMonthSlipInfo.isReleaseState();

        final String releaseEmployeeFullName = StringUtils.trimToEmpty(payrollMonthSlipInfo.getReleasedByUserFullName());

        final LocalDateTime releaseDate = payrollMonthSlipInfo.getReleaseDate();

        // The release timestamp is converted with the date/time helper's convertToDestination
        // before being formatted.
        final String releaseDateTimeString = dateTimeAsString(releaseDate, dateTimeHelperService::convertToDestination);

        // Only the release flag decides the wording; when it is false, the release user and time
        // are not shown.
        final String remarksSignature =
                releaseState
                ? String.format(
                "Freigegeben durch %s am/um %s",
                releaseEmployeeFullName,
                releaseDateTimeString)
                : "Nicht freigegeben";

        // The first row opens the remarks column with the "Bemerkungen" label. Its border style,
        // and those of the two cells below it, differ (TLR, LR, LRB), so the left column looks
        // like one box.
        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, "Bemerkungen", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, TLR))
                        .add(descriptionCell(printFonts, printFontSize, "Arbeit", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", workingHoursAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        // The remarks cell spans one column and five rows (the Urlaub, Krank, SW, Krank-SW and
        // Fehlzeit rows). That is why the next four rows add only the two right-hand cells; adding
        // or removing a row there means changing this row span.
        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, remarks, 1, 5, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, LR))
                        .add(descriptionCell(printFonts, printFontSize, "Urlaub", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", vacationHoursAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, "Krank", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", sickHoursAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, "SW", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", badWeatherAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, "Krank-SW", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", sickBadWeatherAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, "Fehlzeit", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", absentHoursAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        // The last row puts the release signature under the spanned remarks cell, next to the
        // grand total.
        footerBuilder
                .addRow(Row.builder()
                        .add(descriptionCell(printFonts, printFontSize, remarksSignature, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, LRB))
                        .add(descriptionCell(printFonts, printFontSize, "Gesamt", DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, B))
                        .add(descriptionCell(printFonts, printFontSize, String.format("%s Std", sumAsString), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, B))
                        .build());

        return footerBuilder.build();
    }

    /**
     * Builds the whole PDF in memory. IOExceptions from PDFBox are rethrown as
     * UncheckedIOException, so callers see no checked exception.
     */
    @Override
    public byte[] generatePDF(
            @NonNull final PayrollMonthSlipInfo printInfo,
            @NonNull final PayrollMonthPrintConfiguration printConfiguration,
            @NonNull EPrintFontSize printFontSize,
            @NonNull final ConfigurationCompany configurationCompany) {

        // The media box is a fresh A4-sized rectangle used for every page and for all table width
        // calculations.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

        // try-with-resources closes the document after it has been saved to the byte stream,
        // including when drawing fails.
        try (final PDDocument document = document(printInfo, printConfiguration)) {

            // The payroll-specific padding, height and logo getters make the shared print setup
            // pick the payroll logo rather than another document's logo.
            final PrintSetup printSetup = PrintHelper.printSetup(printLayoutConfig, configurationCompany, printFontSize, document,
                    PrintLayoutConfig::getPayrollLogoPadding,
                    PrintLayoutConfig::getPayrollLogoHeight,
                    PrintLayoutConfig::getPayrollLogoBuffer);

            // These maximum sizes are the reference against which the drawn details table is
            // compared to decide whether fill-up tables are needed.
            final float maxDetailsWidth = maxDetailsWidth(mediaBox);
            final float maxDetailsHeight = maxDetailsHeight(mediaBox, 0, 0, 0);

            // Header and footer tables are built once and then drawn unchanged on each page.
            final List<Table> headers = headers(printInfo, document, mediaBox, printSetup);
            final Table footer = footer(printInfo, printSetup, mediaBox);

            final List<Table> details = details(printInfo, printSetup, mediaBox);

            // With no detail tables, a page is still added through printEmptyPage, with an empty
            // table list.
            if (details.isEmpty()) {
                // print empty page
                printEmptyPage(document, mediaBox, ImmutableList.of());
            } else {

                // Each details table gets its own page with the header and footer repeated.
                for (final Table detailsTable : details) {

                    final PDPage page = page(document, mediaBox);

                    // The content stream is closed at the end of each page iteration; PDFBox needs
                    // it closed before document.save writes the page.
                    try (final PDPageContentStream contentStream =
                                 new PDPageContentStream(document, page)) {

                        // printHeader returns the y position below the header. PDF coordinates
                        // grow upward from the bottom edge, so subtracting moves the drawing
                        // cursor down the page.
                        float yOffset = printHeader(contentStream, page, headers);

                        // A 10-point gap separates header and details; the table is drawn downward
                        // from startY at a left margin of 20.
                        yOffset -= 10;
                        TableDrawer.builder()
                                .page(page)
                                .contentStream(contentStream)
                                .startX(20f)
                                .startY(yOffset)
                                .table(detailsTable)
                                .build()
                                .draw();

                        // The measured size of the drawn details table is compared below with the
                        // maximum details area.
                        final float dataTableWidth = width(detailsTable);
                        final float dataTableHeight = height(detailsTable);

                        final ImmutableList.Builder<Column> filledUpColumnsBuilder = ImmutableList.builder();
                        // Fill-up only happens when FILL_UP_TABLE_ENABLED appears in the
                        // configuration's boolean print options.
                        final boolean fillUpTable = Iterables.contains(printConfiguration.getBooleanPrintOptions(), EBooleanPrintOption.FILL_UP_TABLE_ENABLED);

                        // When the details table is narrower than the maximum details width,
                        // beyond almostSame's tolerance, an extra table fills the gap to the
                        // right.
                        if (
                                fillUpTable // expecting a full page with details
                                        && !almostSame(dataTableWidth, maxDetailsWidth)
                        ) {
                            // The right-hand fill-up starts where the details table ends
                            // horizontally (20 plus its width) and at the same top y, so the two
                            // sit side by side.
                            final Table fillUpTableRight = fillUpTableRight(printSetup, detailsTable, mediaBox, maxDetailsHeight);
                            TableDrawer.builder()
                                    .page(page)
                                    .contentStream(contentStream)
                                    .startX(20f + dataTableWidth)
                                    .startY(yOffset)
                                    .table(fillUpTableRight)
                                    .build()
                                    .draw();
                            filledUpColumnsBuilder.addAll(fillUpTableRight.getColumns());
                        }

                        filledUpColumnsBuilder.build();

                        // The cursor moves to the bottom edge of the details table, so the fill-up
                        // table below starts directly under it.
                        yOffset -= detailsTable.getHeight();

                        // The same kind of check is done vertically: a details table shorter than
                        // the maximum details height gets a fill-up table underneath.
                        if (
                                fillUpTable // expecting a full page with details
                                        && !almostSame(dataTableHeight, maxDetailsHeight)
                        ) {
                            final Table fillUpTableBelow = fillUpTableBelow(printSetup, detailsTable, 3, maxDetailsHeight);
                            TableDrawer.builder()
                                    .page(page)
                                    .contentStream(contentStream)
                                    .startX(20f)
                                    .startY(yOffset)
                                    .table(fillUpTableBelow)
                                    .build()
                                    .draw();
                            // The cursor moves past the fill-up table plus another 10-point gap.
                            yOffset -= fillUpTableBelow.getHeight();
                            yOffset -= 10;
                        }

                        // The footer is drawn at a fixed position near the bottom of the page,
                        // independent of the cursor reached by the details.
                        yOffset -= printFooter(contentStream, page, footer);

                    }
                }
            }

            // The saved document is collected fully in memory and returned as one byte array.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);

            return outputStream.toByteArray();

        } catch (final IOException ioException) {
            // Both PDF building and saving failures end up here as an UncheckedIOException.
            throw new UncheckedIOException(ioException);
        }
    }

    /**
     * Draws the footer so that its bottom edge sits 30 points above the page bottom, whatever the
     * footer height.
     */
    private float printFooter(
            @NonNull final PDPageContentStream contentStream,
            @NonNull final PDPage page,
            @NonNull final Table footer) {

        page.getMediaBox();

        final float footerHeight = footer.getHeight();
        // Because easytable draws downward from startY, starting at 30 plus the footer height
        // places the bottom edge at y = 30; a 100-point footer starts at y = 130.
        float yOffset = 30f + footerHeight;

        TableDrawer
                .builder()
                .page(page)
                .contentStream(contentStream)
                .startX(20)
                .startY(yOffset)
                .table(footer)
                .build()
                .draw();

        // After subtracting the drawn height, the returned value is the footer's bottom y, which
        // is 30 for any footer height.
        yOffset -= footer.getHeight();

        return yOffset;
    }

    /**
     * Builds the item table: two headline rows, one row per slip item with hierarchical numbering,
     * and a closing row. Everything goes into a single table returned in a one-element list.
     */
    @Nonnull
    private List<Table> details(@NonNull final PayrollMonthSlipInfo printInfo,
                                @NonNull final PrintSetup printSetup,
                                @NonNull final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int detailsFontSize = printSetup.getDetailsFontSize();

        final Iterable<PayrollMonthSlipItemPrintRow> payrollMonthItemPrintRows = printInfo.getPayrollMonthSlipItemPrintRows();

        // The nine fractions add up to exactly 1 (0.0625 + 2 × 0.125 + 0.3125 + 3 × 0.0625 + 2 ×
        // 0.09375), so the table uses the full width; any change must keep that total.
        final Iterable<Float> columnWidths = ImmutableList.of(
                0.0625f, //  6,25
                0.125f,  // 12,5
                0.125f,  // 12,5
                0.3125f, // 31,25
                0.0625f, //  6,25
                0.0625f, //  6,25
                0.0625f, //  6,25
                0.09375f,//  9,375
                0.09375f //  9,375
        );

        final Table.TableBuilder tableBuilder = table(mediaBox, columnWidths);

        // Headline spans add up to nine columns (2+1+1+1+2+1+1), matching the width list. They do
        // not follow the detail row boundaries: for example, "Zeit" spans the unit and time
        // columns.
        final Row headline1 = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(detailHeader(printSetup, "Monat / Jahr", 2, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "Pers-Nr", 1, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "Name", 1, HorizontalAlignment.LEFT, TLR))
                .add(detailHeader(printSetup, "LA", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Zeit", 2, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Faktor", 1, HorizontalAlignment.CENTER, TLR))
                .add(detailHeader(printSetup, "Betrag", 1, HorizontalAlignment.CENTER, TLR))
                .build();

        final YearMonth yearMonth = printInfo.getYearMonth();
        // The month is printed unpadded here (3, not 03), unlike the title in apply.
        final String yearMonthsAsString = String.format("%s/%s", yearMonth.getMonthValue(), yearMonth.getYear());
        final String personalNumber = StringUtils.trimToEmpty(printInfo.getPersonalNumber());
        final String fullName = StringUtils.trimToEmpty(printInfo.getEmployeeFullName());

        final Row headline2 = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .add(detailHeader(printSetup, yearMonthsAsString, 2, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, personalNumber, 1, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, fullName, 1, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, "", 1, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, "", 2, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, "", 1, HorizontalAlignment.CENTER, LRB))
                .add(detailHeader(printSetup, "", 1, HorizontalAlignment.CENTER, LRB))
                .build();

        tableBuilder.addRow(headline1);
        tableBuilder.addRow(headline2);

        // The counters are mutable ints for the row numbering in the loop below; the loop is
        // single-threaded.
        final AtomicInteger rowNumber = new AtomicInteger();
        final AtomicInteger detailRowNumber = new AtomicInteger();

        for (PayrollMonthSlipItemPrintRow item : payrollMonthItemPrintRows) {

            // A null detail flag counts as false, so such an item is numbered as a main row.
            final boolean isDetail = Boolean.TRUE.equals(item.getDetailFlag());

            // A main row advances the main counter and restarts sub-numbering. Items main, detail,
            // detail, main, detail are numbered 1, 1.1, 1.2, 2, 2.1; a detail before any main row
            // would get 0.1.
            if (!isDetail) {
                rowNumber.incrementAndGet();
                detailRowNumber.set(0);
            }

            final String rowNumberAsString = Integer.toString(rowNumber.get());
            // The detail counter is advanced only for detail rows, so sub-numbers run
            // consecutively under the latest main row.
            final String detailRowNumberAsString = isDetail ? Integer.toString(detailRowNumber.incrementAndGet()) : "";
            final String rowNumberWithChild = isDetail ? String.format("%s.%s", rowNumberAsString, detailRowNumberAsString) : rowNumberAsString;

            final String name = item.getName();
            final String unit = item.getUnit();

            final String description = item.getDescription();
            final BigDecimal descriptionValue = item.getDescriptionValue();
            final String descriptionValueAsString = asString(descriptionValue, "", false);

            final Integer wageTypeNumber = item.getWageTypeNumber();
            final String wageTypeNumberAsString = asString(wageTypeNumber, "");

            final BigDecimal time = item.getTimes();
            final BigDecimal factor = item.getFactor();
            final BigDecimal amount = item.getValue();

            // compareTo ignores scale, so a time of 0.00 also counts as empty; the factor is then
            // blanked even if it has a value.
            final boolean hideFactorOnEmptyTime = null == time || 0 == time.compareTo(BigDecimal.ZERO);

            final String timeAsString = asString(time, "", false);
            final String factorAsString = hideFactorOnEmptyTime ? "" : asString(factor, "", false);
            final String amountAsString = asString(amount, "", false);

            // Description and value are joined with a space; when the value is null or zero, the
            // cell ends in a trailing space.
            final String concatenatedDescription = String.format("%s %s", description, descriptionValueAsString);

            // Cell spans here also add up to nine: number, a two-column name, the wide description
            // under "Name", wage type under "LA", unit and time under "Zeit", then factor and
            // amount. The paired TLB/TRB borders visually join name with description and unit with
            // time.
            final Row detail = Row.builder()
                    .backgroundColor(DETAIL_BG_COLOR_HEADER)
                    .add(descriptionCell(printFonts, detailsFontSize, rowNumberWithChild, 1, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, L))
                    .add(descriptionCell(printFonts, detailsFontSize, name, 2, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, TLB))
                    .add(descriptionCell(printFonts, detailsFontSize, concatenatedDescription, 1, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, TRB))
                    .add(descriptionCell(printFonts, detailsFontSize, wageTypeNumberAsString, 1, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.CENTER, ALL))
                    .add(descriptionCell(printFonts, detailsFontSize, unit, 1, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, TLB))
                    .add(descriptionCell(printFonts, detailsFontSize, timeAsString, 1, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT, TRB))
                    .add(descriptionCell(printFonts, detailsFontSize, factorAsString, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT))
                    .add(descriptionCell(printFonts, detailsFontSize, amountAsString, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.RIGHT))
                    .build();

            tableBuilder.addRow(detail);

        }

        // A single empty cell spanning all columns closes the table; with border T it draws only a
        // line along the top.
        tableBuilder.addRow(
                Row
                        .builder()
                        .backgroundColor(DETAIL_BG_COLOR_HEADER)
                        .add(detailHeader(printSetup, "", Iterables.size(columnWidths), HorizontalAlignment.LEFT, T))
                        .build());

        final Table table = tableBuilder.build();

        // Only one details table is produced, so generatePDF renders the whole item list on one
        // page.
        return ImmutableList.of(table);
    }

    /**
     * Prints an integer in plain decimal form, or the fallback when the value is null.
     */
    @Nonnull
    private String asString(@Nullable final Integer value, @NonNull final String fallback) {
        return null != value ? Integer.toString(value) : fallback;
    }

    /**
     * Formats a decimal through BigDecimalHelper. Null gives the fallback, and so does zero unless
     * printZero is true; with printZero false, an amount of 0.00 prints as the empty fallback.
     */
    @Nonnull
    private static String asString(
            @Nullable final BigDecimal value,
            @NonNull final String fallback,
            final boolean printZero) {
        // compareTo is used instead of equals so that zero with any scale (0, 0.0, 0.00) is
        // treated as zero.
        if (null != value && (0 != value.compareTo(BigDecimal.ZERO) || printZero)) {
            return BigDecimalHelper.asString(value);
        }
        return fallback;
    }

}

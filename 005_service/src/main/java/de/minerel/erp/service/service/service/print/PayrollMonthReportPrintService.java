/*
 * Renders a monthly payroll report for one employee as an A4 PDF and returns the file as bytes.
 * generatePDF opens a document through the base class and derives a print setup from the layout
 * config, the company and the requested font size. It builds two header tables, a footer table and
 * three detail tables, whose value columns are keyed INCENTIVE_WAGE, AUXILIARY_WAGE and
 * SQUAD_LEADER_BONUS. Each detail table has a title row, one row per input item and a totals row.
 * The detail tables are split into per-page groups, and each page draws the headers first and then
 * its tables stacked downward 10 points apart. apply fills the PDF title and subject from the
 * report month and the employee name.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportAuxiliaryPrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportIncentivePrintRow;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthReportSquadLeaderPrintRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;

/**
 * Spring service bean that inherits its cell, table, page, header and metadata helpers from
 * AbstractPrintService, which is typed with the report input and its print configuration. This
 * class adds only one final field. Every generatePDF call builds its own document, print setup and
 * tables in local variables, so nothing from one report is carried into the next through this
 * class.
 */
@Service
public class PayrollMonthReportPrintService
        extends AbstractPrintService<PayrollMonthReportInfo, PayrollMonthPrintConfiguration> {

    /**
     * Layout settings handed to PrintHelper.printSetup in generatePDF, together with the three
     * payroll-specific logo getters that are passed there as method references.
     */
    private final PrintLayoutConfig printLayoutConfig;

    @Autowired
    public PayrollMonthReportPrintService(
            @NonNull
            final UserService userService,
            @NonNull
            final DateTimeHelperService dateTimeHelperService,
            @NonNull
            final PrintHelper printHelper,
            final PrintLayoutConfig printLayoutConfig) {
        super(userService,
              dateTimeHelperService,
              printHelper);

        this.printLayoutConfig = printLayoutConfig;
    }

    /**
     * Writes the title, subject and keywords into the PDF document information and returns the
     * same object it received, changed in place rather than copied. The title is built from the
     * report month and the subject from the employee's full name.
     */
    @Override
    @Nonnull
    public PDDocumentInformation apply(
            @NonNull
            final PDDocumentInformation documentInformation,
            @NonNull
            final PayrollMonthReportInfo printInfo,
            @NonNull
            final PayrollMonthPrintConfiguration printConfiguration) {
        final YearMonth yearMonth = printInfo.getYearMonth();
        // %02d pads the month to two digits, so month 3 becomes 03, followed by a slash and the
        // year printed without padding.
        final String yearMonthsAsString = String.format("%02d/%d", yearMonth.getMonthValue(), yearMonth.getYear());
        printInfo.getEmployeeUserId();
        final String userFullName = printInfo.getEmployeeFullName();

        documentInformation.setKeywords("TODO");
        documentInformation.setTitle(String.format("Kostenstellen Report: %s",
                                                   yearMonthsAsString));
        // Unlike headers(), this method does not pass the name through trimToEmpty, so a null full
        // name shows up as the literal text null, because String.format renders a null argument
        // that way.
        documentInformation.setSubject(String.format("Mitarbeiter: %s",
                                                     userFullName));
        return documentInformation;
    }

    /**
     * Builds the tables printed at the top of every page and returns them in drawing order. The
     * first is a single line with the employee name and today's date; the second holds two
     * centered title lines. generatePDF adds up their heights to size the detail area, so any row
     * added here leaves less room for detail tables on every page and can raise the page count.
     */
    @Nonnull
    private List<Table> headers(
            @NonNull
            final PayrollMonthReportInfo payrollMonthReportInfo,
            @NonNull
            final PrintSetup printSetup,
            @NonNull
            final PDRectangle mediaBox)
            throws IOException {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int printFontSize = printSetup.getDetailsFontSize();

        // trimToEmpty turns null into an empty string and strips surrounding whitespace, so a
        // missing personal number or name leaves a blank cell or blank text instead of failing.
        final String employeePersonalNumber =
                StringUtils.trimToEmpty(payrollMonthReportInfo.getEmployeePersonalNumber());
        final String employeeFullName = StringUtils.trimToEmpty(payrollMonthReportInfo.getEmployeeFullName());

        // The printed date is the day the PDF is generated, not a date taken from the report data;
        // DATE_FORMAT comes from the base class.
        final String dateAsString = DATE_FORMAT.format(DateTimeHelper.today());
        @NonNull final YearMonth yearMonth = payrollMonthReportInfo.getYearMonth();
        // LLLL is the standalone full month name and yyyy the year. No locale is given, so the
        // JVM's default locale decides the language of the month word. The formatter needs a full
        // date, hence atEndOfMonth; any other day of the same month would print the same text.
        final DateTimeFormatter df = DateTimeFormatter.ofPattern("LLLL yyyy");
        final String yearMonthAsText = df.format(yearMonth.atEndOfMonth());

        // Relative widths for the four columns: label, name, date label and date. They are passed
        // to the inherited table helper together with the media box.
        final Table.TableBuilder header1Builder = table(
                mediaBox,
                ImmutableList.of(
                        0.10f,
                        0.80f,
                        0.10f,
                        0.10f));

        // Single row in which labels and values alternate: the label Bauleiter, the trimmed full
        // name, the label Datum and today's date. All four cells use the detail font size, the
        // details background and left alignment.
        header1Builder.addRow(Row.builder()
                                      .add(descriptionCell(printFonts,
                                                           printFontSize,
                                                           "Bauleiter:",
                                                           DEFAULT_BG_COLOR_DETAILS,
                                                           HorizontalAlignment.LEFT,
                                                           ImmutableList.of()))
                                      .add(descriptionCell(printFonts,
                                                           printFontSize,
                                                           employeeFullName,
                                                           DEFAULT_BG_COLOR_DETAILS,
                                                           HorizontalAlignment.LEFT,
                                                           ImmutableList.of()))
                                      .add(descriptionCell(printFonts,
                                                           printFontSize,
                                                           "Datum:",
                                                           DEFAULT_BG_COLOR_DETAILS,
                                                           HorizontalAlignment.LEFT,
                                                           ImmutableList.of()))
                                      .add(descriptionCell(printFonts,
                                                           printFontSize,
                                                           dateAsString,
                                                           DEFAULT_BG_COLOR_DETAILS,
                                                           HorizontalAlignment.LEFT,
                                                           ImmutableList.of()))
                                      .build());

        final Table header1 = header1Builder.build();
        // Three columns: the narrow empty outer cells of 0.10 on each side leave the middle 0.80
        // column for the title text, so the titles sit in the middle of the table.
        final Table.TableBuilder header2Builder = table(mediaBox,
                                                        ImmutableList.of(
                                                                0.10f,
                                                                0.80f,
                                                                0.10f));

        // First title line. The middle cell uses the headerCell overload that takes a column span
        // of 1 and centered alignment, while the outer cells use the short overload with empty
        // text.
        header2Builder.addRow(Row.builder()
                                      .add(headerCell(printSetup,
                                                      "",
                                                      ImmutableList.of()))
                                      .add(headerCell(printSetup,
                                                      String.format("Monatsbericht: %s",
                                                                    yearMonthAsText),
                                                      ImmutableList.of(),
                                                      1,
                                                      HorizontalAlignment.CENTER))
                                      .add(headerCell(printSetup,
                                                      "",
                                                      ImmutableList.of()))
                                      .build());

        // Second title line, built from the trimmed personal number and then the trimmed name in
        // parentheses. If both are missing it reads Bautrupp: followed by empty parentheses.
        header2Builder.addRow(Row.builder()
                                      .add(headerCell(printSetup,
                                                      "",
                                                      ImmutableList.of()))
                                      .add(headerCell(printSetup,
                                                      String.format("Bautrupp: %s (%s)",
                                                                    employeePersonalNumber,
                                                                    employeeFullName),
                                                      ImmutableList.of(),
                                                      1,
                                                      HorizontalAlignment.CENTER))
                                      .add(headerCell(printSetup,
                                                      "",
                                                      ImmutableList.of()))
                                      .build());

        final Table header2 = header2Builder.build();

        // The order of this list matters: generatePDF passes it to printHeader and sums the
        // heights of every entry to get the header height.
        return ImmutableList.of(header1,
                                header2);
    }

    /**
     * Builds a two-column table with each column taking half the width. The first row is empty,
     * and only its left cell gets the B border list. The second row puts the centered label
     * Datum/Unterschrift under that left cell. Both right-hand cells stay empty. generatePDF
     * measures this table to reserve room on each page and hands it to writeMeta; printFooter can
     * draw it at the bottom of a page.
     */
    @Nonnull
    private Table footer(
            @NonNull
            final PrintSetup printSetup,
            @NonNull
            final PDRectangle mediaBox) {
        final PrintFonts printFonts = printSetup.getPrintFonts();
        final Table.TableBuilder footerBuilder = table(mediaBox,
                                                       ImmutableList.of(
                                                               0.50f,
                                                               0.50f));

        final int printFontSize = printSetup.getDetailsFontSize();
        // The empty first row leaves space above the label. Its left cell alone is given the B
        // border list, and the right cell gets an empty list.
        footerBuilder.addRow(Row.builder()
                                     .add(descriptionCell(printFonts,
                                                          printFontSize,
                                                          "",
                                                          DEFAULT_BG_COLOR_DETAILS,
                                                          HorizontalAlignment.LEFT,
                                                          B))
                                     .add(descriptionCell(printFonts,
                                                          printFontSize,
                                                          "",
                                                          DEFAULT_BG_COLOR_DETAILS,
                                                          HorizontalAlignment.LEFT,
                                                          ImmutableList.of()))
                                     .build());
        footerBuilder.addRow(Row.builder()
                                     .add(descriptionCell(printFonts,
                                                          printFontSize,
                                                          "Datum/Unterschrift",
                                                          DEFAULT_BG_COLOR_DETAILS,
                                                          HorizontalAlignment.CENTER,
                                                          ImmutableList.of()))
                                     .add(descriptionCell(printFonts,
                                                          printFontSize,
                                                          "",
                                                          DEFAULT_BG_COLOR_DETAILS,
                                                          HorizontalAlignment.LEFT,
                                                          ImmutableList.of()))
                                     .build());

        return footerBuilder.build();
    }

    /**
     * Produces the complete PDF as a byte array. It opens the document, derives the print setup
     * and builds the headers and footer. It measures them to get the height left for details,
     * builds the detail tables, splits them over pages and draws each page. It then writes
     * metadata and saves. Any IOException along the way, including one raised while saving, is
     * rethrown as UncheckedIOException, and the document is closed in both the success and the
     * failure case.
     */
    @Override
    public byte[] generatePDF(@NonNull
                              final PayrollMonthReportInfo printInfo,
                              @NonNull
                              final PayrollMonthPrintConfiguration printConfiguration,
                              @NonNull
                              EPrintFontSize printFontSize,
                              @NonNull
                              final ConfigurationCompany configurationCompany) {
        // A fresh A4 portrait rectangle in PDF points. It is used for every page and as the basis
        // for all table widths and height limits in this method.
        final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getWidth(),
                                                     PDRectangle.A4.getHeight());
        // try-with-resources closes the document only after its bytes have been saved below. It
        // also closes the document when building or drawing throws.
        try (final PDDocument document = document(printInfo,
                                                  printConfiguration)) {
            // The three method references pick the payroll-specific logo padding, height and
            // buffer out of the layout config. The resulting setup supplies the fonts and the
            // detail font size used by every table below.
            final PrintSetup printSetup = PrintHelper.printSetup(this.printLayoutConfig,
                                                                 configurationCompany,
                                                                 printFontSize,
                                                                 document,
                                                                 PrintLayoutConfig::getPayrollLogoPadding,
                                                                 PrintLayoutConfig::getPayrollLogoHeight,
                                                                 PrintLayoutConfig::getPayrollLogoBuffer);

            // Headers and footer are built before any page exists, because their heights are
            // needed to work out how much vertical space the detail tables may use.
            final List<Table> headers = headers(printInfo,
                                                printSetup,
                                                mediaBox);

            final Table footer = footer(printSetup,
                                        mediaBox);

            // Total header height, starting from 0.0f and adding each table's height. For example,
            // header tables 20 and 45 high give 65.
            final float headerHeight = headers.stream()
                                              .map(AbstractPrintService::height)
                                              .reduce(0.0f,
                                                      Float::sum);
            final float footerHeight = height(footer);
            maxDetailsWidth(mediaBox);
            // Vertical space left for detail tables on one page. The inherited helper derives it
            // from the page size, the summed header height, the footer height and a last argument
            // of 0.
            final float maxDetailsHeight = maxDetailsHeight(mediaBox,
                                                            headerHeight,
                                                            footerHeight,
                                                            0);

            // details returns its three tables, each with at least a title row and a totals row,
            // even when every input list is empty.
            final List<Table> details = details(printInfo,
                                                printConfiguration,
                                                printSetup,
                                                mediaBox);
            // When there are no tables, a single page is printed with an empty table list. This
            // branch does not call writeMeta.
            if (details.isEmpty()) {
                printEmptyPage(document,
                               mediaBox,
                               ImmutableList.of());
            } else {
                // Groups the detail tables into one list per page, using maxDetailsHeight, the
                // value 2 and a 10.0f gap; 10 is also the spacing the drawing loop below puts
                // before and between tables. Each inner list is drawn on a page of its own.
                final Iterable<Iterable<Table>> pagedTables = splitVertically(details,
                                                                              2,
                                                                              maxDetailsHeight,
                                                                              10.0f);
                for (final Iterable<Table> tablesOnPage : pagedTables) {

                    // Each page gets its own content stream. try-with-resources closes it before
                    // the next page is created and before the document is saved, and PDFBox needs
                    // the stream closed for the page content to be written.
                    final PDPage page = page(document,
                                             mediaBox);
                    try (PDPageContentStream contentStream = new PDPageContentStream(document,
                                                                                     page)) {
                        // printHeader draws the header tables on this page, and the y value it
                        // returns is where the detail tables begin, less the 10-point gap. PDF y
                        // grows upward from the bottom edge, so moving down the page means
                        // subtracting.
                        float yOffset = printHeader(contentStream,
                                                    page,
                                                    headers);

                        // Create and render the new table
                        yOffset = yOffset - 10;
                        // Tables are drawn at x = 20, each starting with its top edge at yOffset;
                        // afterwards yOffset drops by the table's height plus 10. Starting at 700
                        // with tables 120 and 80 high, the second table starts at 570 and the
                        // offset ends at 480.
                        for (Table table : tablesOnPage) {
                            TableDrawer.builder()
                                       .page(page)
                                       .contentStream(contentStream)
                                       .startX(20f)
                                       .startY(yOffset)
                                       .table(table)
                                       .build()
                                       .draw();
                            yOffset -= table.getHeight();
                            yOffset = yOffset - 10;
                        }
                    }
                }

                // writeMeta is called once, after every page has been created and drawn, and
                // receives the setup, the document and the footer table.
                writeMeta(printSetup,
                          document,
                          footer);
            }

            // Write PDF to bytes
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // save writes the whole document into the in-memory stream. toByteArray returns a copy
            // of its buffer, so the array stays valid after the document is closed at the end of
            // the try block.
            document.save(outputStream);
            return outputStream.toByteArray();
        } catch (final IOException e) {
            // On an IOException generation fails and the cause is passed on to the caller as an
            // unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Draws the footer table at x = 20 near the bottom of a page and returns the y of its lower
     * edge. The table is drawn downward from its top edge, so the start is MARGIN_FOOTER_BOTTOM
     * plus the footer height. With a footer 40 high it starts 40 above the margin, and the
     * returned value equals MARGIN_FOOTER_BOTTOM.
     */
    private float printFooter(
            @NonNull
            final PDPageContentStream contentStream,
            @NonNull
            final PDPage page,
            @NonNull
            final Table footer) {

        page.getMediaBox();

        final float footerHeight = footer.getHeight();

        // Create and render the footer
        float yOffset = MARGIN_FOOTER_BOTTOM + footerHeight;

        // footer
        TableDrawer.builder()
                   .page(page)
                   .contentStream(contentStream)
                   .startX(20f)
                   .startY(yOffset)
                   .table(footer)
                   .build()
                   .draw();
        // Subtracting the height again gives the lower edge of the drawn footer, which is the
        // margin value itself.
        yOffset = yOffset - footer.getHeight();

        return yOffset;
    }

    /**
     * Builds the three detail tables in a fixed order and returns them as an immutable list. Each
     * table follows the same pattern: a title row, one row per item numbered by its own counter,
     * and a totals row. The total is worked out by streaming the same rows a second time. Every
     * input is therefore iterated twice and must yield the same items on both passes, or the total
     * will not match the printed rows.
     */
    @Nonnull
    private List<Table> details(
            @NonNull
            final PayrollMonthReportInfo printInfo,
            @NonNull
            final PayrollMonthPrintConfiguration printConfiguration,
            @NonNull
            final PrintSetup printSetup,
            @NonNull
            final PDRectangle mediaBox) {

        final PrintFonts printFonts = printSetup.getPrintFonts();
        final int detailsFontSize = printSetup.getDetailsFontSize();

        final ImmutableList.Builder<Table> allTablesBuilder = ImmutableList.builder();

        // Relative widths for the seven columns, in the same order as the title row. They add up
        // to exactly 1.0.
        final Iterable<Float> incentiveWidths = ImmutableList.of(
                0.0625f,  // #
                0.2500f,  // Name
                0.0625f,  // PNR
                0.0625f,  // KST
                0.1875f,  // Angebot
                0.1250f,  // Leistungslohn
                0.2500f   // Bemerkung
        );
        final Table.TableBuilder incentiveTableBuilder = table(mediaBox,
                                                               incentiveWidths);

        // Title row. Every cell uses the TLR border list and a span of 1. The first three titles
        // are left aligned and the rest centered, on a DETAIL_BG_COLOR_HEADER row background.
        incentiveTableBuilder.addRow(Row.builder()
                                             .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                             .add(detailHeader(printSetup,
                                                               "#",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Name",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "PNR",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "KST",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Angebot",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Leistungslohn",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Bemerkung",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .build());

        final Iterable<PayrollMonthReportIncentivePrintRow> payrollMonthReportIncentivePrintRows =
                printInfo.getPayrollMonthReportIncentivePrintRows();
        // The counter starts at 0 and getAndIncrement returns the value before incrementing, so
        // the items are numbered 0, 1, 2 in iteration order. The same string also serves as the
        // row identifier passed to valueCell.
        final AtomicInteger incentiveRowNumber = new AtomicInteger();
        for (@Nonnull
             final PayrollMonthReportIncentivePrintRow item : payrollMonthReportIncentivePrintRows) {

            final String rowNumber = Integer.toString(incentiveRowNumber.getAndIncrement());
            final String senderEmployeeFullName =
                    StringUtils.trimToEmpty(item.getSenderEmployeeFullName());
            final String senderEmployeePersonalNumber =
                    Integer.toString(item.getSenderEmployeePersonalNumber());
            final String senderEmployeeCostCenter =
                    StringUtils.trimToEmpty(item.getSenderEmployeeCostCenter());
            // The printed cells show the recipient's name, personal number and cost center.
            // trimToEmpty turns a null name or cost center into a blank cell.
            final String recipientEmployeeFullName =
                    StringUtils.trimToEmpty(item.getRecipientEmployeeFullName());
            final String recipientEmployeePersonalNumber =
                    Integer.toString(item.getRecipientEmployeePersonalNumber());
            final String recipientEmployeeCostCenter =
                    StringUtils.trimToEmpty(item.getRecipientEmployeeCostCenter());
            final String quotationNumber =
                    StringUtils.trimToEmpty(item.getQuotationNumber());

            final String remarks = StringUtils.trimToEmpty(item.getRemarks());

            // A null value counts as zero, and the totals stream below uses the same fallback, so
            // rows and total agree. Values 12.50, null and 7.50 count as 12.50, 0 and 7.50 and add
            // up to 20.00.
            final BigDecimal value = MoreObjects.firstNonNull(item.getValue(),
                                                              BigDecimal.ZERO);

            // Data rows keep DETAIL_BG_COLOR_HEADER as the row background, while each cell gets
            // DEFAULT_BG_COLOR_DETAILS and the ALL border list. The value goes through valueCell
            // with the row number, the key INCENTIVE_WAGE and EValueSource.WAGE, and is right
            // aligned.
            incentiveTableBuilder.addRow(Row.builder()
                                                 .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      rowNumber,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      recipientEmployeeFullName,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      recipientEmployeePersonalNumber,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      recipientEmployeeCostCenter,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      quotationNumber,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(valueCell(printFonts.getRegular(),
                                                                detailsFontSize,
                                                                rowNumber,
                                                                "INCENTIVE_WAGE",
                                                                value,
                                                                EValueSource.WAGE,
                                                                HorizontalAlignment.RIGHT,
                                                                ALL,
                                                                ImmutableList.of()))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      remarks,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .build());
        }

        // Second pass over the same rows to total the values. BigDecimal addition keeps the larger
        // scale of its operands, so 12.5 plus 7.50 gives 20.00.
        final BigDecimal incentiveWageSum = Streams.stream(payrollMonthReportIncentivePrintRows)
                                                   .map(PayrollMonthReportIncentivePrintRow::getValue)
                                                   .map(value -> MoreObjects.firstNonNull(value,
                                                                                          BigDecimal.ZERO))
                                                   .reduce(BigDecimal.ZERO,
                                                           BigDecimal::add);

        // Totals row: four empty cells with the T border list, then Gesamt under the Angebot
        // column and the sum under Leistungslohn, with overall_value in place of a row number,
        // then an empty remarks cell. Its seven cells match the seven widths.
        incentiveTableBuilder.addRow(Row.builder()
                                             .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "Gesamt:",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  ALL))
                                             .add(valueCell(printFonts.getRegular(),
                                                            detailsFontSize,
                                                            "overall_value",
                                                            "INCENTIVE_WAGE",
                                                            incentiveWageSum,
                                                            EValueSource.WAGE,
                                                            HorizontalAlignment.RIGHT,
                                                            ALL,
                                                            ImmutableList.of()))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .build());
        allTablesBuilder.add(incentiveTableBuilder.build());

        // Nine columns whose widths also add up to 1.0. Anzahl and Betrag each take 0.0625 of the
        // width.
        final Iterable<Float> auxiliaryWidths = ImmutableList.of(
                0.0625f,  // #
                0.2500f,  // Name
                0.0625f,  // PNR
                0.0625f,  // KST
                0.1875f,  // Lohnart
                0.0625f,  // Einheit
                0.0625f,  // Anzahl
                0.0625f,  // Betrag
                0.2500f   // Bemerkung
        );
        final Table.TableBuilder auxiliaryTableBuilder = table(mediaBox,
                                                               auxiliaryWidths);

        auxiliaryTableBuilder.addRow(Row.builder()
                                             .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                             .add(detailHeader(printSetup,
                                                               "#",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Name",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "PNR",
                                                               1,
                                                               HorizontalAlignment.LEFT,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "KST",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Lohnart",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Einheit",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Anzahl",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Betrag",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .add(detailHeader(printSetup,
                                                               "Bemerkung",
                                                               1,
                                                               HorizontalAlignment.CENTER,
                                                               TLR))
                                             .build());

        final Iterable<PayrollMonthReportAuxiliaryPrintRow> payrollMonthReportAuxiliaryPrintRows =
                printInfo.getPayrollMonthReportAuxiliaryPrintRows();
        // A separate counter, so the numbering of this table starts again at 0.
        final AtomicInteger auxiliaryRowNumber = new AtomicInteger();
        for (@Nonnull
             final PayrollMonthReportAuxiliaryPrintRow item : payrollMonthReportAuxiliaryPrintRows) {

            final String rowNumber = Integer.toString(auxiliaryRowNumber.getAndIncrement());

            final String fromEmployeeFullName =
                    StringUtils.trimToEmpty(item.getFromEmployeeFullName());
            final String fromEmployeePersonalNumber =
                    Integer.toString(item.getFromEmployeePersonalNumber());
            final String fromEmployeeCostCenter =
                    StringUtils.trimToEmpty(item.getFromEmployeeCostCenter());

            // Type name and unit fill the Lohnart and Einheit columns and leave a blank cell when
            // they are null.
            final String payrollItemTypeName = StringUtils.trimToEmpty(item.getPayrollItemTypeName());
            final String payrollItemTypeUnit = StringUtils.trimToEmpty(item.getPayrollItemTypeUnit());

            final String remarks = StringUtils.trimToEmpty(item.getRemarks());

            // value holds the item's amount and is printed under Anzahl, while valueX holds the
            // item's value and is printed under Betrag. Both fall back to zero when null.
            final BigDecimal value = MoreObjects.firstNonNull(item.getAmount(),
                                                              BigDecimal.ZERO);

            final BigDecimal valueX = MoreObjects.firstNonNull(item.getValue(),
                                                               BigDecimal.ZERO);

            // The two value cells sit next to each other: first the amount with key
            // AUXILIARY_WAGE_ITEM, then the value with key AUXILIARY_WAGE, both using
            // EValueSource.WAGE and right alignment.
            auxiliaryTableBuilder.addRow(Row.builder()
                                                 .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      rowNumber,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      fromEmployeeFullName,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      fromEmployeePersonalNumber,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      fromEmployeeCostCenter,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      payrollItemTypeName,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      payrollItemTypeUnit,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .add(valueCell(printFonts.getRegular(),
                                                                detailsFontSize,
                                                                rowNumber,
                                                                "AUXILIARY_WAGE_ITEM",
                                                                value,
                                                                EValueSource.WAGE,
                                                                HorizontalAlignment.RIGHT,
                                                                ALL,
                                                                ImmutableList.of()))
                                                 .add(valueCell(printFonts.getRegular(),
                                                                detailsFontSize,
                                                                rowNumber,
                                                                "AUXILIARY_WAGE",
                                                                valueX,
                                                                EValueSource.WAGE,
                                                                HorizontalAlignment.RIGHT,
                                                                ALL,
                                                                ImmutableList.of()))
                                                 .add(descriptionCell(printFonts,
                                                                      detailsFontSize,
                                                                      remarks,
                                                                      DEFAULT_BG_COLOR_DETAILS,
                                                                      HorizontalAlignment.LEFT,
                                                                      ALL))
                                                 .build());
        }

        // Only getValue is summed here, which matches the Betrag column; the amounts in the Anzahl
        // column get no total.
        final BigDecimal auxiliaryWageValueSum = Streams.stream(payrollMonthReportAuxiliaryPrintRows)
                                                        .map(PayrollMonthReportAuxiliaryPrintRow::getValue)
                                                        .map(value -> MoreObjects.firstNonNull(value,
                                                                                               BigDecimal.ZERO))
                                                        .reduce(BigDecimal.ZERO,
                                                                BigDecimal::add);

        // Six empty cells with the T border list, then Gesamt under Anzahl, the total under Betrag
        // with key AUXILIARY_WAGE, and an empty remarks cell: nine cells for nine columns.
        auxiliaryTableBuilder.addRow(Row.builder()
                                             .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "Gesamt:",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  ALL))
                                             .add(valueCell(printFonts.getRegular(),
                                                            detailsFontSize,
                                                            "overall_value",
                                                            "AUXILIARY_WAGE",
                                                            auxiliaryWageValueSum,
                                                            EValueSource.WAGE,
                                                            HorizontalAlignment.RIGHT,
                                                            ALL,
                                                            ImmutableList.of()))
                                             .add(descriptionCell(printFonts,
                                                                  detailsFontSize,
                                                                  "",
                                                                  DEFAULT_BG_COLOR_DETAILS,
                                                                  HorizontalAlignment.LEFT,
                                                                  T))
                                             .build());
        allTablesBuilder.add(auxiliaryTableBuilder.build());

        // Five columns. The last one, Anzahl, holds each item's amount.
        final Iterable<Float> squadLeaderBonusWidths = ImmutableList.of(
                0.0625f,  // #
                0.2500f,  // Name
                0.1250f,  // PNR
                0.1250f,  // Datum
                0.2500f   // Anzahl
        );
        final Table.TableBuilder squadLeaderBonusBuilder = table(mediaBox,
                                                                 squadLeaderBonusWidths);

        squadLeaderBonusBuilder.addRow(Row.builder()
                                               .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                               .add(detailHeader(printSetup,
                                                                 "#",
                                                                 1,
                                                                 HorizontalAlignment.LEFT,
                                                                 TLR))
                                               .add(detailHeader(printSetup,
                                                                 "Name",
                                                                 1,
                                                                 HorizontalAlignment.LEFT,
                                                                 TLR))
                                               .add(detailHeader(printSetup,
                                                                 "PNR",
                                                                 1,
                                                                 HorizontalAlignment.LEFT,
                                                                 TLR))
                                               .add(detailHeader(printSetup,
                                                                 "Datum",
                                                                 1,
                                                                 HorizontalAlignment.CENTER,
                                                                 TLR))
                                               .add(detailHeader(printSetup,
                                                                 "Anzahl",
                                                                 1,
                                                                 HorizontalAlignment.CENTER,
                                                                 TLR))
                                               .build());

        final Iterable<PayrollMonthReportSquadLeaderPrintRow> payrollMonthReportSquadLeaderPrintRows =
                printInfo.getPayrollMonthReportSquadLeaderPrintRows();
        // Its own counter, so the rows of this table are numbered from 0 as well.
        final AtomicInteger squadLeaderRowNumber = new AtomicInteger();
        for (@Nonnull
             final PayrollMonthReportSquadLeaderPrintRow item : payrollMonthReportSquadLeaderPrintRows) {

            final String rowNumber = Integer.toString(squadLeaderRowNumber.getAndIncrement());
            final String fromEmployeeFullName =
                    StringUtils.trimToEmpty(item.getFromEmployeeFullName());
            final String fromEmployeePersonalNumber =
                    Integer.toString(item.getFromEmployeePersonalNumber());
            final String fromEmployeeCostCenter =
                    StringUtils.trimToEmpty(item.getFromEmployeeCostCenter());

            // The date cell goes through asString(LocalDate), which formats the date with
            // DATE_FORMAT or leaves the cell blank when the date is null.
            final LocalDate date = item.getDate();
            final String dateRangeAsString = asString(date);

            // A null amount counts as zero, both here and in the total below.
            final BigDecimal amount = MoreObjects.firstNonNull(item.getAmount(),
                                                               BigDecimal.ZERO);

            // Unlike the other two tables, the amount cell uses the key AMOUNT and
            // EValueSource.AMOUNT instead of WAGE.
            squadLeaderBonusBuilder.addRow(Row.builder()
                                                   .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                                   .add(descriptionCell(printFonts,
                                                                        detailsFontSize,
                                                                        rowNumber,
                                                                        DEFAULT_BG_COLOR_DETAILS,
                                                                        HorizontalAlignment.LEFT,
                                                                        ALL))
                                                   .add(descriptionCell(printFonts,
                                                                        detailsFontSize,
                                                                        fromEmployeeFullName,
                                                                        DEFAULT_BG_COLOR_DETAILS,
                                                                        HorizontalAlignment.LEFT,
                                                                        ALL))
                                                   .add(descriptionCell(printFonts,
                                                                        detailsFontSize,
                                                                        fromEmployeePersonalNumber,
                                                                        DEFAULT_BG_COLOR_DETAILS,
                                                                        HorizontalAlignment.LEFT,
                                                                        ALL))
                                                   .add(descriptionCell(printFonts,
                                                                        detailsFontSize,
                                                                        dateRangeAsString,
                                                                        DEFAULT_BG_COLOR_DETAILS,
                                                                        HorizontalAlignment.LEFT,
                                                                        ALL))
                                                   .add(valueCell(printFonts.getRegular(),
                                                                  detailsFontSize,
                                                                  rowNumber,
                                                                  "AMOUNT",
                                                                  amount,
                                                                  EValueSource.AMOUNT,
                                                                  HorizontalAlignment.RIGHT,
                                                                  ALL,
                                                                  ImmutableList.of()))
                                                   .build());
        }

        // Sum of the amounts, with null counted as zero, taken over a second pass of the same
        // rows.
        final BigDecimal squadLeaderBonusSum = Streams.stream(payrollMonthReportSquadLeaderPrintRows)
                                                      .map(PayrollMonthReportSquadLeaderPrintRow::getAmount)
                                                      .map(amount -> MoreObjects.firstNonNull(amount,
                                                                                              BigDecimal.ZERO))
                                                      .reduce(BigDecimal.ZERO,
                                                              BigDecimal::add);

        // Three empty T-bordered cells, then Gesamt under Datum and the total under Anzahl. The
        // total uses the key SQUAD_LEADER_BONUS and EValueSource.IGNORE, while each data row uses
        // AMOUNT.
        squadLeaderBonusBuilder.addRow(Row.builder()
                                               .backgroundColor(DETAIL_BG_COLOR_HEADER)
                                               .add(descriptionCell(printFonts,
                                                                    detailsFontSize,
                                                                    "",
                                                                    DEFAULT_BG_COLOR_DETAILS,
                                                                    HorizontalAlignment.LEFT,
                                                                    T))
                                               .add(descriptionCell(printFonts,
                                                                    detailsFontSize,
                                                                    "",
                                                                    DEFAULT_BG_COLOR_DETAILS,
                                                                    HorizontalAlignment.LEFT,
                                                                    T))
                                               .add(descriptionCell(printFonts,
                                                                    detailsFontSize,
                                                                    "",
                                                                    DEFAULT_BG_COLOR_DETAILS,
                                                                    HorizontalAlignment.LEFT,
                                                                    T))
                                               .add(descriptionCell(printFonts,
                                                                    detailsFontSize,
                                                                    "Gesamt:",
                                                                    DEFAULT_BG_COLOR_DETAILS,
                                                                    HorizontalAlignment.LEFT,
                                                                    ALL))
                                               .add(valueCell(printFonts.getRegular(),
                                                              detailsFontSize,
                                                              "overall_value",
                                                              "SQUAD_LEADER_BONUS",
                                                              squadLeaderBonusSum,
                                                              EValueSource.IGNORE,
                                                              HorizontalAlignment.RIGHT,
                                                              ALL,
                                                              ImmutableList.of()))
                                               .build());
        allTablesBuilder.add(squadLeaderBonusBuilder.build());

        // The order of this list decides the order in which the tables are split into pages and
        // drawn.
        return allTablesBuilder.build();
    }

    /**
     * Returns the decimal text of a nullable Integer, or the given fallback when it is null. Zero
     * is printed as 0 and is not replaced.
     */
    @Nonnull
    private String asString(
            @Nullable
            final Integer value,
            @NonNull
            final String fallback) {
        return null != value
                ? Integer.toString(value)
                : fallback;
    }

    /**
     * Formats a nullable date with the inherited DATE_FORMAT. A null date gives an empty string,
     * so the cell is blank instead of failing.
     */
    @Nonnull
    private static String asString(
            @Nullable
            final LocalDate value) {
        return null != value
                ? DATE_FORMAT.format(value)
                : StringUtils.EMPTY;
    }

    /**
     * Returns the fallback for null, and also for zero unless printZero is true; any other value
     * is formatted by BigDecimalHelper. The zero test uses compareTo, which ignores scale, so 0.00
     * counts as zero just like 0. With printZero false both give the fallback, with printZero true
     * both are formatted, and 0.01 is formatted either way.
     */
    @Nonnull
    private static String asString(
            @Nullable
            final BigDecimal value,
            @NonNull
            final String fallback,
            final boolean printZero) {
        return null != value && (0 != value.compareTo(BigDecimal.ZERO) || printZero)
                ? BigDecimalHelper.asString(value)
                : fallback;
    }
}

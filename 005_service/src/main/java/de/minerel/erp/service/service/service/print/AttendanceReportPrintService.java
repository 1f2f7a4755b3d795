/*
 * Renders a monthly attendance report for one cost center as a landscape A4 PDF and returns the
 * saved bytes. generatePDF builds three easytable tables: a one-row header, a details grid with
 * two rows per employee and one column per calendar day, and a footer of month totals. The
 * inherited printPlan then maps the details table onto numbered pages. Each planned page gets the
 * header followed by its planned tables, and the footer goes on the last planned page if it still
 * fits above the bottom margin, otherwise on one extra page. Page numbers are written once all
 * pages exist, and apply fills the PDF title and subject from the same report info.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.DateRange;
import de.minerel.erp.service.helper.DurationHelper;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportInfo;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintAggregationRow;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandardRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.EPayrollItemUnit;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;

/**
 * Spring service that specializes the generic print base class for AttendanceReportInfo with
 * AttendanceReportPrintConfiguration. Constants such as MARGIN_BETWEEN_TABLES, the border sets and
 * the colors are used unqualified without an import, so they come from the inherited base class.
 */
@SuppressWarnings({"Duplicates", "UnusedAssignment"})
@Service
public class AttendanceReportPrintService
  extends AbstractPrintService<AttendanceReportInfo, AttendanceReportPrintConfiguration>
{

  // Day types whose calendar cells are drawn in the bold font in both employee rows. Every other
  // type, including UNKNOWN, uses the regular font.
  private static final Set<EAttendanceDayType> BOLD_ATTENDANCE_TYPES = ImmutableSet.of(EAttendanceDayType.ABSENT);

  // Kept for the payroll logo lookups that generatePDF passes to PrintHelper.printSetup; the other
  // three dependencies are handed to the base class.
  private final PrintLayoutConfig printLayoutConfig;

  @Autowired
  public AttendanceReportPrintService(
    final UserService userService,
    final DateTimeHelperService dateTimeHelperService,
    final PrintHelper printHelper,
    final PrintLayoutConfig printLayoutConfig
  )
  {

    super(userService, dateTimeHelperService, printHelper);
    this.printLayoutConfig = printLayoutConfig;
  }

  // Fills the PDF metadata from the report info and returns the same instance it was given. The
  // title holds the month as month/year with no zero padding, so March renders as 3/ followed by
  // the year. The subject names the manager and the employee from their full-name fields.
  @SuppressWarnings("Duplicates")
  @Nonnull
  @Override
  public PDDocumentInformation apply(
    @NonNull final PDDocumentInformation documentInformation,
    @NonNull final AttendanceReportInfo printInfo,
    @NonNull final AttendanceReportPrintConfiguration printConfiguration
  )
  {

    final YearMonth yearMonth = printInfo.getYearMonth();
    final String yearMonthsAsString = String.format("%s/%s", yearMonth.getMonthValue(), yearMonth.getYear());
    printInfo.getUserId();
    final String userFullName = printInfo.getUserFullName();
    printInfo.getManagerId();
    final String managerFullName = printInfo.getManagerFullName();
    final String title = String.format("Monatsbericht: %s", yearMonthsAsString);
    final String subject = String.format("Bauleiter: %s, Mitarbeiter: %s", managerFullName, userFullName);
    final String keywords = "TODO";

    documentInformation.setKeywords(keywords);
    documentInformation.setTitle(title);
    documentInformation.setSubject(subject);
    return documentInformation;
  }

  // Builds the whole report and returns the saved PDF as bytes. The order matters: the header and
  // footer heights must be known before the two height limits for the page plan can be computed.
  // The plan must exist before any page is drawn, and page numbers can only be written after the
  // optional extra footer page has been added.
  @SuppressWarnings({"Convert2Lambda", "resource", "unused"})
  @Override
  public byte[] generatePDF(
    @NonNull final AttendanceReportInfo printInfo,
    @NonNull final AttendanceReportPrintConfiguration printConfiguration,
    @NonNull final EPrintFontSize printFontSize,
    @NonNull final ConfigurationCompany configurationCompany
  )
  {

    // Width and height are taken swapped from A4, so every page and all table widths derived from
    // mediaBox use landscape orientation.
    final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

    // The document is opened by the inherited document method and closed by try-with-resources.
    // Closing happens only after document.save has written the bytes, including on the exception
    // path.
    try (final PDDocument document = document(printInfo, printConfiguration))
    {
      // Resolves fonts, font sizes and logo settings for the chosen font size and company. The
      // payroll-specific padding, height and buffer getters select which logo values from
      // printLayoutConfig apply.
      final PrintSetup printSetup = PrintHelper.printSetup(
        printLayoutConfig,
        configurationCompany,
        printFontSize,
        document,
        PrintLayoutConfig::getPayrollLogoPadding,
        PrintLayoutConfig::getPayrollLogoHeight,
        PrintLayoutConfig::getPayrollLogoBuffer
      );

      // Both tables are built once and reused: the header list is redrawn on every page, and the
      // footer is drawn once after the last planned page.
      final List<Table> headers = header(printInfo, printSetup, mediaBox);
      final Table footer = footer(printInfo, printSetup, mediaBox);

      // Two detail-height limits are fed to the planner: one that reserves no footer space and one
      // that reserves the full footer height. Their names suggest which page each applies to, but
      // the choice between them is made inside printPlan.
      final float firstPageFooterHeight = 0f;
      final float lastPageFooterHeight = height(footer);

      final float minGap = 10f;

      // minGap is passed into maxDetailsHeight and then added back to its result, so the limit
      // handed to printPlan is larger by exactly that gap.
      final float maxDetailsHeightWithout = maxDetailsHeight(mediaBox, height(headers), firstPageFooterHeight, minGap) + minGap;
      final float maxDetailsHeightWith = maxDetailsHeight(mediaBox, height(headers), lastPageFooterHeight, minGap) + minGap;

      final Table details = details(printInfo, printSetup, mediaBox);

      final ImmutableList.Builder<PrintPlanInput> allTablesBuilder = ImmutableList.builder();

      // The details table is the only input to the page plan. The header is drawn per page outside
      // the plan, and the footer is placed after the plan's last page.
      allTablesBuilder.add(PrintPlanInput.of("details", details, false, 2, MARGIN_BETWEEN_TABLES));

      final Iterable<PrintPlanInput> allTables = allTablesBuilder.build();
      final Multimap<Integer, PrintPlanOutput> printPlan = printPlan(allTables, maxDetailsHeightWithout, maxDetailsHeightWith);

      // If the details table has no rows, a single empty page with no tables is printed, and
      // writePageNumber is not called.
      if (details.getRows().isEmpty())
      {
        printEmptyPage(document, mediaBox, ImmutableList.of());
      }
      else
      {
        // The multimap's keys are copied into a TreeSet so pages are drawn in ascending
        // page-number order, and last() identifies the page that receives the footer.
        final TreeSet<Integer> pages = Sets.newTreeSet(printPlan.keySet());
        final Integer lastPage = pages.last();

        for (Integer pageNumber : pages)
        {
          // A new PDPage is added to the document for each planned page number, and it is drawn
          // through its own content stream below.
          final PDPage page = page(document, mediaBox);

          // PDF y coordinates grow upward from the bottom edge, so yOffset starts at the top and
          // is lowered as each table is drawn. TableDrawer's startY is the top edge of the table.
          float yOffset = 0f;

          final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

          try (final PDPageContentStream contentStream = new PDPageContentStream(document, page))
          {
            // printHeader draws the header tables and returns the y position just below them,
            // where the planned tables begin.
            yOffset = printHeader(contentStream, page, headers);

            for (PrintPlanOutput printPlanOutput : printPlanOutputs)
            {
              final Table table = printPlanOutput.getTable();
              final float marginAfterTable = printPlanOutput.getMarginAfterTable();

              // The table's margin is subtracted before drawing, so it acts as a gap above this
              // table. After drawing, the table height is subtracted so the next table starts
              // directly below.
              yOffset -= marginAfterTable;

              TableDrawer
                .builder()
                .page(page)
                .contentStream(contentStream)
                .startX(20)
                .startY(yOffset)
                .table(table)
                .build()
                .draw();

              yOffset -= table.getHeight();
            }
          }

          // Only the highest page number gets the footer. At this point the page's content stream
          // is already closed, so the footer needs a new stream either way.
          if (Objects.equals(pageNumber, lastPage))
          {
            final float footerHeight = footer.getHeight();

            // The footer's top edge sits at MARGIN_FOOTER_BOTTOM + footerHeight. If that is above
            // the current yOffset, the footer would overlap the last table, so a fresh page is
            // added. For example, with a bottom margin of 30 and a footer 80 high, yOffset must be
            // at least 110 to keep the footer on this page.
            if (MARGIN_FOOTER_BOTTOM + footerHeight > yOffset)
            {
              final PDPage footerPage = page(document, mediaBox);

              try (final PDPageContentStream contentStream = new PDPageContentStream(document, footerPage))
              {
                TableDrawer
                  .builder()
                  .page(page)
                  .contentStream(contentStream)
                  .startX(20)
                  .startY(MARGIN_FOOTER_BOTTOM + footerHeight)
                  .table(footer)
                  .build()
                  .draw();
              }
            }
            else
            {
              // The footer fits below the content, so it is added to the same page. The stream is
              // opened in APPEND mode with compression so the already drawn header and tables are
              // kept rather than replaced.
              final PDPage footerPage = page;

              try (final PDPageContentStream contentStream = new PDPageContentStream(document, footerPage, PDPageContentStream.AppendMode.APPEND, true))
              {
                TableDrawer
                  .builder()
                  .page(page)
                  .contentStream(contentStream)
                  .startX(20)
                  .startY(MARGIN_FOOTER_BOTTOM + footerHeight)
                  .table(footer)
                  .build()
                  .draw();
              }
            }
          }
        }

        // Runs after any extra footer page has been added, so the numbering covers every page of
        // the document.
        writePageNumber(printSetup, document);
      }

      // The document is saved into memory; the byte array is the method's only output.
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      document.save(outputStream);
      return outputStream.toByteArray();
    }
    catch (IOException e)
    {
      // PDFBox IO failures from drawing or saving are rethrown unchecked, so callers never see
      // IOException.
      throw new UncheckedIOException(e);
    }
  }

  // Builds the page header: a single table with one row of four equal-width columns (each 0.25 of
  // the table width). The cells hold a fixed title, the cost center, the manager's full name and
  // month/year, each with its own border set using bold and normal widths. It is returned as a
  // one-element list because printHeader takes a list.
  @Nonnull
  private List<Table> header(
    @NonNull final AttendanceReportInfo printInfo,
    @NonNull final PrintSetup printSetup,
    @NonNull final PDRectangle mediaBox
  )
  {

    final YearMonth accountingMonth = printInfo.getYearMonth();
    final String yearMonthsAsString = String.format("%s/%s", accountingMonth.getMonthValue(), accountingMonth.getYear());

    final Table.TableBuilder tableBuilder = table(mediaBox, ImmutableList.of(0.25f, 0.25f, 0.25f, 0.25f));

    final Row.RowBuilder headlineBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);

    headlineBuilder.add(headerCell(printSetup, "Monatsübersicht Kostenstelle", defaultBorder(TLB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH), 1, HorizontalAlignment.LEFT));
    headlineBuilder.add(headerCell(printSetup, String.format("KST: %s", printInfo.getCostCenter()), defaultBorder(TB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH), 1, HorizontalAlignment.LEFT));
    headlineBuilder.add(headerCell(printSetup, String.format("Bauleiter: %s", printInfo.getManagerFullName()), defaultBorder(TB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH), 1, HorizontalAlignment.LEFT));
    headlineBuilder.add(headerCell(printSetup, String.format("Monat/Jahr: %s", yearMonthsAsString), defaultBorder(TBR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH), 1, HorizontalAlignment.LEFT));

    final Row headline = headlineBuilder.build();

    tableBuilder.addRow(headline);

    final Table build = tableBuilder.build();

    return ImmutableList.of(build);
  }

  // Builds the footer table of month totals summed over all employee rows. The first two columns
  // stay mostly blank; the last three bordered columns hold a label, a EUR amount and a time
  // value. Row order is a column headline, sick days, vacation days, each additional aggregation
  // row in input order, help wage, and incentive wage. The last two rows also carry the printing
  // user and time and a release label.
  @Nonnull
  private Table footer(
    @NonNull final AttendanceReportInfo printInfo,
    @NonNull final PrintSetup printSetup,
    @NonNull final PDRectangle mediaBox
  )
  {

    final Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows = printInfo.getAttendancePrintStandardRows();
    final Iterable<AttendanceReportPrintAggregationRow> additionalAggregationRows = printInfo.getAdditionalAggregationRows();

    // Each aggregate looks up one type in every row's map and defaults a missing entry to zero, so
    // rows without that type add nothing. An empty row list yields zero.
    final BigDecimal sickDaysAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getDayCountAggregatedByType)
      .map(item -> item.getOrDefault(EAggregatedAttendanceDayType.AGG_SICK, BigDecimal.ZERO))
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    final BigDecimal badWeatherSickDaysAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getDayCountAggregatedByType)
      .map(item -> item.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, BigDecimal.ZERO))
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    // The sick total printed in the footer counts both plain sick days and bad-weather sick days.
    final BigDecimal sickDaysSum = badWeatherSickDaysAggregated.add(sickDaysAggregated);

    final BigDecimal vacationDaysAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getDayCountAggregatedByType)
      .map(item -> item.getOrDefault(EAggregatedAttendanceDayType.AGG_VACATION, BigDecimal.ZERO))
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    final Duration helpWageDurationAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getDurationAggregatedByType)
      .map(item -> item.getOrDefault(EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS, Duration.ZERO))
      .reduce(Duration.ZERO, Duration::plus);

    // Money is computed per employee as hours times that row's effective hourly wage, rounded to
    // two decimals HALF_UP, and only then summed. For example, 7.5 hours at 13.333 gives 99.9975,
    // which rounds to 100.00 for that row. A null wage counts as zero.
    final BigDecimal helpWageEURAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(item -> {

        final Duration duration = item.getDurationAggregatedByType().getOrDefault(EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS, Duration.ZERO);
        final BigDecimal effectiveWagePerHour = MoreObjects.firstNonNull(item.getEffectiveWagePerHour(), BigDecimal.ZERO);

        return DurationHelper.hours(duration).multiply(effectiveWagePerHour).setScale(2, RoundingMode.HALF_UP);
      })
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    final BigDecimal absentOnDutyDaysAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getDayCountAggregatedByType)
      .map(item -> item.getOrDefault(EAggregatedAttendanceDayType.AGG_ON_DUTY, BigDecimal.ZERO))
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    // Uses the same per-row rounding as the help wage, but over the on-duty duration. The on-duty
    // day count computed just above is formatted but not placed in any footer row.
    final BigDecimal absentOnDutyEURAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(item -> {

        final Duration duration = item.getDurationAggregatedByType().getOrDefault(EAggregatedAttendanceDayType.AGG_ON_DUTY, Duration.ZERO);
        final BigDecimal effectiveWagePerHour = MoreObjects.firstNonNull(item.getEffectiveWagePerHour(), BigDecimal.ZERO);

        return DurationHelper.hours(duration).multiply(effectiveWagePerHour).setScale(2, RoundingMode.HALF_UP);
      })
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    // Each row's incentive wage is passed straight to BigDecimal.add, so every row must supply a
    // non-null value here. The per-row cell in the details table instead goes through
    // nullSafeCurrency.
    final BigDecimal incentiveWageAggregated = Streams
      .stream(attendancePrintStandardRows)
      .map(AttendanceReportPrintStandardRow::getIncentiveWageAggregated)
      .reduce(BigDecimal.ZERO, BigDecimal::add);

    final String incentiveWageAggregatedString = nullSafeCurrency(incentiveWageAggregated, printInfo.getCurrency());

    final String sickDaysAggregatedString = String.format("%s Tage", BigDecimalHelper.asString(sickDaysSum, 2));
    final String vacationDaysAggregatedString = String.format("%s Tage", BigDecimalHelper.asString(vacationDaysAggregated, 2));
    final String absentOnDutyEURAggregatedString = nullSafeCurrency(absentOnDutyEURAggregated, printInfo.getCurrency());
    final String absentOnDutyDaysAggregatedString = String.format("%s Tage", BigDecimalHelper.asString(absentOnDutyDaysAggregated, 2));

    final String helpWageEURAggregatedString = nullSafeCurrency(helpWageEURAggregated, printInfo.getCurrency());
    // Help wage time is summed as Durations, not days, so it is rendered with formatDuration and
    // the Std. suffix.
    final String helpWageDurationAggregatedString = String.format("%s Std.", formatDuration(helpWageDurationAggregated));

    // The fractions add up to exactly 1.0 of the table width. The wide first two columns carry the
    // printing user in the later rows, and the three narrow ones hold label, EUR and time.
    final List<Float> columnWidths = ImmutableList.of(
      0.5625f,
      0.1875f,
      0.125f,
      0.0625f,
      0.0625f
    );

    final Table.TableBuilder footerTableBuilder = table(mediaBox, columnWidths);

    final PDFont fontBold = printSetup.getPrintFonts().getBold();
    final int fontSize = printSetup.getAggregationFontSize();

    // Border map with every edge in ALL set to normal width. It is used for the three bordered
    // value columns, while the left two columns mostly pass an empty map and stay unboxed.
    final Map<EBorder, Float> allBorders = Maps.newHashMap();
    ALL.forEach(item -> allBorders.put(item, NORMAL_BORDER_WIDTH));

    // Column headline row: the EUR and Zeit labels sit above the amount and time columns of the
    // rows below.
    final Row.RowBuilder r1Builder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    r1Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r1Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r1Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, allBorders));
    r1Builder.add(descriptionCell(fontBold, fontSize, "EUR", Color.WHITE, HorizontalAlignment.CENTER, allBorders));
    r1Builder.add(descriptionCell(fontBold, fontSize, "Zeit", Color.WHITE, HorizontalAlignment.CENTER, allBorders));

    final Row r1 = r1Builder.build();

    final Row.RowBuilder r2Builder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    r2Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r2Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r2Builder.add(descriptionCell(fontBold, fontSize, "Krank", Color.WHITE, HorizontalAlignment.LEFT, allBorders));
    r2Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.RIGHT, allBorders));
    r2Builder.add(descriptionCell(fontBold, fontSize, sickDaysAggregatedString, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));

    final Row r2 = r2Builder.build();

    final Row.RowBuilder r3Builder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    r3Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r3Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    r3Builder.add(descriptionCell(fontBold, fontSize, "Urlaub", Color.WHITE, HorizontalAlignment.LEFT, allBorders));
    r3Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.RIGHT, allBorders));
    r3Builder.add(descriptionCell(fontBold, fontSize, vacationDaysAggregatedString, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));

    final Row r3 = r3Builder.build();

    // Each additional aggregation row is placed by its unit. VALUE goes to the EUR column with a
    // EUR suffix, DAY and HOUR go to the time column with Tage or Std., and any other unit leaves
    // both value cells empty while still printing the name. For example, value 2.5 with unit HOUR
    // shows the formatted number followed by Std. and a blank EUR cell.
    final ImmutableList<Row> aggRows = Streams
      .stream(additionalAggregationRows)
      .map(attendanceReportPrintAggregationRow -> {

        final String name = attendanceReportPrintAggregationRow.getName();
        final EPayrollItemUnit unit = attendanceReportPrintAggregationRow.getUnit();
        final BigDecimal value = attendanceReportPrintAggregationRow.getValue();

        final String timeUnitString = unit == EPayrollItemUnit.DAY ? "Tage" : unit == EPayrollItemUnit.HOUR ? "Std." : "";
        final String aggRowEUR = unit == EPayrollItemUnit.VALUE ? String.format("%s EUR", BigDecimalHelper.asString(value, 2)) : "";
        final String aggRowTime = unit == EPayrollItemUnit.DAY || unit == EPayrollItemUnit.HOUR ? String.format(
          "%s %s",
          BigDecimalHelper.asString(value, 2),
          timeUnitString
        ) : "";

        final Row.RowBuilder aggRowBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
        aggRowBuilder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
        aggRowBuilder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
        aggRowBuilder.add(descriptionCell(fontBold, fontSize, name, Color.WHITE, HorizontalAlignment.LEFT, allBorders));
        aggRowBuilder.add(descriptionCell(fontBold, fontSize, aggRowEUR, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));
        aggRowBuilder.add(descriptionCell(fontBold, fontSize, aggRowTime, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));

        return aggRowBuilder.build();
      })
      .collect(ImmutableList.toImmutableList());

    // The footer records who printed the report and when. A null full name becomes an empty string
    // before the separator, and the current time is converted to the destination zone before
    // German formatting.
    final User authenticatedUser = this.userService.authenticatedUser();
    final String authenticatedUserFullName = MoreObjects.firstNonNull(authenticatedUser.getFullName(), "");

    final String authenticatedUserFullNameAndTime =
      authenticatedUserFullName + " / " + DateTimeHelperService.germanDateTime(this.dateTimeHelperService.convertToDestination(DateTimeHelper.now()));

    final Row.RowBuilder lastRow1Builder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    // Only this row gives the first two columns a bottom border, which draws a line under the user
    // and time text.
    lastRow1Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of(EBorder.BOTTOM, NORMAL_BORDER_WIDTH)));
    lastRow1Builder.add(descriptionCell(fontBold, fontSize, authenticatedUserFullNameAndTime, Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of(EBorder.BOTTOM, NORMAL_BORDER_WIDTH)));
    lastRow1Builder.add(descriptionCell(fontBold, fontSize, "Hilfslohn", Color.WHITE, HorizontalAlignment.LEFT, allBorders));
    lastRow1Builder.add(descriptionCell(fontBold, fontSize, helpWageEURAggregatedString, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));
    lastRow1Builder.add(descriptionCell(fontBold, fontSize, helpWageDurationAggregatedString, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));

    final Row lastRow1 = lastRow1Builder.build();

    final Row.RowBuilder lastRow2Builder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    lastRow2Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    lastRow2Builder.add(descriptionCell(fontBold, fontSize, "Freigegeben von / am", Color.WHITE, HorizontalAlignment.LEFT, ImmutableMap.of()));
    lastRow2Builder.add(descriptionCell(fontBold, fontSize, "Leistungslohn", Color.WHITE, HorizontalAlignment.LEFT, allBorders));
    lastRow2Builder.add(descriptionCell(fontBold, fontSize, incentiveWageAggregatedString, Color.WHITE, HorizontalAlignment.RIGHT, allBorders));
    lastRow2Builder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.RIGHT, allBorders));

    final Row lastRow2 = lastRow2Builder.build();

    // Rows are added in display order. The additional aggregation rows go between vacation and
    // help wage, so their count changes the footer height that generatePDF uses for page planning.
    footerTableBuilder.addRow(r1);
    footerTableBuilder.addRow(r2);
    footerTableBuilder.addRow(r3);

    aggRows.forEach(footerTableBuilder::addRow);

    footerTableBuilder.addRow(lastRow1);
    footerTableBuilder.addRow(lastRow2);

    return footerTableBuilder.build();
  }

  // Builds the main grid: two headline rows, then two rows per employee. Each row has a name
  // column, one column per day of the report month, four summary columns and one wide total
  // column. Day cells show what firstRow and secondRow return for that day's attendance type. A
  // day missing from an employee's map shows a question mark.
  @Nonnull
  private Table details(
    @NonNull final AttendanceReportInfo attendanceReportInfo,
    @NonNull final PrintSetup printSetup,
    @NonNull final PDRectangle mediaBox
  )
  {

    final PrintFonts printFonts = printSetup.getPrintFonts();
    final int detailsFontSize = printSetup.getDetailsFontSize();

    final YearMonth yearMonth = attendanceReportInfo.getYearMonth();

    final Iterable<AttendanceReportPrintStandardRow> attendancePrintStandardRows = attendanceReportInfo.getAttendancePrintStandardRows();

    // The calendar covers the whole month from day 1 to its last day inclusive. neededDates drives
    // the day cells of every employee row.
    final LocalDate startDate = yearMonth.atDay(1);
    final LocalDate endDate = yearMonth.atEndOfMonth();

    final int lengthOfMonth = yearMonth.lengthOfMonth();

    final Range<LocalDate> dateRange = Range.closed(startDate, endDate);
    final Set<LocalDate> neededDates = DateRange.of(dateRange).stream().collect(ImmutableSet.toImmutableSet());

    // Column widths are fractions of the table width computed from fixed millimetre-like values
    // over a base of 210. The 160 units for the calendar are split evenly across the month's days,
    // so in a 30-day month each day column gets 160/210/30, about 0.0254.
    final float baseWidth = 210f;

    final float nameColWidth = 40f / baseWidth;
    final float calendarColWidth = 160f / baseWidth / (float) lengthOfMonth;
    final float summarizeColWidth = 9.6f / baseWidth;
    final float wageSumColWidth = 16.6f / baseWidth;

    final ImmutableList.Builder<Float> columnWidthsBuilder = ImmutableList.builder();

    columnWidthsBuilder.add(nameColWidth);
    IntStream.range(0, lengthOfMonth).forEach(i -> columnWidthsBuilder.add(calendarColWidth));
    // Exactly four summary columns follow the days, then one wider total column. This count must
    // match the four summary cells plus one total cell added to every row below.
    IntStream.range(0, 4).forEach(i -> columnWidthsBuilder.add(summarizeColWidth));
    columnWidthsBuilder.add(wageSumColWidth);

    final List<Float> columnWidths = columnWidthsBuilder.build();

    final Table.TableBuilder attendancesTableBuilder = table(mediaBox, columnWidths);

    // Day columns in the first headline row are open at the bottom, and in the second they are
    // open at the top, so each day number appears in one tall box spanning both headline rows.
    final Map<EBorder, Float> daysBorderR1 = ImmutableMap.of(EBorder.TOP, BOLD_BORDER_WIDTH, EBorder.LEFT, NORMAL_BORDER_WIDTH, EBorder.RIGHT, NORMAL_BORDER_WIDTH, EBorder.BOTTOM, NO_BORDER_WIDTH);
    final Map<EBorder, Float> daysBorderR2 = ImmutableMap.of(EBorder.TOP, NO_BORDER_WIDTH, EBorder.LEFT, NORMAL_BORDER_WIDTH, EBorder.RIGHT, NORMAL_BORDER_WIDTH, EBorder.BOTTOM, BOLD_BORDER_WIDTH);

    final PDFont fontBold = printSetup.getPrintFonts().getBold();
    final int fontSize = printSetup.getAggregationFontSize();

    final Row.RowBuilder detailHeadlineBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "Mitarbeiter", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(TL, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH)));

    // Day numbers run from 1 to lengthOfMonth, one per calendar column in the same order as the
    // widths added above.
    IntStream
      .range(0, lengthOfMonth)
      .forEach(item -> detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, Integer.toString(1 + item), Color.WHITE, HorizontalAlignment.LEFT, daysBorderR1)));

    // The four short labels and the total label in the two headline rows sit above the summary
    // cells of the two employee rows in the same column order.
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "A", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "U", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "F", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "RB", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "Gesamtstunden", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(TR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

    final Row detailHeadline = detailHeadlineBuilder.build();

    attendancesTableBuilder.addRow(detailHeadline);

    final Row.RowBuilder detailSubHeadlineBuilder = Row.builder().backgroundColor(DETAIL_BG_COLOR_HEADER);
    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(LB, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH)));

    IntStream
      .range(0, lengthOfMonth)
      .forEach(item -> detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "", Color.WHITE, HorizontalAlignment.LEFT, daysBorderR2)));

    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "SW", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "K", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "H", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "KK", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
    detailSubHeadlineBuilder.add(descriptionCell(fontBold, fontSize, "Leistungslohn", Color.WHITE, HorizontalAlignment.LEFT, defaultBorder(RB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

    final Row detailSubHeadline = detailSubHeadlineBuilder.build();

    attendancesTableBuilder.addRow(detailSubHeadline);

    // Toggled before use, so the first employee gets DETAIL_BG_COLOR_EVEN. Both rows of one
    // employee share the same background.
    boolean even = false;

    for (AttendanceReportPrintStandardRow attendanceReportPrintStandardRow : attendancePrintStandardRows)
    {

      even = !even;

      final Color bgColor = even ? DETAIL_BG_COLOR_EVEN : DETAIL_BG_COLOR_UNEVEN;

      final Map<LocalDate, AttendanceReportPrintStandard> attendances = attendanceReportPrintStandardRow.getAttendances();

      final Row.RowBuilder rowBuilder1 = Row.builder();

      // trimToEmpty turns null parts into empty strings, so the name cell never shows the text
      // null. The result reads lastName, firstName [number], and a blank first name still leaves
      // the comma and space.
      final String employeePersonalNumber = StringUtils.trimToEmpty(attendanceReportPrintStandardRow.getEmployeePersonalNumber());
      final String firstName = StringUtils.trimToEmpty(attendanceReportPrintStandardRow.getEmployeeFirstName());
      final String lastName = StringUtils.trimToEmpty(attendanceReportPrintStandardRow.getEmployeeLastName());

      final String employeeFullName = Joiner.on(", ").join(lastName, firstName);

      final String employeeName = String.format("%s [%s]", employeeFullName, employeePersonalNumber);

      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, employeeName, bgColor, HorizontalAlignment.LEFT, defaultBorder(TL, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH)));

      // work data

      for (LocalDate neededDate : neededDates)
      {

        // Days with no entry in the attendance map get a question-mark cell with default styling
        // from printSetup instead of a formatted value.
        if (attendances.containsKey(neededDate))
        {

          final AttendanceReportPrintStandard attendanceReportPrintStandard = attendances.get(neededDate);

          // A null day type is treated as UNKNOWN, which firstRow and secondRow render as N/A, and
          // it is not bold.
          final EAttendanceDayType employeeDayType = MoreObjects.firstNonNull(
            attendanceReportPrintStandard.getEmployeeDayType(),
            EAttendanceDayType.UNKNOWN
          );

          final PDFont font = BOLD_ATTENDANCE_TYPES.contains(employeeDayType) ? printFonts.getBold() : printFonts.getRegular();
          final Color dayColor = attendanceBGColor(attendanceReportPrintStandard, bgColor);
          final String text = firstRow(employeeDayType, attendanceReportPrintStandard);

          rowBuilder1.add(descriptionCell(font, detailsFontSize, text, dayColor, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
        }
        else
        {

          rowBuilder1.add(descriptionCell(printSetup, "?"));
        }
      }

      // summary

      final Map<EAggregatedAttendanceDayType, Duration> durationAggregatedByType = attendanceReportPrintStandardRow.getDurationAggregatedByType();

      // First-row summary cells, in column order: work, vacation, absent and on-duty durations,
      // each defaulting to zero when the type is missing from the map.
      final Duration standardDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_WORK, Duration.ZERO);
      final String standardDurationAggregatedString = formatDuration(standardDurationAggregated);
      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, standardDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration vacationDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_VACATION, Duration.ZERO);
      final String vacationDurationAggregatedString = formatDuration(vacationDurationAggregated);
      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, vacationDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration missingDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_ABSENT, Duration.ZERO);
      final String missingDurationAggregatedString = formatDuration(missingDurationAggregated);
      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, missingDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration onDutyDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_ON_DUTY, Duration.ZERO);
      final String onDutyDurationAggregatedString = formatDuration(onDutyDurationAggregated);
      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, onDutyDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      // The last column of the first row shows the total over the whole duration map from
      // durationSum, formatted as hours by durationAsHourString rather than formatDuration.
      final Duration durationAggregated = durationSum(durationAggregatedByType);
      final String durationAggregatedString = durationAsHourString(durationAggregated);
      rowBuilder1.add(descriptionCell(printFonts, detailsFontSize, durationAggregatedString, 1, 1, bgColor, HorizontalAlignment.LEFT, defaultBorder(TR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Row row1 = rowBuilder1.build();

      final Row.RowBuilder rowBuilder2 = Row.builder();

      // The second row's name cell is empty; it only continues the left border so both rows read
      // as one employee block.
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, "", bgColor, HorizontalAlignment.RIGHT, defaultBorder(LB, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH)));

      // Iterates neededDates a second time in the same order, so each second-row day cell lands
      // under the matching first-row cell.
      for (LocalDate neededDate : neededDates)
      {

        if (attendances.containsKey(neededDate))
        {

          final AttendanceReportPrintStandard attendanceReportPrintStandard = attendances.get(neededDate);

          final EAttendanceDayType employeeDayType = MoreObjects.firstNonNull(
            attendanceReportPrintStandard.getEmployeeDayType(),
            EAttendanceDayType.UNKNOWN
          );

          final PDFont font = BOLD_ATTENDANCE_TYPES.contains(employeeDayType) ? printFonts.getBold() : printFonts.getRegular();
          final Color dayColor = attendanceBGColor(attendanceReportPrintStandard, bgColor);
          final String text = secondRow(employeeDayType, attendanceReportPrintStandard);

          rowBuilder2.add(descriptionCell(font, detailsFontSize, text, dayColor, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));
        }
        else
        {

          rowBuilder2.add(descriptionCell(printSetup, "?"));
        }
      }

      // Second-row summary cells, in column order: bad-weather hours, sick hours (plain plus
      // bad-weather sick), help wage hours and child sick leave hours.
      final Duration badWeatherAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, Duration.ZERO);
      final String badWeatherAggregatedString = formatDuration(badWeatherAggregated);
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, badWeatherAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration sickDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_SICK, Duration.ZERO);
      final Duration badWeatherSickDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, Duration.ZERO);
      final Duration sickSum = sickDurationAggregated.plus(badWeatherSickDurationAggregated);
      final String sickSumAsString = formatDuration(sickSum);
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, sickSumAsString, bgColor, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration helpDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS, Duration.ZERO);
      final String helpDurationAggregatedString = formatDuration(helpDurationAggregated);
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, helpDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Duration childSickDurationAggregated = durationAggregatedByType.getOrDefault(EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE, Duration.ZERO);
      final String childSickDurationAggregatedString = formatDuration(childSickDurationAggregated);
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, childSickDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder(B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      // The total column of the second row shows the employee's incentive wage in the report
      // currency, formatted through nullSafeCurrency.
      final BigDecimal incentiveWage = attendanceReportPrintStandardRow.getIncentiveWageAggregated();
      final String incentiveWageAsString = nullSafeCurrency(incentiveWage, attendanceReportInfo.getCurrency());
      rowBuilder2.add(descriptionCell(printFonts, detailsFontSize, incentiveWageAsString, 1, 1, bgColor, HorizontalAlignment.LEFT, defaultBorder(RB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH)));

      final Row row2 = rowBuilder2.build();

      // Both rows are added only after they are complete, so each employee's pair stays adjacent
      // in the table that printPlan later distributes over pages.
      attendancesTableBuilder.addRow(row1);
      attendancesTableBuilder.addRow(row2);
    }

    return attendancesTableBuilder.build();
  }

  // Text for the upper day cell. Working types STANDARD, ON_DUTY and BAD_WEATHER show the day's
  // work duration. Absence types show the type's abbreviation, NONE shows nothing, and any other
  // type, including UNKNOWN, shows N/A.
  @Nonnull
  private static String firstRow(
    @NonNull final EAttendanceDayType attendanceDayType,
    @NonNull final AttendanceReportPrintStandard attendanceReportPrintStandard
  )
  {

    attendanceReportPrintStandard.getBadWeatherDuration();
    attendanceReportPrintStandard.getWorkDuration();

    final Duration workDuration = attendanceReportPrintStandard.getWorkDuration();

    switch (attendanceDayType)
    {
      case STANDARD:
      case ON_DUTY:
      case BAD_WEATHER:
        return formatDuration(workDuration);
      case SICK:
      case ABSENT:
      case VACATION:
      case BAD_WEATHER_SICK:
      case CHILD_SICK_LEAVE:
      case PARENTAL_LEAVE:
        return attendanceDayType.abbreviation();
      case NONE:
        return "";
      default:
        return "N/A";
    }
  }

  // Text for the lower day cell. Only BAD_WEATHER shows a value, its bad-weather duration, so a
  // bad-weather day shows work time above and bad-weather time below. The listed types and NONE
  // leave the cell empty, and any other type, including UNKNOWN, shows N/A.
  @Nonnull
  private static String secondRow(
    @NonNull final EAttendanceDayType attendanceDayType,
    @NonNull final AttendanceReportPrintStandard attendanceReportPrintStandard
  )
  {

    final Duration badWeatherDuration = attendanceReportPrintStandard.getBadWeatherDuration();
    final Duration workDurationAdjusted = attendanceReportPrintStandard.getWorkDuration();
    final Duration workDuration = attendanceReportPrintStandard.getWorkDuration();

    switch (attendanceDayType)
    {
      case STANDARD:
      case ON_DUTY:
      case SICK:
      case ABSENT:
      case VACATION:
      case BAD_WEATHER_SICK:
      case CHILD_SICK_LEAVE:
      case PARENTAL_LEAVE:
        return "";
      case BAD_WEATHER:
        return formatDuration(badWeatherDuration);
      case NONE:
        return "";
      default:
        return "N/A";
    }
  }
}

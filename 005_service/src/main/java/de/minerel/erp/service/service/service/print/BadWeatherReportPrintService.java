/*
 * Builds a landscape A4 PDF report of one month's bad-weather attendance and fills the PDF
 * document information with a matching title and subject. generatePDF first builds a header table
 * and a footer table, because their heights limit the space left for details. It then builds one
 * details table and lets the inherited paging helpers spread it over pages, drawing the header
 * again on every page. The details table opens with two header rows and then gives each employee a
 * pair of rows. The top row holds the name, the firstRow text for each day, the A/U/F/RB totals
 * and the overall total; the bottom row holds the social security number, the secondRow text for
 * each day and the SW/K/H/KK totals.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.DateRange;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintConfiguration;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintInfo;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandardRow;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Registered as a Spring service; the generic parameters tie it to the bad-weather print info and
 * configuration types that both apply and generatePDF receive.
 */
@Service
public class BadWeatherReportPrintService extends AbstractPrintService<BadWeatherReportPrintInfo, BadWeatherReportPrintConfiguration> {

	/**
	 * Day types whose day cells are drawn with the bold font in both employee rows; every other
	 * type, including UNKNOWN, uses the regular font.
	 */
	private static final Set<EAttendanceDayType> BOLD_ATTENDANCE_TYPES = ImmutableSet.of(EAttendanceDayType.BAD_WEATHER, EAttendanceDayType.BAD_WEATHER_SICK);

	/**
	 * Kept only to hand to PrintHelper.printSetup, which reads the payroll logo padding, height
	 * and buffer from it.
	 */
	private final PrintLayoutConfig printLayoutConfig;

	/**
	 * Passes the user, date/time and print helper services to the superclass and keeps the layout
	 * config for this subclass.
	 */
	@Autowired
	public BadWeatherReportPrintService( final UserService userService
			, final DateTimeHelperService dateTimeHelperService
			, final PrintHelper printHelper
			, final PrintLayoutConfig printLayoutConfig ) {
		super( userService, dateTimeHelperService, printHelper );
		this.printLayoutConfig = printLayoutConfig;
	}

	/**
	 * Mutates the given document information and returns the same instance. Only the month and the
	 * employee name from printInfo reach the metadata.
	 */
	@Override
	public @Nonnull PDDocumentInformation apply( @NonNull final PDDocumentInformation documentInformation
			, @NonNull final BadWeatherReportPrintInfo printInfo
			, @NonNull final BadWeatherReportPrintConfiguration printConfiguration ) {

		final YearMonth yearMonth = printInfo.getYearMonth();
		// The month value is not zero-padded, so March gives "3/" followed by the year; header()
		// builds the same text again for the printed header.
		final String yearMonthsAsString = String.format( "%s/%s", yearMonth.getMonthValue(), yearMonth.getYear() );
		printInfo.getUserId();
		final String userFullName = printInfo.getUserFullName();

		documentInformation.setKeywords( "TODO" );
		// Title and subject are German labels plus the month string and the employee full name, so
		// each generated file is identified by month and person.
		documentInformation.setTitle( String.format( "Monatsbericht Schlechtwetter: %s", yearMonthsAsString ) );
		documentInformation.setSubject( String.format( "Mitarbeiter: %s", userFullName ) );

		return documentInformation;
	}

	/**
	 * Returns the finished PDF as a byte array. Any IOException raised while building or saving is
	 * rethrown unchecked, so callers see no checked exception.
	 */
	@Override
	public byte[] generatePDF( @NonNull final BadWeatherReportPrintInfo printInfo
			, @NonNull final BadWeatherReportPrintConfiguration printConfiguration
			, @NonNull final EPrintFontSize printFontSize
			, @NonNull final ConfigurationCompany configurationCompany ) {

		// Height and width of A4 are swapped, which gives a landscape page; the header, footer and
		// details tables are all sized against this box.
		final PDRectangle mediaBox = new PDRectangle( PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth() );

		// The document is closed by try-with-resources only after it has been saved into the byte
		// stream below.
		try( final PDDocument document = document( printInfo, printConfiguration ) ) {

			// Fonts, the details font size and the logo placement come from the company
			// configuration and the payroll-specific logo settings of the layout config.
			final PrintSetup printSetup = PrintHelper.printSetup( this.printLayoutConfig
					, configurationCompany
					, printFontSize
					, document
					, PrintLayoutConfig::getPayrollLogoPadding
					, PrintLayoutConfig::getPayrollLogoHeight
					, PrintLayoutConfig::getPayrollLogoBuffer );
			// Header and footer are built before the details because their heights are needed to
			// compute how much vertical space the details may use per page.
			final List< Table > headers = header( printInfo, printSetup, mediaBox );
			final Table footer = footer( printSetup, mediaBox );

			final float btwMarginTables = 10;
			// The 10-point gap between tables is subtracted together with the header and footer
			// heights to get the height limit that splitVertically uses for each page.
			final float maxDetailsHeight = maxDetailsHeight( mediaBox, height( headers ), height( footer ), btwMarginTables );

			// Uses the same printSetup and mediaBox as the header, so all tables share fonts and
			// page width.
			final List< Table > details = details( printInfo, printSetup, mediaBox );
			if( details.isEmpty() ) {

				printEmptyPage( document, mediaBox, ImmutableList.of() );
			} else {

				// TOP BUFFER (after header)
				final float btwMargin = 10;

				// Each inner iterable is the set of detail tables for one page, kept within
				// maxDetailsHeight and separated by btwMargin.
				final Iterable< Iterable< Table > > pagedTables = splitVertically( details, 2, maxDetailsHeight, btwMargin );

				for( final Iterable< Table > tablesOnPage : pagedTables ) {

					final PDPage page = page( document, mediaBox );
					// Each page gets its own content stream, closed before the next page is
					// created; PDFBox needs content streams closed before the document is saved.
					try( final PDPageContentStream contentStream = new PDPageContentStream( document, page ) ) {

						// printHeader returns the y position below the header, so drawing
						// continues downward from there; a further margin separates header and
						// first table.
						float yOffset = printHeader( contentStream, page, headers );
						yOffset -= btwMargin;

						for( final Table table : tablesOnPage ) {
							// Tables start 20 points from the left edge, at the current y offset,
							// which moves down after each table.
							TableDrawer.builder().page( page ).contentStream( contentStream ).startX( 20 ).startY( yOffset ).table( table ).build().draw();

							// Subtracting the table height plus the margin places the next table
							// on this page below the one just drawn.
							yOffset -= table.getHeight();
							yOffset -= btwMargin;
						}
					}
				}

				// Runs after all pages exist and receives the footer table, which is otherwise not
				// drawn by the page loop.
				writeMeta( printSetup, document, footer );
			}

			// Saving into memory lets the method return raw bytes without touching the file
			// system.
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			document.save( outputStream );
			return outputStream.toByteArray();

		} catch( final IOException e ) {
			// Wraps the checked exception so the overridden method keeps its signature without a
			// throws clause.
			throw new UncheckedIOException( e );
		}
	}

	/**
	 * Returns a list holding one table with a single row: the report title on the left half and
	 * the month/year text on the right half.
	 */
	private @Nonnull List< Table > header( @NonNull final BadWeatherReportPrintInfo printInfo
			, @NonNull final PrintSetup printSetup
			, @NonNull final PDRectangle mediaBox ) {

		final PrintFonts printFonts = printSetup.getPrintFonts();

		final YearMonth accountingMonth = printInfo.getYearMonth();
		final String yearMonthsAsString = String.format( "%s/%s", accountingMonth.getMonthValue(), accountingMonth.getYear() );

		// Two equal columns, each half of the table width.
		final float w1 = 0.5f;
		final float w2 = 0.5f;

		// *******************************************************************************************************************************************************
		// * HEADER
		// *******************************************************************************************************************************************************
		final Table.TableBuilder tableBuilder = table( mediaBox, ImmutableList.of( w1, w2 ) );

		// Both headline cells share the header background; the left cell's border set (TLB) and
		// the right one's (TBR) differ in the side shared between them.
		final Row.RowBuilder headlineBuilder = Row.builder().backgroundColor( DETAIL_BG_COLOR_HEADER );
		headlineBuilder.add( headerCell( printSetup, "Monatsübersicht Schlechtwetter", defaultBorder( TLB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );

		final String yearMonthString = String.format( "Monat/Jahr: %s", yearMonthsAsString );
		// Rebuilds the same unpadded month/year string as apply, here prefixed with a German
		// "month/year" label.
		headlineBuilder.add( headerCell( printSetup, yearMonthString, defaultBorder( TBR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );

		final Row headline = headlineBuilder.build();
		tableBuilder.addRow( headline );

		final Table build = tableBuilder.build();
		return ImmutableList.of( build );
	}

	/**
	 * Returns footer table
	 */
	private @Nonnull Table footer( @NonNull final PrintSetup printSetup, @NonNull final PDRectangle mediaBox ) {

		// Two equal columns whose single row holds empty header cells; the table still has a
		// height, which generatePDF subtracts from the usable page space and passes to writeMeta.
		final float w1 = 0.5f;
		final float w2 = 0.5f;

		final Table.TableBuilder footerTableBuilder = table( mediaBox, ImmutableList.of( w1, w2 ) );

		final Row.RowBuilder r1Builder = Row.builder().backgroundColor( DETAIL_BG_COLOR_HEADER );
		r1Builder.add( detailHeader( printSetup, "", 1, ImmutableList.of() ) );
		r1Builder.add( detailHeader( printSetup, "", 1, ImmutableList.of() ) );
		final Row r1 = r1Builder.build();
		footerTableBuilder.addRow( r1 );

		return footerTableBuilder.build();
	}

	/**
	 * Builds one table for the whole month: two header rows, then two rows per entry of
	 * getBadWeatherReportPrintStandardRows in iteration order. Each row must have 1 +
	 * days-in-month + 4 + 1 cells to match the column widths.
	 */
	private @Nonnull List< Table > details( @NonNull final BadWeatherReportPrintInfo printInfo
			, @NonNull final PrintSetup printSetup
			, @NonNull final PDRectangle mediaBox ) {

		final PrintFonts printFonts = printSetup.getPrintFonts();
		final int detailsFontSize = printSetup.getDetailsFontSize();

		final YearMonth yearMonth = printInfo.getYearMonth();
		final Iterable< BadWeatherReportPrintStandardRow > printStandardRow = printInfo.getBadWeatherReportPrintStandardRows();

		// First and last day of the month form a closed range, so both ends are included; the
		// range therefore covers every day of the month.
		final LocalDate startDate = yearMonth.atDay( 1 );
		final LocalDate endDate = yearMonth.atEndOfMonth();
		final int lengthOfMonth = yearMonth.lengthOfMonth();

		final Range< LocalDate > dateRange = Range.closed( startDate, endDate );

		// ImmutableSet keeps encounter order, so day cells are added in the order DateRange
		// streams the dates; the header numbers 1 to lengthOfMonth assume that order and one date
		// per day.
		final Set< LocalDate > neededDates = DateRange.of( dateRange ).stream().collect( ImmutableSet.toImmutableSet() );

		final float baseWidth = 210.0f;

		// The widths are given as fractions of a 210 base: the name column gets 40 of them, about
		// 0.1905.
		final float nameColWidth = 40.0f / baseWidth;
		// The 160-unit calendar share is split evenly over the days, so a 31-day month gives about
		// 0.0246 per day column and a 28-day month about 0.0272.
		final float calendarColWidth = 160.0f / baseWidth / lengthOfMonth;
		// The four summary columns and the total column use fixed fractions, so their width does
		// not change with the month length.
		final float summarizeColWidth = 0.047_619_05f;
		final float wageSumColWidth = 0.071_428_575f;

		final ImmutableList.Builder< Float > columnWidthsBuilder = ImmutableList.builder();
		// 0 = Employee Name
		columnWidthsBuilder.add( nameColWidth );
		// 1-Monatstage
		IntStream.range( 0, lengthOfMonth ).forEach( item -> columnWidthsBuilder.add( calendarColWidth ) );
		// Zusammenfassung: SW, K, H, KK
		IntStream.range( 0, 4 ).forEach( item -> columnWidthsBuilder.add( summarizeColWidth ) );
		// Gesamtstunden
		columnWidthsBuilder.add( wageSumColWidth );

		// Column order is name, one column per day, the four summary columns, then the total
		// column; every row below adds its cells in this order.
		final List< Float > columnWidths = columnWidthsBuilder.build();

		// *******************************************************************************************************************************************************
		// * Tabelle im Monat mit allen Attendances pro Tag
		// *******************************************************************************************************************************************************

		final Table.TableBuilder attendancesTableBuilder = table( mediaBox, columnWidths );

		// 2 Header Rows
		// Row 1
		final Map< EBorder, Float > daysBorderR1 = ImmutableMap.of( EBorder.TOP, BOLD_BORDER_WIDTH
				, EBorder.LEFT, NORMAL_BORDER_WIDTH
				, EBorder.RIGHT, NORMAL_BORDER_WIDTH
				, EBorder.BOTTOM, NO_BORDER_WIDTH );

		// Row 2
		final Map< EBorder, Float > daysBorderR2 = ImmutableMap.of( EBorder.TOP, NO_BORDER_WIDTH
				, EBorder.LEFT, NORMAL_BORDER_WIDTH
				, EBorder.RIGHT, NORMAL_BORDER_WIDTH
				, EBorder.BOTTOM, BOLD_BORDER_WIDTH );

		// Header 1. Row
		final Row.RowBuilder headerTopBuilder = Row.builder().backgroundColor( DETAIL_BG_COLOR_HEADER );
		// The first header row carries the column captions: the employee label, the day numbers 1
		// to lengthOfMonth, the labels A, U, F, RB and the total hours label.
		headerTopBuilder.add( headerCell( printSetup, "Mitarbeiter", defaultBorder( TL, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		// Day headers use daysBorderR1, which has no bottom border, and the second header row's
		// day cells have no top border, so each day caption spans both header rows visually.
		IntStream.range( 0, lengthOfMonth ).forEach( item -> headerTopBuilder.add( headerCell( printSetup, Integer.toString( 1 + item ), daysBorderR1, 1, HorizontalAlignment.LEFT ) ) );
		headerTopBuilder.add( headerCell( printSetup, "A", defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerTopBuilder.add( headerCell( printSetup, "U", defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerTopBuilder.add( headerCell( printSetup, "F", defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerTopBuilder.add( headerCell( printSetup, "RB", defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerTopBuilder.add( headerCell( printSetup, "Gesamtstunden", defaultBorder( TR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		final Row headerTop = headerTopBuilder.build();
		attendancesTableBuilder.addRow( headerTop );

		// Header 2. Row
		final Row.RowBuilder headerBottomBuilder = Row.builder().backgroundColor( DETAIL_BG_COLOR_HEADER );
		// The second header row leaves the name and day cells empty and labels the summary columns
		// below A/U/F/RB as SW/K/H/KK, matching the totals in the second employee row.
		headerBottomBuilder.add( headerCell( printSetup, "", defaultBorder( LB, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		IntStream.range( 0, lengthOfMonth ).forEach( item -> headerBottomBuilder.add( headerCell( printSetup, "", daysBorderR2, 1, HorizontalAlignment.LEFT ) ) );
		headerBottomBuilder.add( headerCell( printSetup, "SW", defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerBottomBuilder.add( headerCell( printSetup, "K", defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerBottomBuilder.add( headerCell( printSetup, "H", defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		headerBottomBuilder.add( headerCell( printSetup, "KK", defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		// Empty cell under the total hours caption, closing the right and bottom edges of the
		// header block.
		headerBottomBuilder.add( headerCell( printSetup, "", defaultBorder( RB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ), 1, HorizontalAlignment.LEFT ) );
		final Row headerBottom = headerBottomBuilder.build();
		attendancesTableBuilder.addRow( headerBottom );

		// *******************************************************************************************************************************************************
		// *******************************************************************************************************************************************************
		// *******************************************************************************************************************************************************

		boolean even = false;

		// The flag starts false and is flipped before use, so the first employee pair gets
		// DETAIL_BG_COLOR_EVEN, the second the uneven colour, and so on; both rows of a pair share
		// one colour.
		for( final BadWeatherReportPrintStandardRow standardRow : printStandardRow ) {

			// Toggle even and uneven
			even = !even;
			final Color bgColor = even ? DETAIL_BG_COLOR_EVEN : DETAIL_BG_COLOR_UNEVEN;

			// Day-keyed attendance entries for this employee; a date without a key becomes a "?"
			// cell in both rows.
			final Map< LocalDate, BadWeatherReportPrintStandard > attendances = standardRow.getAttendances();

			// *******************************************************************************************************************************************************
			// * BUILD EMPLOYEE ROW 1
			// *******************************************************************************************************************************************************

			final Row.RowBuilder topRowBuilder = Row.builder();

			// trimToEmpty turns null into an empty string, so a missing personal number or name
			// part prints as blank instead of failing in Joiner, which rejects null elements.
			final String employeePersonalNumber = StringUtils.trimToEmpty( standardRow.getEmployeePersonalNumber() );

			final String firstName = StringUtils.trimToEmpty( standardRow.getEmployeeFirstName() );
			final String lastName = StringUtils.trimToEmpty( standardRow.getEmployeeLastName() );
			// Last name comes first, joined by a comma without a space; if both parts are empty
			// the result is just ",".
			final String employeeFullName = Joiner.on( ',' ).join( lastName, firstName );

			// For example last name "Lastname", first name "Firstname" and number "123" give
			// "Lastname,Firstname [123]".
			final String employeeName = String.format( "%s [%s]", employeeFullName, employeePersonalNumber );

			// Employee name
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, employeeName, bgColor, HorizontalAlignment.LEFT, defaultBorder( TL, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH ) ) );

			// Dates
			for( final LocalDate neededDate : neededDates ) {

				// Checking the key first lets days without an entry fall through to the "?"
				// placeholder.
				if( attendances.containsKey( neededDate ) ) {

					final BadWeatherReportPrintStandard printStandard = attendances.get( neededDate );

					// A null day type is replaced by UNKNOWN, which no case in firstRow or
					// secondRow lists, so such a day shows "N/A" in both rows.
					final EAttendanceDayType employeeDayType = MoreObjects.firstNonNull( printStandard.getEmployeeDayType(), EAttendanceDayType.UNKNOWN );

					// Bold marks bad-weather and bad-weather-sick days.
					final PDFont font = BOLD_ATTENDANCE_TYPES.contains( employeeDayType ) ? printFonts.getBold() : printFonts.getRegular();
					// The cell colour is derived by attendanceBGColor from the day entry, with the
					// row's alternating colour as the fallback argument.
					final Color dayColor = attendanceBGColor( printStandard, bgColor );
					// Top-row day text: a formatted duration for worked day types, an abbreviation
					// for absence types, blank for NONE.
					final String text = BadWeatherReportPrintService.firstRow( employeeDayType, printStandard );
					topRowBuilder.add( descriptionCell( font, detailsFontSize, text, dayColor, HorizontalAlignment.LEFT, defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );
				} else {
					// The placeholder uses the short descriptionCell overload, so it gets neither
					// the row colour nor the explicit top border of the other day cells.
					topRowBuilder.add( descriptionCell( printSetup, "?" ) );
				}
			}

			// Standard work hours
			final Map< EAggregatedAttendanceDayType, Duration > durationAggregatedByType = standardRow.getDurationAggregatedByType();

			// A
			final Duration standardDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_WORK, Duration.ZERO );
			// Each summary looks up its aggregated type and falls back to Duration.ZERO, so a
			// missing type prints as a zero duration instead of failing.
			final String standardDurationAggregatedString = BadWeatherReportPrintService.formatDuration( standardDurationAggregated );
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, standardDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// U
			final Duration vacationDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_VACATION, Duration.ZERO );
			final String vacationDurationAggregatedString = BadWeatherReportPrintService.formatDuration( vacationDurationAggregated );
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, vacationDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// F
			final Duration missingDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_ABSENT, Duration.ZERO );
			final String missingDurationAggregatedString = BadWeatherReportPrintService.formatDuration( missingDurationAggregated );
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, missingDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// RB
			final Duration onDutyDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_ON_DUTY, Duration.ZERO );
			final String onDutyDurationAggregatedString = BadWeatherReportPrintService.formatDuration( onDutyDurationAggregated );
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, onDutyDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( T, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// TOTAL
			final Duration durationAggregated = standardRow.getDurationAggregated();
			final String durationAggregatedString = BadWeatherReportPrintService.formatDuration( durationAggregated );
			// The total comes from the row's own aggregate, not from the per-type map. This
			// overload takes two extra numeric arguments, here 1 and 1.
			topRowBuilder.add( descriptionCell( printFonts, detailsFontSize, durationAggregatedString, 1, 1, bgColor, HorizontalAlignment.LEFT, defaultBorder( TR, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );
			final Row topRow = topRowBuilder.build();

			// *******************************************************************************************************************************************************
			// * BUILD EMPLOYEE ROW 2
			// *******************************************************************************************************************************************************

			final Row.RowBuilder bottomRowBuilder = Row.builder();
			// Social Security Number
			final String socialSecurityNumber = StringUtils.trimToEmpty( standardRow.getEmployeeSocialSecurityNumber() );
			// The social security number sits under the name cell, right-aligned, and closes the
			// left and bottom edge of the employee block.
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, socialSecurityNumber, bgColor, HorizontalAlignment.RIGHT, defaultBorder( LB, BOLD_BORDER_WIDTH, NO_BORDER_WIDTH ) ) );

			// Tage
			for( final LocalDate neededDate : neededDates ) {

				// Same lookup as the top row, so a date is either present in both rows of the pair
				// or shows "?" in both.
				if( attendances.containsKey( neededDate ) ) {

					final BadWeatherReportPrintStandard printStandard = attendances.get( neededDate );

					final EAttendanceDayType employeeDayType = MoreObjects.firstNonNull( printStandard.getEmployeeDayType(), EAttendanceDayType.UNKNOWN );

					final PDFont font = BOLD_ATTENDANCE_TYPES.contains( employeeDayType ) ? printFonts.getBold() : printFonts.getRegular();
					final Color dayColor = attendanceBGColor( printStandard, bgColor );
					// Bottom-row day text comes from secondRow, which fills only bad-weather days.
					final String text = BadWeatherReportPrintService.secondRow( employeeDayType, printStandard );
					bottomRowBuilder.add( descriptionCell( font, detailsFontSize, text, dayColor, HorizontalAlignment.LEFT, defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );
				} else {
					// Keeps the cell count equal to the column count when a date has no attendance
					// entry.
					bottomRowBuilder.add( descriptionCell( printSetup, "?" ) );
				}
			}

			// Summaries for 2nd. Row

			// SW
			final Duration badWeatherAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_BAD_WEATHER, Duration.ZERO );
			// SW, K, H and KK are looked up like the top-row totals, each defaulting to
			// Duration.ZERO when its aggregated type is absent.
			final String badWeatherAggregatedString = BadWeatherReportPrintService.formatDuration( badWeatherAggregated );
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, badWeatherAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// K
			final Duration sickDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_SICK, Duration.ZERO );
			final String sickDurationAggregatedString = BadWeatherReportPrintService.formatDuration( sickDurationAggregated );
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, sickDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// H
			final Duration helpDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_HELP_WAGE_HOURS, Duration.ZERO );
			final String helpDurationAggregatedString = BadWeatherReportPrintService.formatDuration( helpDurationAggregated );
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, helpDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// KK
			final Duration childSickDurationAggregated = durationAggregatedByType.getOrDefault( EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE, Duration.ZERO );
			final String childSickDurationAggregatedString = BadWeatherReportPrintService.formatDuration( childSickDurationAggregated );
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, childSickDurationAggregatedString, bgColor, HorizontalAlignment.LEFT, defaultBorder( B, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// Last cell below the total stays empty
			bottomRowBuilder.add( descriptionCell( printFonts, detailsFontSize, "", 1, 1, bgColor, HorizontalAlignment.LEFT, defaultBorder( RB, BOLD_BORDER_WIDTH, NORMAL_BORDER_WIDTH ) ) );

			// Build row
			final Row bottomRow = bottomRowBuilder.build();

			// Add both rows
			attendancesTableBuilder.addRow( topRow );
			// Both rows are added only after both are built, so each employee's pair stays
			// adjacent in the table.
			attendancesTableBuilder.addRow( bottomRow );
		}

		// The table is built once with all employees; splitting it across pages is left to
		// splitVertically in generatePDF.
		final Table attendancesTable = attendancesTableBuilder.build();

		return ImmutableList.of( attendancesTable );
	}

	/**
	 * Picks the top-row text for one day from its attendance type. The type is never null here
	 * because callers substitute UNKNOWN first.
	 */
	private static @Nonnull String firstRow( @NonNull final EAttendanceDayType attendanceDayType
			, @NonNull final BadWeatherReportPrintStandard printStandard ) {

		// Default attendance values
		final Duration badWeatherDuration = printStandard.getBadWeatherDuration();
		final Duration reducedHoursDuration = printStandard.getWorkDuration();

		// Standard work duration
		final Duration workDuration = printStandard.getWorkDuration();

		// Types not listed in any case, such as UNKNOWN, reach the default branch.
		switch( attendanceDayType ) {

			// Show digits
			case STANDARD:
			case BAD_WEATHER:
			case ON_DUTY:
				// STANDARD, BAD_WEATHER and ON_DUTY all show the work duration, so a bad-weather
				// day shows its worked hours here and its bad-weather hours in the second row.
				return formatDuration( workDuration );

			// Show text abbreviation
			case VACATION:
			case SICK:
			case BAD_WEATHER_SICK:
			case CHILD_SICK_LEAVE:
			case ABSENT:
			case PARENTAL_LEAVE:
				// The abbreviation comes from the enum value itself, so changing it changes every
				// report cell for that type.
				return attendanceDayType.abbreviation();

			// Blank area
			case NONE:
				return "";

			// Any type not listed above prints as "N/A" rather than blank, so unexpected types
			// stay visible in the report.
			default:
				return "N/A";
		}
	}

	/**
	 * Picks the bottom-row text for one day; only bad-weather days get a value, every listed type
	 * gets a blank and any other type gets "N/A".
	 */
	private static @Nonnull String secondRow( @NonNull final EAttendanceDayType attendanceDayType
			, @NonNull final BadWeatherReportPrintStandard printStandard ) {

		// Default attendance values
		final Duration badWeatherDuration = printStandard.getBadWeatherDuration();
		final Duration childSickDuration = printStandard.getWorkDuration();
		final Duration vacationDuration = printStandard.getWorkDuration();

		switch( attendanceDayType ) {

			// The bad-weather duration appears only here, beneath the work duration that firstRow
			// shows for the same day.
			case BAD_WEATHER:
				return formatDuration( badWeatherDuration );
			// These listed types leave the second row blank, so their information appears only in
			// the top row.
			case STANDARD:
			case ON_DUTY:
			case VACATION:
			case SICK:
			case BAD_WEATHER_SICK:
			case CHILD_SICK_LEAVE:
			case ABSENT:
			case PARENTAL_LEAVE:
			case NONE:
				return "";

			// UNKNOWN and any type not listed land here, matching the "N/A" of firstRow for the
			// same day.
			default:
				return "N/A";
		}
	}
}

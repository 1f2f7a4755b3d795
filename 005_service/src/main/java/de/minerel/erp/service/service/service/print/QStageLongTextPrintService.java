/*
 * Renders a quotation stage (inquiry, calculation, quotation, commission and their sub-types) as
 * an A4 PDF whose body lists each position with its short text, optional bidder complement and
 * line-by-line long text. generatePDF builds the document and print setup, then creates the logo
 * image once and the footer once. It measures both header variants to derive the usable body
 * height for the first and the following pages, and hands the details table plus any additional
 * tables to a page planner. Each planned page is then drawn top-down: header, planned tables, and
 * on the first page only the footer. headersP1, headersP2 and details only build easytable Table
 * objects, and the print methods only draw them and report the resulting y position.
 */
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
import de.minerel.erp.service.service.service.MessageService;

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

import static org.vandeseer.easytable.settings.HorizontalAlignment.LEFT;
import static org.vandeseer.easytable.settings.HorizontalAlignment.RIGHT;

/**
 * Spring service for the long-text stage print. It reuses the base class's table, cell and
 * planning helpers and adds stage-specific header, detail and footer placement on top of them.
 */
@SuppressWarnings("Duplicates")
@Service
public class QStageLongTextPrintService
       extends AbstractPrintService<QStagePrintInfo, QStagePrintConfiguration>
{
	private static final Logger log = LogManager.getLogger(QStageLongTextPrintService.class);

	/**
	 * millimeter to unit value ( 1mm ~ 2,83 units )
	 */
	protected static final float MM_PER_UNIT = 2.83f;

	/**
	 * 25mm page margins left+right
	 */
	protected static final float STAGE_MARGIN_LEFT_RIGHT = 25.0f * MM_PER_UNIT;

	/**
	 * 5mm page margins top + bottom
	 */
	protected static final float STAGE_MARGIN_TOP_BOTTOM = 5.0f * MM_PER_UNIT;

	/**
	 * 25mm page margins left + right
	 */
	protected static final float FOOTER_MARGIN_LEFT_RIGHT = 25.0f * MM_PER_UNIT;

	/**
	 * 13mm logo to content distance
	 */
	protected static final float LOGO_HEADER_DISTANCE = 13.0f * MM_PER_UNIT;

	/**
	 * 1mm between the text lines ..
	 */
	protected static final float HEADER_TEXT_SPACE = 1.0f * MM_PER_UNIT;

	/**
	 * content distance is 3mm below header text row blocks
	 */
	protected static final float HEADER_TO_CONTENT_SPACE = 3.0f * MM_PER_UNIT;

	/**
	 * Color used by all text
	 */
	protected static final Color TEXT_COLOR = Color.BLACK;

	/**
	 * font size of the sender address lines in the header
	 */
	protected static final int SENDER_FONT_SIZE = 7;

	/**
	 * Maps each stage type to the German label printed above the stage number in the follow-up
	 * page header. Both cost-unit variants intentionally share one label. Types not listed here
	 * fall back to "<name fehlt>" in headersP2.
	 */
	private static final Map<EQStageType, String> QSTAGE_TYPE_NUMBER_NAMING =
		ImmutableMap.<EQStageType, String>builder()
			.put(EQStageType.INQUIRY, "Anfrage")
			.put(EQStageType.CALCULATION, "Kalkulation")
			.put(EQStageType.QUOTATION, "Angebot")
			.put(EQStageType.COMMISSION, "Auftrag")
			.put(EQStageType.COMMISSION__ADDENDUM, "Nachtrag")
			.put(EQStageType.COMMISSION__COST_ESTIMATE, "Kostenschätzung")
			.put(EQStageType.COMMISSION__COST_UNIT, "Unterkostenträger")
			.put(EQStageType.COMMISSION__COST_UNIT__CE, "Unterkostenträger")
			.build();

	/**
	 * Supplies the stage logo padding, height and file buffer, which are read through method
	 * references when the print setup is built.
	 */
	private final PrintLayoutConfig printLayoutConfig;

	/**
	 * Hands the user, date-time and print helper services to the base class and keeps only the
	 * layout configuration for this class.
	 */
	@Autowired
	public QStageLongTextPrintService(final UserService userService,
									  final MessageService messageService,
									  final DateTimeHelperService dateTimeHelperService,
									  final PrintHelper printHelper,
									  final PrintLayoutConfig printLayoutConfig)
	{
		super(userService, dateTimeHelperService, printHelper);
		this.printLayoutConfig = printLayoutConfig;
	}

	@Override
	public byte[] generatePDF(@NonNull final QStagePrintInfo printInfo,
							  @NonNull final QStagePrintConfiguration printConfiguration,
							  @NonNull final EPrintFontSize printFontSize,
							  @NonNull final ConfigurationCompany configurationCompany)
	{
		// A fresh A4 portrait rectangle, about 595.28 x 841.89 PDF units. All width and height
		// budgets below are derived from it.
		final PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

		// @formatter:off
		final Iterable<UserPrintInfo> responsiblePrintInfos        = (printInfo.getResponsiblePrintInfos());
		// Joins the full names of every responsible user, skipping null entries and null names,
		// and passes the result to document() together with the print info.
		final String                  responsibleUsersFullName     = concat(responsiblePrintInfos, UserPrintInfo::getFullName);
		try( final PDDocument document = document(printInfo, printConfiguration, responsibleUsersFullName) ) {

			// Picks the stage-specific logo settings by passing the three getter references, so
			// the same static helper can serve other print types with other logo fields.
			final PrintSetup printSetup =
				PrintHelper
				.printSetup(
					printLayoutConfig,
					configurationCompany,
					printFontSize,
					document,
					PrintLayoutConfig::getStageLogoPadding,
					PrintLayoutConfig::getStageLogoHeight,
					PrintLayoutConfig::getStageLogoFileBuffer);

			// generate PDF logo image from the logo buffer, reused for all headers
			final PDImageXObject pdImageXObject =
				PDImageXObject.createFromByteArray(document, printSetup.getLogoBuffer(), "");

			// Built once and reused, because its height enters the first-page budget and the same
			// instance is drawn on page 0.
			final Table footer                   = legalCompanyFooter(mediaBox, printSetup);
			// Both header variants are built here with page 0 of 0 only to measure their heights.
			// The real headers with correct page numbers are rebuilt per page in the loop below,
			// after the page count is known from the plan.
			final Table blankHeaderP1            = headersP1(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
			final Table blankHeaderP2            = headersP2(printInfo, pdImageXObject, mediaBox, printSetup, 0, 0);
			final float heightHeader0            = blankHeaderP1.getHeight();
			final float heightHeader1            = blankHeaderP2.getHeight();
			// First-page body budget: page height minus the first-page header, the footer, 10
			// units of extra space and both margins. The plan relies on this to keep the details
			// above the footer.
			final float maxDetailsHeightFirstPage =
				maxDetailsHeight(mediaBox,
								 heightHeader0,
								 footer.getHeight(),
								 10.0f,
								 STAGE_MARGIN_TOP_BOTTOM,
								 STAGE_MARGIN_TOP_BOTTOM);
			// Follow-up pages pass 0 as footer height, because the footer is drawn only on page 0,
			// so these pages get more body space.
			final float maxDetailsHeightRest     =
				maxDetailsHeight(mediaBox,
								 heightHeader1,
								 0.0f,
								 10.0f,
								 STAGE_MARGIN_TOP_BOTTOM,
								 STAGE_MARGIN_TOP_BOTTOM);

			final Table details = details(printInfo, mediaBox, printSetup);

			// @formatter:off
			final Iterable<Table>                        additionalTables = (MoreObjects.firstNonNull(printInfo.getAdditionalTables(),ImmutableSet.of()));
			final ImmutableList.Builder<PrintPlanInput>  allTablesBuilder = ImmutableList.builder();

			// The details table is added first so the planner starts it on page 0. Each additional
			// table follows in iteration order with 10 units of spacing.
			allTablesBuilder.add(PrintPlanInput.of("details", details, false, 3,0.0f));
			additionalTables.forEach(additionalTable ->
				allTablesBuilder
					.add(PrintPlanInput
						.of("additionalTables", additionalTable, false, 0, 10.0f)));
			//@formatter:on
			final Iterable<PrintPlanInput>                   allTables = allTablesBuilder.build();
			// The plan is keyed by zero-based page number, as the loop below treats key 0 as the
			// first page. Each key holds the tables or table slices for that page.
			final Multimap<Integer, PrintPlanOutput>         printPlan =
				printPlan(allTables, maxDetailsHeightFirstPage, maxDetailsHeightRest);

			// With no detail rows, a single empty page is written instead of walking the plan.
			if( details.getRows().isEmpty() ) {
				printEmptyPage(document, mediaBox, ImmutableList.of());
			} else {
				// The TreeSet sorts the page keys so pages are appended to the document in
				// ascending order. pageCount is the number of distinct keys; for keys {0,1,2} the
				// headers read "Seite 1/3" to "Seite 3/3".
				final Set<Integer> pages     = Sets.newTreeSet(printPlan.keySet());
				final int          pageCount = pages.size();
				// @formatter:off
				for( final Integer pageNumber : pages ) {

					// Page 0 gets the full address header, every later page the compact
					// logo/date/number header. This matches the two heights used for the two
					// budgets above.
					final Iterable<Table> headers =
						( 0 == pageNumber ? ImmutableList.of( headersP1(printInfo, pdImageXObject, mediaBox, printSetup,1+pageNumber,pageCount)) :
							ImmutableList.of( headersP2(printInfo, pdImageXObject, mediaBox, printSetup,1+pageNumber,pageCount)) );
					// A new page is appended to the document for each planned page number.
					final PDPage pdPage = page(document, mediaBox);

					final PDExtendedGraphicsState alpha5Per = new PDExtendedGraphicsState();
					alpha5Per.setNonStrokingAlphaConstant(0.2f);

					final Iterable<PrintPlanOutput> printPlanOutputs = printPlan.get(pageNumber);

					// The content stream must be closed before the next page is written or the
					// document is saved, which try-with-resources guarantees even when drawing
					// fails.
					try( final PDPageContentStream contentStream = new PDPageContentStream(document, pdPage) ) {

						// PDF y grows upward from the bottom edge, so yOffset starts below the
						// headers and is decreased as each table is drawn beneath the previous
						// one.
						float yOffset = printHeader(contentStream, pdPage, headers);

						for( final PrintPlanOutput printPlanOutput : printPlanOutputs ) {
							final Table table  = printPlanOutput.getTable();
							final float marginAfterTable = printPlanOutput.getMarginAfterTable();
							// The planned spacing is subtracted before drawing, so it sits above
							// the table. easytable draws downward from startY, so the table's top
							// edge lands at yOffset.
							yOffset -= marginAfterTable;
							TableDrawer
								.builder()
								.page(pdPage)
								.contentStream(contentStream)
								.startX(STAGE_MARGIN_LEFT_RIGHT)
								.startY(yOffset)
								.table(table)
								.build()
								.draw();

							// Moves the cursor to the table's bottom edge so the next planned
							// table starts directly below it.
							yOffset -= table.getHeight();
						}

						// the footer is only printed on the first page
						if ( 0 == pageNumber ) {
							// Only page 0 has footer space reserved in its budget, so drawing the
							// footer on other pages could overlap content.
							yOffset -= printFooter(contentStream, pdPage, footer);
						}
					}
				}
			}

			// The document is saved to memory and returned as bytes. The surrounding
			// try-with-resources closes the PDDocument after the bytes are taken.
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			document.save(outputStream);
			return outputStream.toByteArray();
		} catch ( final IOException e ) {
			// IOException from PDFBox or easytable is rethrown unchecked, so callers of
			// generatePDF see no checked exception.
			throw new UncheckedIOException(e);
		}
		//@formatter:on
	}

	/**
	 * Joins names with ", " and skips null users and null results of fn, but not blank strings. An
	 * empty input yields "". For users "Anna", null and "Ben", the result is "Anna, Ben".
	 */
	@Nonnull
	private String concat(@NonNull final Iterable<UserPrintInfo> userPrintInfos,
						  final Function<UserPrintInfo, String> fn)
	{
		// @formatter:off
		return Streams
			.stream(userPrintInfos)
			.filter(Objects::nonNull)
			.map(fn)
			.filter(Objects::nonNull)
			.collect(Collectors.joining(", "));
		// @formatter:on
	}

	/**
	 * Fills the PDF metadata. Title and subject each embed a new random UUID, so the metadata
	 * differs on every generation; the print info and configuration parameters are not read here.
	 */
	@Override
	@Nonnull
	public PDDocumentInformation apply(@NonNull final PDDocumentInformation documentInformation,
									   @NonNull final QStagePrintInfo printInfo,
									   @NonNull final QStagePrintConfiguration printConfiguration)
	{
		// TODO: use parameter values

		documentInformation.setKeywords("TODO");
		documentInformation.setTitle(String.format("QUOTATION: %s", UUID.randomUUID()));
		documentInformation.setSubject(String.format("EMPLOYEE: %s", UUID.randomUUID()));
		return documentInformation;
	}

	/**
	 * Usable table width between the side margins. With 25 mm margins at 2.83 units per mm that is
	 * 595.28 - 2 * 70.75 = 453.78 units; all header and detail tables are built with this width.
	 */
	protected static float maxWidth(@NonNull final PDRectangle mediaBox)
	{
		// @formatter:off
		return mediaBox.getWidth() // 595 pt wide for A4 portrait
			 - (STAGE_MARGIN_LEFT_RIGHT // left page margin
			  + STAGE_MARGIN_LEFT_RIGHT) // right page margin
			  ;
		// @formatter:on
	}

	/**
	 * Same arithmetic as maxWidth but based on FOOTER_MARGIN_LEFT_RIGHT. It currently gives the
	 * same 453.78 units, and changes to that constant only affect callers of this method.
	 */
	protected static float footerMaxWidth(@NonNull final PDRectangle mediaBox)
	{
		// @formatter:off
		return mediaBox.getWidth() // 595 pt wide for A4 portrait
			 - (FOOTER_MARGIN_LEFT_RIGHT // left page margin
			  + FOOTER_MARGIN_LEFT_RIGHT) // right page margin
			  ;
		// @formatter:on
	}

	/**
	 * Builds the four-column first-page header, with column widths taken from the print setup. It
	 * stacks the logo, a 13 mm gap, the sender address in small type, the date and page, and the
	 * recipient address beside the stage number and contacts. Below those come the subject and
	 * execution period, the description, and the centred "LANGTEXTE" title. page and pageCount
	 * only affect the "Seite x/y" text, so the row heights do not depend on them.
	 */
	@Nonnull
	private Table headersP1(@NonNull final QStagePrintInfo printInfo,
							@NonNull final PDImageXObject pdImageXObject,
							@NonNull final PDRectangle mediaBox,
							@NonNull final PrintSetup printSetup,
							final int page,
							final int pageCount)
		throws IOException
	{
		final CompanyPrintInfo senderPrintInfo    = printInfo.getSenderPrintInfo();
		final CompanyPrintInfo recipientPrintInfo = printInfo.getRecipientPrintInfo();

		final PrintFonts printFonts = printSetup.getPrintFonts();
		final PDFont  fontBold = printFonts.getBold();

		final float             header1Width       = printSetup.getHeaderColumn1Width();
		final float             header2Width       = printSetup.getHeaderColumn2Width();
		final float             header3Width       = printSetup.getHeaderColumn3Width();
		final float             header4Width       = printSetup.getHeaderColumn4Width();
		final ImmutableList<Float> columnWidths = ImmutableList.of(header1Width,
																header2Width,
																header3Width,
																header4Width);
		final int                  columns                = columnWidths.size();

		final Table.TableBuilder header1Builder = table(maxWidth(mediaBox), columnWidths);

		// The logo spans the first two columns. The two empty cells fill the remaining columns so
		// the row has as many cells as the table has columns.
		header1Builder.addRow(Row
									.builder()
									.add(ImageCell
											 .builder()
											 .horizontalAlignment(HorizontalAlignment.LEFT)
											 .padding(0)
											 .paddingLeft(printSetup.getLogoPaddingLeft())
											 .verticalAlignment(VerticalAlignment.MIDDLE)
											 .image(pdImageXObject)
											 .maxHeight(printSetup.getLogoHeight())
											 .borderWidth(0)
											 .colSpan(2)
											 .build())
									.add(emptyCell(printSetup))
									.add(emptyCell(printSetup))
									.build());

		// Spacer row of fixed height (13 mm, about 36.79 units). The font size of 1 keeps the
		// empty cell's text line from making the row taller than the set height.
		header1Builder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, columns)).build());

		// @formatter:off
		final String senderRow1Left =
			StringUtils.trimToEmpty(
				Joiner
					.on(" ")
					.skipNulls()
					.join(
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerName1()),
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerName2())));

		final String senderRow2Left =
			StringUtils.trimToEmpty(
				Joiner
					.on(" ")
					.skipNulls()
					.join(
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreet()),
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerStreetNo())));

		final String senderRow2Right =
			StringUtils.trimToEmpty(
				Joiner
					.on(" ")
					.skipNulls()
					.join(
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerZipCode()),
						StringUtils.trimToEmpty(senderPrintInfo.getCustomerCity())));

		// Street and place are joined on one line. When both are empty the line is just " | ".
		final String senderRow2 = String.format("%s | %s", senderRow2Left, senderRow2Right);

		final String recipientOriginalRow1 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName1());
		final String recipientOriginalRow2 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName2());
		final String recipientOriginalRow3 = StringUtils.trimToEmpty(recipientPrintInfo.getCustomerName3());

		final String recipientOriginalRow4 =
			StringUtils.trimToEmpty(
				Joiner
					.on(" ")
					.skipNulls()
					.join(
						StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreet()),
						StringUtils.trimToEmpty(recipientPrintInfo.getCustomerStreetNo())));
		final String recipientOriginalRow5 =
			StringUtils.trimToEmpty(
				Joiner
					.on(" ")
					.skipNulls()
					.join(
						StringUtils.trimToEmpty(recipientPrintInfo.getCustomerZipCode()),
						StringUtils.trimToEmpty(recipientPrintInfo.getCustomerCity())));

		// The sender block is two lines joined with "\n" and uses the smaller SENDER_FONT_SIZE.
		// The "Datum" label sits to its right.
		header1Builder.addRow(Row.builder()
									   .add(descriptionCell(SENDER_FONT_SIZE,
															printFonts,
															TEXT_COLOR,
															2,
															2,
															senderRow1Left + "\n" + senderRow2))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Datum"))
									   .add(emptyCell(printSetup))
									   .build());

		// The first-page date is the submission-of-bid date, whereas the follow-up header prints
		// today's date.
		final String referenceDateString = DateTimeHelperService.germanFullDate(printInfo.getSubmissionOfBidDate());
		final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);
		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printFonts,
															printSetup.getDetailsFontSize(),
															dateAndPage,
															2,
															1,
															TEXT_COLOR,
															DEFAULT_BG_COLOR_DETAILS,
															HorizontalAlignment.LEFT,
															ImmutableMap.of()))
									   .build());
		header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, columns)).build());

		final EQStageType eqStageType = printInfo.getStageType();

		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow1))
									   .add(descriptionCell(printSetup, TEXT_COLOR, ""))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "QNummer"))
									   .add(descriptionCell(printSetup,
															fontBold,
															TEXT_COLOR,
															printInfo.getStageNumber()))
									   .build());

		final Iterable<UserPrintInfo> responsiblePrintInfos = printInfo.getResponsiblePrintInfos();
		// The first responsible user decides whether this row exists. Recipient name2 is printed
		// only inside this row, so it shows only when that user has a non-blank full name.
		if ( !Iterables.isEmpty(responsiblePrintInfos) ) {
			final UserPrintInfo responsibleUserPrintInfo = responsiblePrintInfos.iterator().next();
			final String        responsibleUserFullName  = responsibleUserPrintInfo.getFullName();
			if ( StringUtils.isNotBlank(responsibleUserFullName) ) {
				header1Builder.addRow(Row
											   .builder()
											   .add(descriptionCell(printSetup,
																	fontBold,
																	TEXT_COLOR,
																	recipientOriginalRow2))
											   .add(descriptionCell(printSetup,
																	TEXT_COLOR,""))
											   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Ihr Kontakt"))
											   .add(descriptionCell(printSetup, TEXT_COLOR, responsibleUserFullName))
											   .build());
			}
		}

		// Recipient name3 gets a row only when it is non-blank. The filler cell spans the other
		// three columns so the row stays four columns wide.
		if ( StringUtils.isNotBlank(recipientOriginalRow3) ) {
			header1Builder.addRow(Row
										   .builder()
										   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow3))
										   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 3, ""))
										   .build());
		}

		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow4))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, ""))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Bearbeiter"))
									   .build());

		// Unlike concat, this also drops blank names. It lists every responsible user under
		// "Bearbeiter", whereas "Ihr Kontakt" shows only the first one.
		final String responsibleFullNames =
			Joiner
				.on(", ")
				.join(Streams
						.stream(printInfo.getResponsiblePrintInfos())
						.map(UserPrintInfo::getFullName)
						.filter(StringUtils::isNotBlank)
						.iterator());

		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, recipientOriginalRow5))
									   .add(emptyCell(printSetup))
									   .add(descriptionCell(printSetup, TEXT_COLOR, 2, responsibleFullNames))
									   .build());
		final LocalDate projectExecutionStartDate = printInfo.getProjectExecutionStartDate();
		final LocalDate projectExecutionEndDate   = printInfo.getProjectExecutionEndDate();

		// Missing dates become "", so skipNulls never removes them and the separator always
		// appears. Only a start date gives that date followed by " - ", and no dates give " - ".
		final String projectExecutionStartDateString = (null != projectExecutionStartDate ? DateTimeHelperService.germanDate(projectExecutionStartDate) : "");
		final String projectExecutionEndDateString   = (null != projectExecutionEndDate ? DateTimeHelperService.germanDate(projectExecutionEndDate) : "");
		final String projectExecutionPeriod =
			Joiner.on(" - ").skipNulls().join(projectExecutionStartDateString, projectExecutionEndDateString);

		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR,2,"Betreff"))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Leistungszeitraum"))
									   .build());
		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, TEXT_COLOR,2, printInfo.getName()))
									   .add(descriptionCell(printSetup, TEXT_COLOR, 2, projectExecutionPeriod))
									   .build());
		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 4, "Beschreibung"))
									   .build());
		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup, TEXT_COLOR, 4, "TODO"))
									   .build());
		// The 1 mm spacers before and after the "LANGTEXTE" title and the final 3 mm spacer set
		// the gap between the header and the first detail row. Their heights are part of the
		// measured header height used in the page budget.
		header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, columns)).build());
		header1Builder.addRow(Row
									   .builder()
									   .add(descriptionCell(printSetup,
															fontBold,
															TEXT_COLOR,
															4,
															"LANGTEXTE",
															HorizontalAlignment.CENTER))
									   .build());

		header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TEXT_SPACE).add(emptyCell(1, columns)).build());
		header1Builder.addRow(Row.builder().fontSize(1).height(HEADER_TO_CONTENT_SPACE).add(emptyCell(1, columns)).build());
		// @formatter:on
		return header1Builder.build();
	}

	/**
	 * Returns "<days> Tage <discount> %" only when both values are present and the discount is not
	 * zero. compareTo is used so 0.00 also counts as zero, which equals would not do because of
	 * scale. Every other case yields "". The %% in the pattern prints a literal percent sign.
	 */
	@Nonnull
	private String cashDiscount(@Nullable final Integer financeCashDiscountTime,
								@Nullable final BigDecimal financeCashDiscount)
	{
		if ( null != financeCashDiscountTime &&
			 null != financeCashDiscount &&
			 financeCashDiscount.compareTo(BigDecimal.ZERO) != 0 ) {
			final String discountAsString = PrintHelper.asString(financeCashDiscount,
																 "0,00",
																 true);
			return String.format("%s Tage %s %%", financeCashDiscountTime, discountAsString);
		}
		return "";
	}

	/**
	 * Builds the compact three-column header for follow-up pages: the logo, a 13 mm gap, then date
	 * with page, stage label and stage number in the right two columns. The width fractions 0.67 +
	 * 0.17 + 0.16 add up to 1.
	 */
	@Nonnull
	private Table headersP2(@NonNull final QStagePrintInfo printInfo,
							@NonNull final PDImageXObject pdImageXObject,
							@NonNull final PDRectangle mediaBox,
							@NonNull final PrintSetup printSetup,
							final int page,
							final int pageCount)
		throws IOException
	{
		final PrintFonts printFonts   = printSetup.getPrintFonts();
		final PDFont     fontRegular  = printFonts.getRegular();

		final PDFont fontBold = printFonts.getBold();

		final Table.TableBuilder header1Builder =
			table(maxWidth(mediaBox), ImmutableList.of(0.67f, // 67%
														0.17f, // 17%
														0.16f)); // 16%

		header1Builder.addRow(Row
									   .builder()
									   .add(ImageCell
													.builder()
													.horizontalAlignment(HorizontalAlignment.LEFT)
													.padding(0)
													.paddingLeft(printSetup.getLogoPaddingLeft())
													.verticalAlignment(VerticalAlignment.MIDDLE)
													.image(pdImageXObject)
													.maxHeight(printSetup.getLogoHeight())
													.borderWidth(0)
													.build())
									   .add(emptyCell(printSetup, 2))
									   .build());

		// Same 13 mm spacer as on the first page. emptyCell spans all three columns here.
		header1Builder.addRow(Row.builder().fontSize(1).height(LOGO_HEADER_DISTANCE).add(emptyCell(1, 3)).build());

		// @formatter:off
		header1Builder.addRow(Row
									   .builder()
									   .add(emptyCell(printSetup))
									   .add(descriptionCell(printSetup, fontBold, TEXT_COLOR, 2, "Datum"))
									   .build());

		// Follow-up pages print today's date, not the submission date used on page 0.
		final String referenceDateString = DateTimeHelperService.germanFullDate(DateTimeHelper.today());
		final String dateAndPage = String.format("%s | Seite %s/%s", referenceDateString, page, pageCount);
		header1Builder.addRow(Row
									   .builder()
									   .add(emptyCell(printSetup))
									   .add(descriptionCell(fontRegular,
															printSetup.getDetailsFontSize(),
															dateAndPage,
															2,
															1,
															TEXT_COLOR,
															DEFAULT_BG_COLOR_DETAILS,
															HorizontalAlignment.LEFT,
															ImmutableMap.of()))
									   .build());

		final EQStageType eqStageType =
			printInfo.getStageType();
		// The label comes from QSTAGE_TYPE_NUMBER_NAMING; an unmapped or null stage type prints
		// "<name fehlt>".
		final String invoiceNumberName = QSTAGE_TYPE_NUMBER_NAMING.getOrDefault(eqStageType, "<name fehlt>");
		header1Builder.addRow(Row
									   .builder()
									   .add(emptyCell(printSetup))
									   .add(descriptionCell(printSetup, TEXT_COLOR, 2, invoiceNumberName))
									   .build());
		header1Builder.addRow(Row
									   .builder()
									   .add(emptyCell(printSetup))
									   .add(descriptionCell(printSetup,
															TEXT_COLOR,
															2,
															printInfo.getStageNumber()))
									   .build());

		// The trailing empty row spanning all three columns adds a gap before the body; its height
		// counts in the measured header height.
		header1Builder.addRow(Row.builder().add(emptyCell(printSetup,3)).build());

		// @formatter:on
		return header1Builder.build();
	}

	/**
	 * Draws the headers top-down starting at page height minus the top margin (841.89 - 14.15 =
	 * 827.74 units on A4). It returns the y below the last header, where the caller continues with
	 * the body.
	 */
	protected static float printHeader(@Nonnull final PDPageContentStream contentStream,
									   @Nonnull final PDPage page,
									   @Nonnull final Iterable<Table> headers)
	{
		final PDRectangle mediaBox = page.getMediaBox();
		float yOffset = mediaBox.getHeight() - STAGE_MARGIN_TOP_BOTTOM;
		for( Table header : headers ) {
			TableDrawer
				.builder()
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
	 * Places the footer so its bottom edge sits on the bottom margin. startY is the top edge,
	 * because easytable draws downward. With a 40-unit footer it starts at 14.15 + 40 = 54.15 and
	 * the returned y is 14.15.
	 */
	private float printFooter(@NonNull final PDPageContentStream contentStream,
							 @NonNull final PDPage page,
							 @NonNull final Table footer)
	{
		final float footerHeight = footer.getHeight();
		float yOffset = STAGE_MARGIN_TOP_BOTTOM + footerHeight;
		TableDrawer
			.builder()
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
	 * Builds the single body table: a header line with the columns Pos., Menge, EH and Art der
	 * Leistung, then every position group in order via printGroupsTables, then a closing
	 * background row across all columns. The column fractions 2/16 + 2/16 + 1/16 + 11/16 add up to
	 * 1, and the long texts go into the wide last column.
	 */
	@Nonnull
	private Table details(@NonNull final QStagePrintInfo printInfo,
						  @NonNull final PDRectangle mediaBox,
						  @NonNull final PrintSetup printSetup)
	{
		final PrintFonts printFonts = printSetup.getPrintFonts();
		final PDFont  fontBold = printFonts.getBold();

		// @formatter:off
		final Iterable<QStagePositionPrintGroup> printGroups = (MoreObjects.firstNonNull(printInfo.getPositionPrintGroups(), ImmutableList.of()));

		final Iterable<Float> columnWidths =
			ImmutableList.of(
				1f / 8f, // 12,5%
				1f / 8f, // 12,5%
				1f / 16f, // 6,25%
				11f / 16f // 68,75%
			);

			// columnCount (4) sets the span of the full-width rows, so it must match the number of
			// width fractions above.
			final int columnCount = Iterables.size(columnWidths);

			final Table.TableBuilder tableBuilder =
				table(maxWidth(mediaBox), columnWidths);

			tableBuilder.addRow(hLineB(columnCount));

			final Row headline1 =
				Row
					.builder()
					.backgroundColor(DETAIL_BG_COLOR_HEADER)
					.add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Pos.", LEFT))
					.add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Menge", RIGHT))
					.add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "EH", LEFT))
					.add(descriptionCell(printSetup, fontBold, TEXT_COLOR, "Art der Leistung", LEFT))
					.build();
			tableBuilder.addRow(headline1);
			tableBuilder.addRow(hLineT(columnCount));

			// Groups and their children are expanded depth-first, so each group's rows, subgroups
			// and optional sum row stay together in document order.
			for( final QStagePositionPrintGroup printGroup : printGroups ) {
				final Iterable<Row> rows = printGroupsTables(printSetup, printGroup, columnCount, true);
				rows.forEach(tableBuilder::addRow);
			}

			tableBuilder.addRow(Row
									.builder()
									.backgroundColor(DETAIL_BG_COLOR_HEADER)
									.add(emptyCell(printSetup, columnCount))
									.build());
		// @formatter:on
		return tableBuilder.build();
	}

	/**
	 * Emits the rows for one group and, recursively, its children. For each sorted position it
	 * adds a main row, an italic bidder-complement row when that text is non-blank, and one
	 * "Langtext:" row per long-text line. A separator line follows, then the children, and when
	 * the group prints as a group a sum row, another separator and a blank row. printEmptyGroups
	 * is passed unchanged into every recursive call.
	 */
	private Iterable<Row> printGroupsTables(@NonNull final PrintSetup printSetup,
											@NonNull final QStagePositionPrintGroup printGroup,
											final int columnCount,
											final boolean printEmptyGroups)
	{
		final ImmutableList.Builder<Row> rowBuilder = ImmutableList.builder();

		// @formatter:off
		for( final QStagePositionPrintRow item : printGroup.getSortedRows() ) {
			final BigDecimal product     = item.getOrderedAmount();
			final String     unit        = item.getUnit();
			// The amount is formatted by PrintHelper with an empty pattern argument and printed
			// right-aligned in the Menge column.
			final String     amount      =  PrintHelper.asString(product, "", true);
			final String     positionNumber    = item.getPositionNumber();
			final String     shortText   = item.getShortText();
			final String     longText  = item.getLongText();
			final String     bidderComplement    = item.getBidderComplement();
			final Row detail1         =
				Row.builder()
				   .backgroundColor(DETAIL_BG_COLOR_HEADER)
				   .add(descriptionCell(printSetup, TEXT_COLOR, positionNumber, LEFT))
				   .add(descriptionCell(printSetup, TEXT_COLOR, amount, RIGHT))
				   .add(descriptionCell(printSetup, TEXT_COLOR, unit, LEFT))
				   .add(descriptionCell(printSetup, TEXT_COLOR, shortText, LEFT))
				   .build();
			rowBuilder.add(detail1);
			// The complement row leaves the first three columns empty by one cell spanning three,
			// so the italic text lines up under the short text.
			if( StringUtils.isNotBlank(bidderComplement) ) {
				final Row detail2 = Row.builder()
									   .backgroundColor(DETAIL_BG_COLOR_HEADER)
									   .add(descriptionCell(printSetup, TEXT_COLOR, 3, "", LEFT))
									   .add(descriptionCell(printSetup, printSetup.getPrintFonts().getItalic(), TEXT_COLOR, bidderComplement, LEFT))
									   .build();
				rowBuilder.add(detail2);
			}
			// Splits on every character of the platform line separator, so with "\r\n" each
			// character splits and trimResults removes leftover whitespace. Empty lines are kept:
			// "A\n\nB" on "\n" yields "A", "" and "B", which become three rows.
			final List<String> parts = Splitter.on(CharMatcher.anyOf(System.lineSeparator())).trimResults().splitToList(longText);
			for (final String part : parts) {
				final Row detail3 = Row.builder()
						.backgroundColor(DETAIL_BG_COLOR_HEADER)
						.add(descriptionCell(printSetup, TEXT_COLOR, "Langtext:", LEFT))
						.add(descriptionCell(printSetup, TEXT_COLOR, 3, part, LEFT))
						.build();
				rowBuilder.add(detail3);
			}
		}

		rowBuilder.add(hLineB(columnCount));

		// A null child list is treated as empty, so the recursion stops at leaf groups.
		final Iterable<QStagePositionPrintGroup> children = MoreObjects.firstNonNull(printGroup.getChildren(), ImmutableList.of());

		for( final QStagePositionPrintGroup child : children ) {
			rowBuilder.addAll(printGroupsTables(printSetup, child, columnCount, printEmptyGroups));
		}

		// The sum row comes after all child rows, so a group's total appears below its subgroups.
		// The title spans columnCount - 1 = 3 columns, right-aligned, next to the price in the
		// last column.
		if ( printGroup.isPrintAsGroup() ) {
			final String title = printGroup.getName();
			// The printed total is the group's price sum without discount, formatted by
			// PrintHelper.
			final String priceSum = PrintHelper.asString(printGroup.getPriceWithoutDiscountSum(), "", true);
			final Row aggregationRow1 =
				Row.builder()
				   .backgroundColor(DETAIL_BG_COLOR_HEADER)
				   .add(descriptionCell(printSetup, TEXT_COLOR, (columnCount - 1), title, RIGHT))
				   .add(descriptionCell(printSetup, TEXT_COLOR, 1, priceSum, RIGHT))
				   .build();
			rowBuilder.add(aggregationRow1);
			rowBuilder.add(hLineB(columnCount));

			final Row blankRow =
				Row.builder()
				   .backgroundColor(DETAIL_BG_COLOR_HEADER)
				   .add(descriptionCell(printSetup, TEXT_COLOR, columnCount, "", LEFT))
				   .build();
			rowBuilder.add(blankRow);
		}
		// @formatter:on
		return rowBuilder.build();
	}

	/**
	 * Space left for body tables on one page. The fixed 10.0f is added on top of
	 * optionalNeededSpace, so callers passing 10 reserve 20 units. For example, a 300-unit header
	 * and a 40-unit footer on A4 give 841.89 - (14.15 + 14.15 + 300 + 10 + 40 + 10) = 453.59
	 * units.
	 */
	protected static float maxDetailsHeight(final PDRectangle mediaBox,
											final float headerHeight,
											final float footerHeight,
											final float optionalNeededSpace,
											final float marginTop,
											final float marginBottom)
	{
		return mediaBox.getHeight() - (marginTop + marginBottom + headerHeight + 10.0f + footerHeight + optionalNeededSpace);
	}
}

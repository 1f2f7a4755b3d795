/*
 * Renders a standard measurement printout as a landscape A4 PDF and returns its bytes. generatePDF
 * builds the shared print setup, one footer and one set of header tables, and a list of columns,
 * which gets an extra wage column when wages are to be printed. standardDetails turns those
 * columns into one table with a header row and one row per measurement position. That table is
 * split into page-sized pieces, and each page draws the headers and then its pieces. writeMeta
 * runs once every page exists, and only then is the document saved. column wraps a name, width,
 * text and value function and a value source into a PrintColumn.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.configuration.PrintLayoutConfig;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.ECellPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPositionPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementPrintStandard;
import de.minerel.erp.service.model.internal.print.measurement.MeasurementStandardPrintConfiguration;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.springframework.stereotype.Service;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;

@Service
public class MeasurementStandardPrintService
		extends MeasurementPrintService<MeasurementPrintStandard, MeasurementStandardPrintConfiguration> {


	/**
	 * Layout settings whose measurement logo padding, height and buffer getters are passed to
	 * PrintHelper.printSetup when each PDF is built.
	 */
	private final PrintLayoutConfig printLayoutConfig;


	protected MeasurementStandardPrintService(@NonNull final UserService userService,
											  @NonNull final DateTimeHelperService dateTimeHelperService,
											  @NonNull final PrintHelper printHelper,
											  final PrintLayoutConfig printLayoutConfig) {
		super(userService, dateTimeHelperService, printHelper);
		this.printLayoutConfig = printLayoutConfig;
	}

	@Nonnull
	@Override
	public byte[] generatePDF(@NonNull final MeasurementPrintStandard measurementPrintStandard,
							  @NonNull final MeasurementStandardPrintConfiguration printConfiguration,
							  @NonNull final EPrintFontSize printFontSize,
							  @NonNull final ConfigurationCompany configurationCompany) {

		// A4 height is used as the width and A4 width as the height, so every page of this
		// printout is landscape.
		PDRectangle mediaBox = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

		// The document is closed by try-with-resources when the method returns and also when an
		// IOException is rethrown.
		try (PDDocument document = document(measurementPrintStandard, printConfiguration)) {

			PrintSetup printSetup = PrintHelper.printSetup(printLayoutConfig,
											   configurationCompany,
											   printFontSize,
											   document,
											   PrintLayoutConfig::getMeasurementLogoPadding,
											   PrintLayoutConfig::getMeasurementLogoHeight,
											   PrintLayoutConfig::getMeasurementLogoBuffer);

			PrintFonts printFonts = printSetup.getPrintFonts();

			// Footer and header tables are built once and reused for every page, so their heights
			// are fixed before pagination starts.
			Table footer = footer(printConfiguration, printSetup, printFonts.getRegular(), mediaBox);
			List<Table> headers = header(measurementPrintStandard, printConfiguration, document, mediaBox, printSetup);

			float headerHeight = height(headers);
			float footerHeight = footer.getHeight();

			// Vertical space left for detail tables on a page once header and footer heights are
			// taken out, with 0f as the extra reserve.
			float maxDetailsHeight = maxDetailsHeight(mediaBox, headerHeight, footerHeight, 0f);

			boolean isWageToBePrinted = isWageToBePrinted(printConfiguration);

			boolean printReducedSPN =
					Iterables.contains(printConfiguration.getBooleanPrintOptions(),
									   EBooleanPrintOption.PRINT_REDUCED_SURROGATE_POSITION_NUMBER);

			// With the reduced option the Position column shows the reduced surrogate position
			// number, otherwise the full one.
			Function<MeasurementPositionPrintStandard, String> surrogatePositionNumberFN = printReducedSPN
					? MeasurementPositionPrintStandard::getSurrogatePositionNumberReduced
					: MeasurementPositionPrintStandard::getSurrogatePositionNumber;

			// Column widths are fractions: 0.125 + 6 × 0.0625 + 0.25 + 0.1875 = 0.9375 without
			// wages, and the wage column's 0.0625 brings the total to exactly 1.0.
			ImmutableList.Builder<PrintColumn<MeasurementPositionPrintStandard>> columnsBuilder =
					ImmutableList.builder();
			// Text-only columns pass a value function returning zero with source IGNORE, because
			// standardDetails reads only their text.
			columnsBuilder.add(column("Position", .125f, false, surrogatePositionNumberFN, i -> BigDecimal.ZERO,
									  EValueSource.IGNORE));
			// Numeric columns are value cells. Their values are scaled to 2 decimals, except
			// Produkt, which uses 3.
			columnsBuilder.add(column("Faktor", .0625f, true, item -> nullSafeString(item.getAmount()),
									  item -> BigDecimalHelper.nullSafeScale(item.getAmount(), 2), EValueSource.AMOUNT));
			columnsBuilder.add(column("Länge", .0625f, true, item -> nullSafeString(item.getFactor1()),
									  item -> BigDecimalHelper.nullSafeScale(item.getFactor1(), 2), EValueSource.FACTOR_1));
			columnsBuilder.add(column("Breite", .0625f, true, item -> nullSafeString(item.getFactor2()),
									  item -> BigDecimalHelper.nullSafeScale(item.getFactor2(), 2), EValueSource.FACTOR_2));
			columnsBuilder.add(column("Tiefe", .0625f, true, item -> nullSafeString(item.getFactor3()),
									  item -> BigDecimalHelper.nullSafeScale(item.getFactor3(), 2), EValueSource.FACTOR_3));
			columnsBuilder.add(column("Produkt", .0625f, true, item -> nullSafeString(item.getProduct()),
									  item -> BigDecimalHelper.nullSafeScale(item.getProduct(), 3), EValueSource.PRODUCT));
			columnsBuilder.add(column("Einheit", .0625f, false, item -> StringUtils.trimToEmpty(item.getUnit()),
									  i -> BigDecimal.ZERO, EValueSource.IGNORE));
			columnsBuilder.add(column("Art der Leistung", .25f, false, item -> validText(item.getShortText()),
									  i -> BigDecimal.ZERO, EValueSource.IGNORE));
			columnsBuilder.add(column("Bemerkungen", .1875f, false, item -> StringUtils.trimToEmpty(item.getRemarks()),
									  i -> BigDecimal.ZERO, EValueSource.IGNORE));

			if (isWageToBePrinted) {
				// Unlike the other numeric columns, the wage value is passed on unscaled.
				columnsBuilder.add(column("Lohn", .0625f, true,
										  item -> nullSafeString(item.getInternalSquadWageAggregated()),
										  MeasurementPositionPrintStandard::getInternalSquadWageAggregated,
										  EValueSource.WAGE));
			}

			Iterable<PrintColumn<MeasurementPositionPrintStandard>> columns = columnsBuilder.build();

			Table details = standardDetails(measurementPrintStandard, printSetup, printConfiguration, columns,
											mediaBox);

			// The single details table is split with the same maximum height for the first and the
			// later pages, so the header repeats on every page with equal space below it.
			Iterable<Iterable<Table>> pagedTables = splitVertically(ImmutableList.of(details),
																	1,
																	maxDetailsHeight,
																	maxDetailsHeight);

			for (Iterable<Table> tablesOnPage : pagedTables) {

				PDPage page = page(document, mediaBox);

				try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {

					// printHeader draws the headers and returns the y position just below them. A
					// 10-point gap then separates them from the first table.
					float yOffset = printHeader(contentStream, page, headers);

					yOffset -= 10;

					for (Table table : tablesOnPage) {
						// Each table starts 20 points from the left edge, at the current y offset.
						TableDrawer tableDrawer =
								TableDrawer.builder()
										   .page(page)
										   .contentStream(contentStream)
										   .startX(20)
										   .startY(yOffset)
										   .table(table)
										   .build();

						tableDrawer.draw();

						// The offset moves down by the drawn table's height plus another 10-point
						// gap, so several tables on one page stack without overlapping.
						yOffset = yOffset - table.getHeight();
						yOffset = yOffset - 10;
					}
				}

			}

			// Called only after the page loop, so every page already exists. The footer table goes
			// to this call and is never drawn inside the loop.
			writeMeta(printSetup, document, footer);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			document.save(outputStream);

			return outputStream.toByteArray();
		} catch (IOException e) {
			// IO failures while building or saving the PDF are rethrown unchecked, so callers of
			// generatePDF handle no checked exception.
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("UnstableApiUsage")
	@Nonnull
	private Table standardDetails(@NonNull final MeasurementPrintStandard measurementPrintStandard,
								  @NonNull final PrintSetup printSetup,
								  @NonNull final PrintConfiguration printConfiguration,
								  @NonNull final Iterable<PrintColumn<MeasurementPositionPrintStandard>> columns,
								  @NonNull final PDRectangle mediaBox) {

		final int fontSize = printSetup.getDetailsFontSize();

		List<MeasurementPositionPrintStandard> measurementPositions = measurementPrintStandard.getMeasurementPositions();

		// The columns are copied once so the row loop iterates a fixed list. The width and name
		// lists are built from the same iterable in the same order.
		Iterable<PrintColumn<MeasurementPositionPrintStandard>> columnsList = ImmutableList.copyOf(columns);

		// Widths and header names come from the columns in the same order, so the header cells
		// line up with the widths given to the table builder.
		List<Float> columnWidths =
				ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getWidth).iterator());

		List<String> columnNames = ImmutableList.copyOf(IterableHelper.stream(columns).map(PrintColumn::getName).iterator());

		// leistungsbeschreibung
		Table.TableBuilder tableBuilder = table(mediaBox, columnWidths);

		// The header row gets one cell per column name, drawn with the header background colour.
		Row.RowBuilder headlineBuilder = Row.builder()
											.backgroundColor(DETAIL_BG_COLOR_HEADER);

		columnNames.forEach(item -> headlineBuilder.add(detailHeader(printSetup, item)));

		Row headline = headlineBuilder.build();

		tableBuilder.addRow(headline);

		// Each position becomes one row whose cells are added in column order, matching the widths
		// and header cells.
		for (MeasurementPositionPrintStandard measurementPositionPrintStandard : measurementPositions) {
			Row.RowBuilder rowBuilder = Row.builder();

			columnsList.forEach(column -> {

				boolean valueCell = column.isValueCell();
				// Text and value are both computed for every column. isValueCell decides which of
				// the two ends up in the cell.
				String text = column.getTextFn().apply(measurementPositionPrintStandard);

				BigDecimal value = column.getValueFn().apply(measurementPositionPrintStandard);
				EValueSource source = column.getSource();

				if (valueCell) {
					// The position id as row key and the value source name as column key label the
					// cell, e.g. id 42 and AMOUNT give keys "42" and "AMOUNT".
					String rowKey = Long.toString(measurementPositionPrintStandard.getId());
					String columnKey = source.name();

					// Value cells are right-aligned, use the regular font and pass HIDE_ZERO_VALUE
					// as their only print option.
					rowBuilder.add(valueCell(printSetup.getPrintFonts().getRegular(), fontSize,
											 rowKey, columnKey, value, source, HorizontalAlignment.RIGHT, ALL,
											 ImmutableList.of(
													 ECellPrintOption.HIDE_ZERO_VALUE
											 )));
				}
				else {
					// Description cells show the trimmed text, left-aligned on the default details
					// background.
					rowBuilder.add(descriptionCell(printSetup.getPrintFonts(), fontSize, text,
												   DEFAULT_BG_COLOR_DETAILS,
												   HorizontalAlignment.LEFT));
				}
			});

			Row detail = rowBuilder.build();

			tableBuilder.addRow(detail);

		}
		return tableBuilder.build();
	}

	@Nonnull
	private static PrintColumn<MeasurementPositionPrintStandard> column(@NonNull final String name,
																		final float width,
																		final boolean valueCell,
																		@NonNull final
																		Function<MeasurementPositionPrintStandard, String> textFn,
																		@NonNull final
																		Function<MeasurementPositionPrintStandard, BigDecimal> valueFn,
																		@NonNull final EValueSource source) {
		// The anonymous PrintColumn only hands back the captured arguments, except getTextFn,
		// which adds trimming.
		return new PrintColumn<>() {
			@Nonnull
			@Override
			public String getName() {
				return name;
			}

			@Override
			public float getWidth() {
				return width;
			}

			@Override
			public boolean isValueCell() {
				return valueCell;
			}

			@Nonnull
			@Override
			public Function<MeasurementPositionPrintStandard, String> getTextFn() {
				// A fresh composed function is returned on every call. It trims the text and turns
				// null into an empty string, so description cells never receive null.
				return textFn.andThen(StringUtils::trimToEmpty);
			}

			@Nonnull
			@Override
			public Function<MeasurementPositionPrintStandard, BigDecimal> getValueFn() {
				return valueFn;
			}

			@Nonnull
			@Override
			public EValueSource getSource() {
				return source;
			}
		};
	}

}

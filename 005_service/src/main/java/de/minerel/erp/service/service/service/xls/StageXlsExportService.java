/*
 * Builds a two-sheet streaming XLSX workbook from the positions of one or more stages. detailXLS
 * sets up the sheets and styles. It feeds the first sheet with each stage's positions in
 * grouping-level order, and the second with positions merged per surrogate position number by
 * group. populateSheet writes a header row and then one row per position, driven entirely by
 * PositionColumn, whose entries pair a header, a column index, a value extractor and a column
 * type. The extractors normalise raw position fields by trimming text, rounding to two decimals
 * and rebasing percentages; populateSheet then picks a text or number cell from the column type.
 */
package de.minerel.erp.service.service.service.xls;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.StagePositionHelper;
import de.minerel.erp.service.model.internal.message.Translatable;
import de.minerel.erp.service.model.internal.quotation.EQuotationPositionSortOption;
import de.minerel.erp.service.model.internal.xlsx.CellStyles;
import de.minerel.erp.service.model.jpa.quotation.EQStageState;
import de.minerel.erp.service.model.jpa.quotation.EQStageType;
import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;
import de.minerel.erp.service.model.jpa.shared.EPositionType;
import de.minerel.erp.service.service.service.MessageService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service handles the process of exporting stages as XLSX workbooks.
 */
@Service
public class StageXlsExportService extends AbstractXlsExportService {

	private static final Logger          log = LogManager.getLogger(StageXlsExportService.class);
	/**
	 * Used by populateSheet to turn Translatable column values into their German text before they
	 * are written.
	 */
	private final        MessageService messageService;

	@Autowired
	public StageXlsExportService(final MessageService messageService) {
		this.messageService = messageService;
	}

	/**
	 * Define the column types for appropriate conversion
	 */
	enum COLUMN_TYPE {
		/**
		 * Each constant carries the CharMatcher that text() applies with retainFrom, so characters
		 * it does not match are dropped from the value. The type also decides in populateSheet
		 * whether a text cell or a number cell is written.
		 */
		NON_FLOATING_POINT (INT),
		DECIMAL (DEC),
		TEXT (STR_TECH);

		private final CharMatcher charMatcher;

		COLUMN_TYPE(final CharMatcher charMatcher) {
			this.charMatcher = charMatcher;
		}

		public CharMatcher getCharMatcher() {
			return charMatcher;
		}
	}

	/**
	 * This contains the full set of columns that have to be written - including the full QN data for identification.
	 */
	@SuppressWarnings("unused")
	private enum PositionColumn {
		/**
		 * The index field, not the ordinal, places both the header cell and the value cell, so
		 * indexes must stay unique to keep headers and values aligned. The number passed to text
		 * is the length kept after filtering, so a 30-character grouping element is cut to its
		 * first 10 characters.
		 */
		G1                              ("G1", 0, item -> text(item.getGroupingElementLevel1(), 10, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		G2                              ("G2", 1, item -> text(item.getGroupingElementLevel2(), 10, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		G3                              ("G3", 2, item -> text(item.getGroupingElementLevel3(), 10, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		G4                              ("G4", 3, item -> text(item.getGroupingElementLevel4(), 10, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		POSNR                           ("Position", 4, item -> text(item.getPositionNumber(), 20, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		ALT                             ("Alt", 5, item -> alt(item.getAlternativePositionType()), COLUMN_TYPE.TEXT),
		SPN                             ("PosNr(S)", 6, item -> text(item.getSurrogatePositionNumber(), 75, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		AMOUNT                          ("Menge", 7, item -> number(item.getOrderedAmount()), COLUMN_TYPE.DECIMAL),
		UNIT                            ("Einheit", 8, item -> text(item.getUnit(), 50, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		SHORT_TEXT                      ("Kurztext", 9, item -> text(item.getShortText(), 500, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		LONG_TEXT                       ("Langtext", 10, item -> text(item.getLongText(), 100000, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		MATERIAL_PP_PU                  ("Material EK", 11, item -> number(item.getMaterialWholesalePriceIncludingDiscountPerItem()), COLUMN_TYPE.DECIMAL),
		MATERIAL_PP_AGG                 ("Material EK Gesamt", 12, item -> number(item.getMaterialWholesalePriceIncludingDiscountAggregated()), COLUMN_TYPE.DECIMAL),
		MATERIAL_PERCENTAGE             ("Material Aufschlag", 13, item -> surplus(item.getMaterialPercentage()), COLUMN_TYPE.DECIMAL),
		MATERIAL_SP_PU                  ("Material VK", 14, item -> number(item.getMaterialSellingPricePerUnit()), COLUMN_TYPE.DECIMAL),
		MATERIAL_SP_AGG                 ("Material VK Gesamt", 15, item -> number(item.getMaterialSellingPriceAggregated()), COLUMN_TYPE.DECIMAL),
		WAGE_PU                         ("Einheitslohn", 16, item -> number(item.getSquadWagePerUnit()), COLUMN_TYPE.DECIMAL),
		WAGE_AGG                        ("Einheitslohn Gesamt", 17, item -> number(item.getSquadWageAggregated()), COLUMN_TYPE.DECIMAL),
		WAGE_FACTOR                     ("Lohnfaktor", 18, item -> factor(item.getWagePercentage()), COLUMN_TYPE.DECIMAL),
		COMPANY_WAGE_PU                 ("Firmenlohn", 19, item -> number(item.getCompanyWagePerItem()), COLUMN_TYPE.DECIMAL),
		COMPANY_WAGE_AGG                ("Firmenlohn Gesamt", 20, item -> number(item.getCompanyWageAggregated()), COLUMN_TYPE.DECIMAL),
		ES_PP_PU                        ("Fremdleistung EK", 21, item -> number(item.getExternalServicePurchasePricePerUnit()), COLUMN_TYPE.DECIMAL),
		ES_PP_AGG                       ("Fremdleistung Gesamt", 22, item -> number(item.getExternalServicePurchasePriceAggregated()), COLUMN_TYPE.DECIMAL),
		ES_SURPLUS                      ("Fremdleistung Aufschlag", 23, item -> surplus(item.getExternalServicePercentage()), COLUMN_TYPE.DECIMAL),
		ES_SP_PU                        ("Fremdleistung VK", 24, item -> number(item.getExternalServiceSellingPricePerUnit()), COLUMN_TYPE.DECIMAL),
		ES_SP_AGG                       ("Fremdleistung VK Gesamt", 25, item -> number(item.getExternalServiceSellingPriceAggregated()), COLUMN_TYPE.DECIMAL),
		PRICE_PU                        ("Einzelpreis", 26, item -> number(item.getPricePerUnit()), COLUMN_TYPE.DECIMAL),
		PRICE_AGG                       ("Gesamtpreis", 27, item -> number(item.getPriceAggregated()), COLUMN_TYPE.DECIMAL),
		FEE_POSITION                    ("Gebührenposition", 28, item -> bool(item.getFlagFeePosition()), COLUMN_TYPE.TEXT),
		REMARKS                         ("Bemerkung", 29, item -> text(item.getRemarks(), 400, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		BIDDER_COMPLEMENT               ("Bietereingabe", 30, item -> text(item.getBidderComplement(), 4000, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		EXTERNAL_POSITION_NUMBER        ("Externe Posnr", 31, item -> text(item.getPositionNumberExternal(), 75, COLUMN_TYPE.TEXT), COLUMN_TYPE.TEXT),
		/**
		 * The last three columns read from the owning Quotation rather than from the position
		 * itself, and fall back to empty text or UNKNOWN when the position has no quotation.
		 */
		STAGE_NUMBER                    ("QNummer", 32, PositionColumn::stageNumber, COLUMN_TYPE.TEXT),
		ADDENDUM_NUMBER                 ("Nachtrag Nummer", 33, PositionColumn::addendumNumber, COLUMN_TYPE.NON_FLOATING_POINT),
		STAGE_STATE                     ("Status", 34, PositionColumn::stageState, COLUMN_TYPE.TEXT)
		;

		private final String                            name;
		private final int                               index;
		/**
		 * Extracts the raw cell value, which may be a String, a BigDecimal, null or another object
		 * such as an EQStageState; populateSheet converts or blanks it according to columnType.
		 */
		private final Function<QuotationPosition, Object> fn;
		private final COLUMN_TYPE                       columnType;

		@Nonnull
		private static String stageNumber(@NonNull final QuotationPosition item) {
			@Nullable final Quotation quotation = item.getQuotation();
			if (null != quotation) {
				// The Q number is trimmed before the character filter runs and is then capped at
				// 50 characters.
				@Nonnull final String qNumber = StringUtils.trimToEmpty(quotation.getQNumber());
				return text(qNumber, 50, COLUMN_TYPE.TEXT);
			}
			return "";
		}

		@Nonnull
		private static String addendumNumber(@NonNull final QuotationPosition item) {
			@Nullable final Quotation quotation = item.getQuotation();
			if (null != quotation) {
				// A missing addendum number is written as 0, while a missing quotation gives an
				// empty cell; number(Long) returns a String, which fits the text path this column
				// takes.
				@Nonnull final Long addendumNumber = MoreObjects.firstNonNull(quotation.getAddendumNumber(), 0L);
				return number(addendumNumber);
			}
			return "";
		}

		@Nonnull
		private static EQStageState stageState(@NonNull final QuotationPosition item) {
			@Nullable final Quotation quotation = item.getQuotation();
			if (null != quotation) {
				// Returns the enum itself, not text. populateSheet converts it only if it is
				// Translatable; otherwise the text branch writes an empty string because the value
				// is not a String.
				return MoreObjects.firstNonNull(quotation.getStageState(), EQStageState.UNKNOWN);
			}
			return EQStageState.UNKNOWN;
		}

		@Nonnull
		private static String text(@Nullable final String input, final int maxLength, @NonNull final COLUMN_TYPE text) {
			// Null becomes empty first, so retainFrom never sees null. StringUtils.left then caps
			// the filtered length, so maxLength 10 on a 14-character result keeps its first 10
			// characters.
			@Nonnull final String originalValue = MoreObjects.firstNonNull(input, "");
			@Nonnull final String cleanedValue = text.getCharMatcher().retainFrom(originalValue);
			return StringUtils.left(cleanedValue, maxLength);
		}

		@Nonnull
		private static String bool(@Nullable final Boolean input) {
			if (null != input) {
				// A null flag yields an empty cell rather than Nein.
				return input ? "Ja" : "Nein";
			}
			return "";
		}

		PositionColumn(
				final String name,
				final int index,
				final Function<QuotationPosition, Object> fn,
				final COLUMN_TYPE columnType
		) {
			this.name = name;
			this.index = index;
			this.fn = fn;
			this.columnType = columnType;
		}

		@Nullable
		private static BigDecimal number(@Nullable final BigDecimal value) {
			// Null stays null, so createNumber gets no value rather than 0. Otherwise the value is
			// rounded half-up to two places, so 12.345 becomes 12.35 and 7 becomes 7.00.
			if (null != value) {
				@Nonnull final BigDecimal safeBigDecimal = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
				return safeBigDecimal.setScale(2, RoundingMode.HALF_UP);
			}
			return null; // this is valid option
		}

		@Nonnull
		private static String number(@Nullable final Long value) {
			if (null == value) {
				return "";
			}
			return Long.toString(value);
		}

		@Nullable
		private static BigDecimal surplus(@Nullable final BigDecimal value) {
			if (null != value) {
				// Subtracts 100 before rounding, so a stored 115 is written as 15.00 and 112.345
				// as 12.35; values below 100 come out negative.
				return value.subtract(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
			}
			return null;
		}

		@Nullable
		private static BigDecimal factor(@Nullable final BigDecimal value) {
			if (null != value) {
				// movePointLeft(2) divides by 100 exactly, and setScale is applied afterwards.
				// For example, 125.50 gives 1.2550, which rounds to 1.26, and 150 (scale 0) gives
				// 1.50.
				return value.movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
			}
			return null;
		}

		@Nonnull
		private static String alt(final EAlternativePositionType alternativePositionType) {
			// Identity comparisons cover the three listed constants; null and any other constant
			// fall through to empty text.
			if (EAlternativePositionType.NO == alternativePositionType) {
				return "";
			} else if (EAlternativePositionType.YES__INCLUDE_IN_CALCULATION == alternativePositionType) {
				return "-";
			} else if (EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION == alternativePositionType) {
				return "x";
			}

			return "";
		}

		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}

		public Function<QuotationPosition, Object> getFn() {
			return fn;
		}

		public COLUMN_TYPE getColumnType() {
			return columnType;
		}
	}

	/**
	 * This generates a full detail XLS for the given stages, with one sheet of all positions and one sheet
	 * of positions grouped by surrogate position number.
	 *
	 * @param stages    the stages whose positions are to be exported
	 * @param sheetName the name of the first sheet; the grouped sheet gets the suffix " gruppiert"
	 * @return the generated workbook
	 */
	@Nonnull
	public SXSSFWorkbook detailXLS(
			@NonNull final Iterable<Quotation> stages,
			@NonNull final String sheetName) {

		// The streaming workbook keeps only a window of rows in memory and writes the rest to
		// temporary files, which setCompressTempFiles compresses.
		@Nonnull final SXSSFWorkbook workbook = new SXSSFWorkbook();
		workbook.setCompressTempFiles(true);

		@Nonnull final SXSSFSheet        sheet1      = workbook.createSheet(sheetName);
		// With a window of 100, rows older than the last 100 written are flushed and can no longer
		// be accessed, so populateSheet has to write each row once, top to bottom.
		sheet1.setRandomAccessWindowSize(100);
		@Nonnull final SXSSFSheet        sheet2      = workbook.createSheet(sheetName + " gruppiert");
		sheet2.setRandomAccessWindowSize(100);
		// The bold header style and the explicitly non-bold detail style are shared by both
		// sheets; each sheet's number and formula styles are built by passing that sheet to
		// CellStyles.
		final Font       topHeaderFont     = workbook.createFont();
		topHeaderFont.setBold(true);
		@SuppressWarnings("deprecation")
		final CellStyle  headerStyle       = workbook.createCellStyle();
		headerStyle.setFont(topHeaderFont);
		final Font       detailsFont       = workbook.createFont();
		detailsFont.setBold(false);
		final CellStyle  detailsStyle      = workbook.createCellStyle();
		detailsStyle.setFont(detailsFont);
		@SuppressWarnings("deprecation")
		final CellStyles cellStylesSheet1 = CellStyles.create(
				headerStyle,
				detailsStyle,
				CellStyles.decimal0CellStyle(sheet1, detailsStyle),
				CellStyles.decimal2CellStyle(sheet1, detailsStyle),
				CellStyles.formulaCellStyle(sheet1, detailsStyle)
		);
		@SuppressWarnings("deprecation")
		final CellStyles cellStylesSheet2 = CellStyles.create(
				headerStyle,
				detailsStyle,
				CellStyles.decimal0CellStyle(sheet2, detailsStyle),
				CellStyles.decimal2CellStyle(sheet2, detailsStyle),
				CellStyles.formulaCellStyle(sheet2, detailsStyle)
		);

		for (final PositionColumn positionColumn : PositionColumn.values()) {
			// 30 * 125 = 3750 in POI's units of 1/256 of a character gives each column a width of
			// about 14.6 characters; this loop runs over the first sheet only.
			sheet1.setColumnWidth(positionColumn.getIndex(), 30 * 125);
		}


		// Each stage's positions are reordered by automaticShuffle. The first sheet therefore
		// lists stage after stage in the order stages yields them, each in ascending grouping
		// levels. The stream is lazy and is consumed inside populateSheet.
		final Stream<QuotationPosition> sortedPositions = Streams.stream(stages)
				.flatMap(item -> Streams.stream(StagePositionHelper.automaticShuffle(item, EQuotationPositionSortOption.GROUPING_LEVELS_ASC, item.getQuotationPositions())));

		populateSheet(sortedPositions, sheet1, cellStylesSheet1);


		// stages is iterated a second time here, so it must yield the same stages again. Positions
		// without a surrogate number are left out, and so are COMMENT and REMARK positions of
		// COMMISSION__COST_ESTIMATE stages; other stage types keep them.
		@Nonnull final Map<String, List<QuotationPosition>> collect = Streams.stream(stages)
				.flatMap(item -> MoreObjects.firstNonNull(item.getQuotationPositions(), ImmutableSet.<QuotationPosition>of()).stream())
				.filter(item -> null != item.getSurrogatePositionNumber())
				.filter(item -> EQStageType.COMMISSION__COST_ESTIMATE != item.getQuotation().getStageType() || (EPositionType.COMMENT != item.getPositionType() && EPositionType.REMARK != item.getPositionType()))
				.collect(Collectors.groupingBy(QuotationPosition::getSurrogatePositionNumber));

		@Nonnull final List<QuotationPosition> groupedList = Lists.newArrayList();
		@Nonnull final Set<Map.Entry<String, List<QuotationPosition>>> entries = collect.entrySet();
		for (final Map.Entry<String, List<QuotationPosition>> entry : entries) {
			@Nonnull final List<QuotationPosition> allPos = entry.getValue();
			// groupingBy never creates an empty list, so next() always finds an element; that
			// first position supplies the values group copies instead of summing.
			@Nonnull final QuotationPosition first = allPos.iterator().next();
			@Nonnull final QuotationPosition grouped = group(first, allPos);

			groupedList.add(grouped);
		}

		// The grouped map has no defined order, so this sort is what puts the second sheet in
		// ascending grouping-level order.
		final Stream<QuotationPosition> sortedGroupedPositions = groupedList.stream().sorted(EQuotationPositionSortOption.GROUPING_LEVELS_ASC.getComparator());

		populateSheet(sortedGroupedPositions, sheet2, cellStylesSheet2);

		sheet1.setDisplayGridlines(true);
		sheet2.setDisplayGridlines(true);

		return workbook;
	}

	private void populateSheet(
			@NonNull final Stream<QuotationPosition> positions,
			final SXSSFSheet sheet,
			final CellStyles cellStyles
	) {
		// The row counter is held in an AtomicInteger because the forEach lambda below may only
		// capture effectively final locals; newRow receives it for the header row and then for
		// each detail row.
		final AtomicInteger rowNum = new AtomicInteger();

		@Nonnull final SXSSFRow detailsHeader = newRow(sheet, rowNum);
		for (final PositionColumn positionColumn : PositionColumn.values()) {
			createText(cellStyles.getHeader(), positionColumn.getName(), detailsHeader, positionColumn.getIndex());
		}

		positions.forEach(position -> {
			@Nonnull final SXSSFRow detailRow = newRow(sheet, rowNum);

			for (final PositionColumn column : PositionColumn.values()) {
				final COLUMN_TYPE columnType     = column.getColumnType();
				final Object      value1         = column.getFn().apply(position);
				final Object      valueToUse;
				// Values that implement Translatable are replaced by their German text from
				// messageService, so they reach the switch below as text.
				if (value1 instanceof Translatable) {
					final Translatable value = (Translatable) value1;
					valueToUse = messageService.getDE(value);
				} else {
					valueToUse = value1;
				}

				switch (columnType) {
					// NON_FLOATING_POINT shares the text path, so addendum numbers end up as text
					// cells; any value that is not a String, including null, becomes an empty
					// string.
					case TEXT, NON_FLOATING_POINT -> {
						final String stringValue = valueToUse instanceof String ? (String) valueToUse : "";
						createText(cellStyles.getText(), stringValue, detailRow, column.index);
					}
					case DECIMAL -> {
						// Anything that is not a BigDecimal is passed on as null, which leaves the
						// handling of empty numeric cells to createNumber.
						@Nullable final BigDecimal decimalValue = valueToUse instanceof BigDecimal ? (BigDecimal) valueToUse : null;
						createNumber(cellStyles, decimalValue, detailRow, column.index);
					}
				}
			}


		});
	}

	/**
	 * Create an aggregated {@link QuotationPosition} using the sums of the given positions.
	 *
	 * @param original  the position whose non-aggregated values are copied
	 * @param allOthers all {@link QuotationPosition}s for one given surrogate position number - this is somewhat
	 *                  a group by; their aggregated values are summed up
	 * @return a "cloned" {@link QuotationPosition} that represents the entire positions - like a merge but without
	 * the merge...
	 */
	@Nonnull
	private QuotationPosition group(
			@NonNull final QuotationPosition original,
			@NonNull final Iterable<QuotationPosition> allOthers) {
		// Builds a fresh position and only reads from the group members, so the positions taken
		// from the stages are not modified. No quotation is set on it, so the stage number,
		// addendum and status columns of the grouped sheet depend on what a new QuotationPosition
		// returns for it.
		@Nonnull final QuotationPosition position = new QuotationPosition();

		position.setGroupingElementLevel1(original.getGroupingElementLevel1());
		position.setGroupingElementLevel2(original.getGroupingElementLevel2());
		position.setGroupingElementLevel3(original.getGroupingElementLevel3());
		position.setGroupingElementLevel4(original.getGroupingElementLevel4());
		position.setAlternativePositionType(original.getAlternativePositionType());
		position.setPositionNumber(original.getPositionNumber());
		position.setSurrogatePositionNumber(original.getSurrogatePositionNumber());
		// Each aggregated field is summed over the whole group, the first position included,
		// starting from zero and skipping nulls. For example, 2.5, null and 1.5 give 4.0, and an
		// all-null group gives 0 rather than an empty cell.
		final BigDecimal orderedAmountAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getOrderedAmount)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setOrderedAmount(orderedAmountAggregated);
		position.setUnit(original.getUnit());
		position.setShortText(original.getShortText());
		position.setLongText(original.getLongText());
		// Per-unit prices and percentages are taken from the first position only, not averaged, so
		// they can differ from the summed totals when group members disagree.
		position.setMaterialWholesalePriceIncludingDiscountPerItem(original.getMaterialWholesalePriceIncludingDiscountPerItem());
		final BigDecimal materialWholesalePriceIncludingDiscountAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getMaterialWholesalePriceIncludingDiscountAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setMaterialWholesalePriceIncludingDiscountAggregated(materialWholesalePriceIncludingDiscountAggregated);
		position.setMaterialPercentage(original.getMaterialPercentage());
		position.setMaterialSellingPricePerUnit(original.getMaterialSellingPricePerUnit());
		final BigDecimal materialSellingPriceAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getMaterialSellingPriceAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setMaterialSellingPriceAggregated(materialSellingPriceAggregated);
		position.setSquadWagePerUnit(original.getSquadWagePerUnit());
		final BigDecimal squadWageAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getSquadWageAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setSquadWageAggregated(squadWageAggregated);
		position.setWagePercentage(original.getWagePercentage());
		position.setCompanyWagePerItem(original.getCompanyWagePerItem());
		final BigDecimal companyWageAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getCompanyWageAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setCompanyWageAggregated(companyWageAggregated);
		position.setExternalServicePurchasePricePerUnit(original.getExternalServicePurchasePricePerUnit());
		final BigDecimal externalServicePurchasePriceAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getExternalServicePurchasePriceAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setExternalServicePurchasePriceAggregated(externalServicePurchasePriceAggregated);
		position.setExternalServicePercentage(original.getExternalServicePercentage());
		position.setExternalServiceSellingPricePerUnit(original.getExternalServiceSellingPricePerUnit());
		final BigDecimal externalServiceSellingPriceAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getExternalServiceSellingPriceAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setExternalServiceSellingPriceAggregated(externalServiceSellingPriceAggregated);
		position.setPricePerUnit(original.getPricePerUnit());
		final BigDecimal priceAggregated =
				Streams.stream(allOthers)
						.map(QuotationPosition::getPriceAggregated)
						.filter(Objects::nonNull)
						.reduce(BigDecimal.ZERO, BigDecimal::add);
        position.setPriceAggregated(priceAggregated);
		// Flags, remarks and external numbers likewise come from the first position of the group.
		position.setFlagFeePosition(original.getFlagFeePosition());
		position.setRemarks(original.getRemarks());
		position.setBidderComplement(original.getBidderComplement());
		position.setPositionNumberExternal(original.getPositionNumberExternal());

		return position;
	}
}

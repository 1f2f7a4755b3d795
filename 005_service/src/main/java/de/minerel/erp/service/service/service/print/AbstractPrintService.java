/*
 * Supplies the shared PDF machinery for report services built on PDFBox and easytable: subclasses
 * implement apply and generatePDF, and use these helpers to assemble cells, tables and pages. Cell
 * factories funnel into a few builders that set fonts, padding, border widths and colors, and
 * table() scales relative column weights to the usable page width. Layout measures table heights
 * against the space left on a page, and splitVertically and printPlan cut tables into page-sized
 * pieces that repeat their header rows. writeMeta draws the footer and page numbers onto every
 * existing page, so it has to run after the last page is added.
 */
package de.minerel.erp.service.service.service.print;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.BigDecimalHelper;
import de.minerel.erp.service.helper.DurationHelper;
import de.minerel.erp.service.model.internal.pdfbox.EBooleanPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.ECellPrintOption;
import de.minerel.erp.service.model.internal.pdfbox.EValueSource;
import de.minerel.erp.service.model.internal.pdfbox.ValuedTextCell;
import de.minerel.erp.service.model.internal.print.EPrintFontSize;
import de.minerel.erp.service.model.internal.print.PrintConfiguration;
import de.minerel.erp.service.model.internal.print.PrintFonts;
import de.minerel.erp.service.model.internal.print.PrintInfo;
import de.minerel.erp.service.model.internal.print.PrintSetup;
import de.minerel.erp.service.model.internal.print.payroll.AttendanceReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.BadWeatherReportPrintStandard;
import de.minerel.erp.service.model.internal.print.payroll.PayrollMonthAttendance;
import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;
import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.generic.EDay;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.route.impl.PrintHelper;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.AbstractDocumentOutputService;
import de.minerel.erp.service.service.service.DateTimeHelperService;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.settings.HorizontalAlignment;
import org.vandeseer.easytable.settings.VerticalAlignment;
import org.vandeseer.easytable.structure.Column;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.AbstractCell;
import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * Generic over the report data T and its print configuration V, which only flow into document,
 * apply and generatePDF. Lombok adds getters for the three injected services and a protected
 * constructor that takes them in field order: userService, dateTimeHelperService, printHelper.
 * Most helpers are static and stateless; of the shown methods, only document and
 * isValueToBePrinted use an injected service.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractPrintService<T extends PrintInfo, V extends PrintConfiguration>
        extends AbstractDocumentOutputService {

    protected static final Boolean HIDE_NOT_RELEVANT_INFORMATION = Boolean.TRUE;
    /**
     * Placeholder row key for cells that are not part of a keyed value grid. Description and
     * header cells carry it together with EValueSource.IGNORE, so aggregationTable skips them.
     */
    protected static final String NO_ROW_KEY = "no-row-key";
    /**
     * Column counterpart of NO_ROW_KEY, also set on the value cells of an aggregation row.
     */
    protected static final String NO_COLUMN_KEY = "no-column-key";
    /**
     * Standard Type 1 Helvetica in regular, bold and oblique. These fonts need no embedding. Empty
     * and fill-up cells use them, so those cells never depend on the fonts of a PrintSetup.
     */
    private static final PrintFonts EMPTY_PRINT_FONTS = PrintFonts.of(
            new PDType1Font(Standard14Fonts.FontName.HELVETICA),
            new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD),
            new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE)
    );
    /**
     * Gap in PDF units between the top page edge and the first header table. writePageNumber also
     * uses it as the bottom offset of the page-number row, and maxDetailsHeight counts it twice.
     */
    protected static final float MARGIN_HEADER_TOP = 20f;
    /**
     * Height above the bottom page edge where the footer table ends (see writeFooter).
     * maxDetailsHeight counts it twice, together with the top margin.
     */
    protected static final float MARGIN_FOOTER_BOTTOM = 30f;
    /**
     * Extra space that maxDetailsHeight reserves for the page-number row below the details.
     */
    protected static final float MARGIN_META_BOTTOM = 20f;
    /**
     * X position where every table is drawn. maxWidth subtracts it on both sides to get the usable
     * width, e.g. 612 - 40 = 572 for a 612-unit-wide page.
     */
    protected static final float MARGIN_LEFT_RIGHT = 20f;
    protected static final float MARGIN_BETWEEN_TABLES = 10f;
    /**
     * Threshold for the remaining page height: splitVertically closes a page once less than this
     * is left, and the fill-up tables keep this much free below themselves.
     */
    protected static final float TOO_SMALL_TO_START_TABLE = 10f;
    protected static final float MM_PER_UNIT = 2.83f;
    /**
     * Side margin used only for the legal footer, wider than the detail margin: a 595-unit-wide
     * page leaves 595 - 141.5 = 453.5 units for the footer columns.
     */
    protected static final float FOOTER_MARGIN_LEFT_RIGHT = 70.75f;
    protected static final Color FOOTER_TEXT_COLOR = Color.BLACK;
    /**
     * Border widths: thin lines for ordinary cells, a thicker width for callers that want
     * emphasis, and zero to hide a side.
     */
    protected static final float NORMAL_BORDER_WIDTH = 0.25f;
    protected static final float BOLD_BORDER_WIDTH = 0.75f;
    protected static final float NO_BORDER_WIDTH = 0f;
    /**
     * Padding for header, footer, meta and fill-up cells; cells built by genericCell use a
     * constant padding of 3 instead.
     */
    protected static final int DETAIL_PADDING = 2;
    protected static final int AGGREGATION_PADDING = 2;
    /**
     * Span of a single row or column, i.e. a cell that does not merge with its neighbours.
     */
    protected static final int NO_SPAN = 1;
    protected static final Color DETAIL_FILLUP_BORDER_COLOR = Color.BLACK;
    protected static final Color DETAIL_TEXT_COLOR = Color.BLACK;
    protected static final Color DETAIL_BG_COLOR_HEADER = new Color(255, 255, 255);
    /**
     * Light grey for alternating detail rows; the even row color is white, like the header.
     */
    protected static final Color DETAIL_BG_COLOR_UNEVEN = new Color(240, 240, 240);
    protected static final Color DETAIL_BG_COLOR_EVEN = new Color(255, 255, 255);
    protected static final Color DEFAULT_BG_COLOR_DETAILS = new Color(255, 255, 255);
    protected static final Color DEFAULT_BG_COLOR_AGGREGATION = new Color(255, 255, 255);
    /**
     * Background for rows whose day type is BANKING_HOLIDAY and for weekend rows, chosen by
     * attendanceBGColor. Both use the same grey, so holidays and weekends look alike on paper.
     */
    protected static final Color HIGHLIGHT_BG_COLOR_BANKING_HOLIDAY = new Color(225, 225, 225);
    protected static final Color HIGHLIGHT_BG_COLOR_WEEKEND = new Color(225, 225, 225);
    /**
     * Relative column weights passed to table(), which divides each weight by the sum of its list,
     * so only proportions count: the list W_4_32, W_24_32, W_4_32 becomes 1/8, 3/4 and 1/8 of the
     * usable width.
     */
    protected static final float W_1_16 = 1f / 16f;
    protected static final float W_2_16 = 1f / 8f;
    protected static final float W_3_16 = 3f / 16f;
    protected static final float W_4_16 = 1f / 4f;

    protected static final float W_1_12 = 1f / 12f;
    protected static final float W_2_12 = 2f / 12f;
    protected static final float W_3_12 = 3f / 12f;
    protected static final float W_4_12 = 4f / 12f;

    protected static final float W_1_32 = 1f / 32f;
    protected static final float W_32_32 = 32f / 32f;
    protected static final float W_31_32 = 31f / 32f;
    protected static final float W_28_32 = 28f / 32f;
    protected static final float W_24_32 = 24f / 32f;
    protected static final float W_22_32 = 22f / 32f;
    protected static final float W_21_32 = 21f / 32f;
    protected static final float W_20_32 = 20f / 32f;
    protected static final float W_19_32 = 19f / 32f;
    protected static final float W_18_32 = 18f / 32f;
    protected static final float W_16_32 = 16f / 32f;
    protected static final float W_15_32 = 15f / 32f;
    protected static final float W_14_32 = 14f / 32f;
    protected static final float W_12_32 = 12f / 32f;
    protected static final float W_11_32 = 11f / 32f;
    protected static final float W_10_32 = 10f / 32f;
    protected static final float W_8_32 = 8f / 32f;
    protected static final float W_7_32 = 7f / 32f;
    protected static final float W_6_32 = 6f / 32f;
    protected static final float W_5_32 = 5f / 32f;
    protected static final float W_4_32 = 4f / 32f;
    protected static final float W_3_32 = 3f / 32f;
    protected static final float W_2_32 = 2f / 32f;
    /**
     * Named border sets, one letter per side (T top, L left, R right, B bottom); ALL holds all
     * four sides. Cell factories turn these sets into border widths.
     */
    protected static final Iterable<EBorder> ALL = ImmutableSet.copyOf(EBorder.values());
    protected static final Iterable<EBorder> T = ImmutableSet.of(EBorder.TOP);
    protected static final Iterable<EBorder> L = ImmutableSet.of(EBorder.LEFT);
    protected static final Iterable<EBorder> B = ImmutableSet.of(EBorder.BOTTOM);
    protected static final Iterable<EBorder> R = ImmutableSet.of(EBorder.RIGHT);
    protected static final Iterable<EBorder> LB = ImmutableSet.of(EBorder.LEFT, EBorder.BOTTOM);
    protected static final Iterable<EBorder> LR = ImmutableSet.of(EBorder.LEFT, EBorder.RIGHT);
    protected static final Iterable<EBorder> TL = ImmutableSet.of(EBorder.TOP, EBorder.LEFT);
    protected static final Iterable<EBorder> TR = ImmutableSet.of(EBorder.TOP, EBorder.RIGHT);
    protected static final Iterable<EBorder> RB = ImmutableSet.of(EBorder.RIGHT, EBorder.BOTTOM);
    protected static final Iterable<EBorder> TLB = ImmutableSet.of(EBorder.TOP, EBorder.LEFT, EBorder.BOTTOM);
    protected static final Iterable<EBorder> TLR = ImmutableSet.of(EBorder.TOP, EBorder.LEFT, EBorder.RIGHT);
    protected static final Iterable<EBorder> TBR = ImmutableSet.of(EBorder.TOP, EBorder.BOTTOM, EBorder.RIGHT);
    protected static final Iterable<EBorder> TB = ImmutableSet.of(EBorder.TOP, EBorder.BOTTOM);
    protected static final Iterable<EBorder> LRB = ImmutableSet.of(EBorder.LEFT, EBorder.RIGHT, EBorder.BOTTOM);
    protected static final Iterable<EBorder> TRB = ImmutableSet.of(EBorder.TOP, EBorder.RIGHT, EBorder.BOTTOM);
    /**
     * Characters that validText keeps: the printable ASCII range from space to tilde, plus newline
     * and a constant list of further symbols and accented letters; tab is excluded explicitly.
     * precomputed() builds a faster lookup table once, at class initialisation.
     */
    private static final CharMatcher VALID_CHARS = CharMatcher
            .inRange(' ', '~')
            .or(CharMatcher.anyOf("!\n\"#€$%&'()*+,-./0123456789:;<=>?@[\\]^_`{|}~•¡¢£¤¥¦§¨©ª«¬®¯°±²³´µ¶·¸¹º»¼½¾¿ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞßàáâãäåæçèéêëğìíîïðñòóôõö÷øùúûüýþ"))
            .and(CharMatcher.is('\t').negate())
            .precomputed();
    /**
     * 24-hour clock with two-digit hour and minute, e.g. 07:05 or 18:30.
     */
    private static final DateTimeFormatter HOUR_MINUTE_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Day types and weekdays whose rows attendanceBGColor shades; the day type is checked first.
     */
    private static final Set<EDayType> HIGHLIGHT_DAY_TYPE = ImmutableSet.of(EDayType.BANKING_HOLIDAY);
    private static final Set<EDay> HIGHLIGHT_DAY = ImmutableSet.of(EDay.SATURDAY, EDay.SUNDAY);
    /**
     * Space in PDF units that printPlan requires to remain after a table before the table counts
     * as fitting on the page; the comparison is strict.
     */
    public static final int MIN_SPACE_LEFT = 5;
    /**
     * Provides the author name for document() and the privilege check in isValueToBePrinted.
     */
    protected final UserService userService;
    protected final DateTimeHelperService dateTimeHelperService;
    protected final PrintHelper printHelper;

    /**
     * Lets the subclass fill the prefilled document information from the report data. document()
     * stores whatever this returns, so the result must not be null.
     */
    @Nonnull
    public abstract PDDocumentInformation apply(@NonNull final PDDocumentInformation info, @NonNull final T printInfo, @NonNull final V printConfiguration);

    /**
     * Renders the whole report with the given font size and company settings and returns the
     * finished PDF as bytes.
     */
    public abstract byte[] generatePDF(@NonNull final T printInfo, @NonNull final V printConfiguration, @NonNull final EPrintFontSize fontSize, @NonNull final ConfigurationCompany configurationCompany);

    /**
     * Takes the full name of the currently authenticated user as document author and delegates to
     * the three-argument variant.
     */
    @Nonnull
    protected PDDocument document(@NonNull final T printInfo, @NonNull final V printConfiguration) {
        // fetch user in context
        final User user = this.userService.authenticatedUser();
        return this.document(printInfo, printConfiguration, user.getFullName());
    }

    /**
     * Creates a document with no pages yet. Its information carries the author, the current time
     * as creation date, and constant creator and producer strings. The caller owns the returned
     * PDDocument and has to close it after saving.
     */
    @Nonnull
    protected PDDocument document(@NonNull final T printInfo, @NonNull final V printConfiguration, @NonNull final String fullName) {
        // create document meta information
        final PDDocumentInformation info = new PDDocumentInformation();
        info.setAuthor(fullName);
        // Current time in the JVM default time zone; the locale only affects calendar week rules,
        // not the stored instant.
        info.setCreationDate(Calendar.getInstance(Locale.GERMAN));
        info.setCreator("AppQ - PDF/Druck");
        info.setProducer("AppQ - eine QFM Anwendung");

        // create document from meta information
        final PDDocument document = new PDDocument();
        // apply runs after the constant fields are set, so a subclass may overwrite author,
        // creator or producer.
        document.setDocumentInformation(this.apply(info, printInfo, printConfiguration));
        return document;
    }

    /**
     * Adds one page of the given size and draws only the header tables on it. The content stream
     * is closed before returning, so writeFooter and writePageNumber can later append to the same
     * page.
     */
    protected static void printEmptyPage(@NonNull final PDDocument document, @NonNull final PDRectangle mediaBox, @NonNull final List<Table> headers)
            throws IOException {
        // create page and page content stream for text
        final PDPage page = page(document, mediaBox);
        try (final PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
            // render header
            printHeader(contentStream, page, headers);
        }
    }

    /**
     * Draws the header tables one below the other, starting MARGIN_HEADER_TOP below the top edge;
     * PDF y values grow upward, and easytable draws downward from startY. Returns the y position
     * below the last header: on an 842-unit page, headers of 30 and 20 return 842 - 20 - 30 - 20 =
     * 772.
     */
    @SuppressWarnings("UnusedReturnValue")
    protected static float printHeader(@Nonnull final PDPageContentStream contentStream, @Nonnull final PDPage page, @Nonnull final Iterable<Table> headers) {
        final PDRectangle mediaBox = page.getMediaBox();

        // start at top
        float yOffset = mediaBox.getHeight() - MARGIN_HEADER_TOP;

        // all headers in sequence
        for (final Table header : headers) {
            // render in correct position with given margin to the left and usable width covering the full page
            TableDrawer.builder()
                    .page(page)
                    .contentStream(contentStream)
                    .startX(MARGIN_LEFT_RIGHT)
                    .startY(yOffset)
                    .table(header)
                    .build()
                    .draw();

            // decrease offset by height of header
            yOffset -= header.getHeight();
        }
        // return actual offset
        return yOffset;
    }

    protected static float height(@NonNull final Table table) {
        return table.getHeight();
    }

    /**
     * Sums the declared column widths of the table.
     */
    protected static float width(@NonNull final Table table) {
        return IterableHelper.sum(ImmutableList.copyOf(table.getColumns()
                .stream()
                .map(Column::getWidth)
                .iterator()));
    }

    /**
     * True when the two values differ by roughly 2 percent or less. Each value is widened to a
     * closed range of plus or minus 1 percent, and the two ranges must overlap. 100 and 101.5 give
     * [99, 101] and [100.49, 102.52], which overlap; 100 and 103 do not. Inputs must not be
     * negative, because Range.closed rejects a lower bound above the upper one.
     */
    protected static boolean almostSame(final float left, final float right) {
        final Range<Float> r1 = Range.closed(left * 0.99f, left * 1.01f);
        final Range<Float> r2 = Range.closed(right * 0.99f, right * 1.01f);
        return r1.isConnected(r2);
    }

    /**
     * Height left for details, using the default top and bottom margins.
     */
    protected static float maxDetailsHeight(
            final PDRectangle mediaBox, final float headerHeight, final float footerHeight, final float optionalNeededSpace) {
        return maxDetailsHeight(mediaBox, headerHeight, footerHeight, optionalNeededSpace, MARGIN_HEADER_TOP, MARGIN_FOOTER_BOTTOM);
    }

    /**
     * Subtracts from the page height twice the sum of both margins, the header, the meta row, the
     * footer and any extra space. With defaults on an 842-unit page, a 60-unit header and a
     * 40-unit footer: 842 - (2 * 50 + 60 + 20 + 40 + 0) = 622. The result can be negative when the
     * header and footer are large.
     */
    protected static float maxDetailsHeight(
            final PDRectangle mediaBox, final float headerHeight, final float footerHeight,
            final float optionalNeededSpace, final float marginTop, final float marginBottom) {
        return mediaBox.getHeight() - (2 * (marginTop + marginBottom) + headerHeight + MARGIN_META_BOTTOM + footerHeight + optionalNeededSpace);
    }

    /**
     * Usable detail width: the page width minus the left and right margins, the same as maxWidth.
     */
    protected static float maxDetailsWidth(final PDRectangle mediaBox) {
        return mediaBox.getWidth() - 2 * MARGIN_LEFT_RIGHT;
    }

    /**
     * Creates a page and appends it at the end of the document, so pages appear in call order.
     */
    @Nonnull
    protected static PDPage page(@NonNull final PDDocument document, @NonNull final PDRectangle mediaBox) {
        final PDPage page = new PDPage(mediaBox);
        document.addPage(page);
        return page;
    }

    /**
     * Empty text for null, otherwise the plain decimal digits of the integer.
     */
    @Nonnull
    protected static String nullSafeString(@Nullable final Integer value) {
        return null != value
                ? Integer.toString(value)
                : "";
    }

    /**
     * Empty text for null; non-null values are formatted by BigDecimalHelper.
     */
    @Nonnull
    protected static String nullSafeString(@Nullable final BigDecimal value) {
        return null != value
                ? BigDecimalHelper.asString(value)
                : "";
    }

    /**
     * Trims the input (null becomes empty), then drops every character outside VALID_CHARS; for
     * example, a tab between two letters is removed and the letters join. Filtering happens after
     * trimming, so a dropped character at the end can leave a space behind.
     */
    @Nonnull
    protected static String validText(@Nullable final String input) {
        final String trimed = StringUtils.trimToEmpty(input);
        return VALID_CHARS.retainFrom(trimed);
    }

    /**
     * Formats the amount text, a space and the ISO 4217 code of the currency, so the code (such as
     * EUR) follows the number; null gives an empty string.
     */
    @Nonnull
    protected static String nullSafeCurrency(@Nullable final BigDecimal value, @NonNull final Currency currency) {
        return null != value
                ? String.format("%s %s", BigDecimalHelper.asString(value), currency.getCurrencyCode())
                : "";
    }

    /**
     * Trims, keeps at most maxHeaderTextLength characters, and trims again so a cut does not leave
     * a trailing space: "  Hello World " with 6 gives "Hello " and then "Hello". A negative length
     * gives an empty string, as StringUtils.left does.
     */
    @VisibleForTesting
    protected static String safeSubString(final String candidate, final int maxHeaderTextLength) {
        return StringUtils.trimToEmpty(
                StringUtils.left(
                        StringUtils.trimToEmpty(candidate),
                        maxHeaderTextLength));
    }

    /**
     * Total height of the given rows, or 0 for none; splitVertically uses it for the repeated
     * header rows.
     */
    protected static float rowHeight(@NonNull final Iterable<Row> headers) {
        return IterableHelper.stream(headers)
                .map(Row::getHeight)
                .reduce(0f, Float::sum);
    }

    /**
     * Total height of the given tables stacked without gaps, or 0 for none.
     */
    protected static float height(@NonNull final Iterable<Table> tables) {
        return IterableHelper.stream(tables)
                .map(Table::getHeight)
                .reduce(0f, Float::sum);
    }

    /**
     * Page width minus both side margins, identical to maxDetailsWidth.
     */
    protected static float maxWidth(@NonNull final PDRectangle mediaBox) {
        return mediaBox.getWidth() - 2 * MARGIN_LEFT_RIGHT;
    }

    /**
     * Scales the weights to the usable page width.
     */
    @Nonnull
    protected static Table.TableBuilder table(@NonNull final PDRectangle mediaBox, @NonNull final Iterable<Float> values) {
        final float maxWidth = maxWidth(mediaBox);
        return table(maxWidth, values);
    }

    /**
     * Turns relative weights into absolute column widths that add up to maxWidth: weights 1, 2, 1
     * with maxWidth 400 give 100, 200, 100. The weights need a positive sum; an empty list gives a
     * builder without columns.
     */
    @Nonnull
    protected static Table.TableBuilder table(@NonNull final Float maxWidth, @NonNull final Iterable<Float> values) {
        final float valuesSum = IterableHelper.sum(values);

        final List<Float> ratios = ImmutableList.copyOf(IterableHelper.stream(values)
                .map(item -> item / valuesSum)
                .iterator());

        final float[] widths = new float[ratios.size()];
        for (int i = 0; i < ratios.size(); i++) {
            widths[i] = ratios.get(i) * maxWidth;
        }
        return Table.builder()
                .addColumnsOfWidth(widths);
    }

    /**
     * Footer cell in the regular font of the given PrintFonts.
     */
    @Nonnull
    protected static TextCell legalCompanyFooterCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @NonNull final Color textColor, @Nullable final String text) {
        return legalCompanyFooterCell(printFonts.getRegular(), fontSize, textColor, text);
    }

    /**
     * Footer text cell with no padding, no borders, left alignment and tight line spacing. Unlike
     * the other TextCell factories, it filters the text through validText instead of only trimming
     * it.
     */
    @Nonnull
    protected static TextCell legalCompanyFooterCell(
            @NonNull final PDFont font, final int fontSize, @NonNull final Color textColor, @Nullable final String text) {
        final String validText = validText(text);
        return TextCell.builder()
                .font(font)
                .fontSize(fontSize)
                .colSpan(NO_SPAN)
                .rowSpan(NO_SPAN)
                .padding(0)
                .horizontalAlignment(HorizontalAlignment.LEFT)
                .text(validText)
                .textColor(textColor)
                .lineSpacing(0.5f)
                .borderWidthTop(NO_BORDER_WIDTH)
                .borderWidthLeft(NO_BORDER_WIDTH)
                .borderWidthRight(NO_BORDER_WIDTH)
                .borderWidthBottom(NO_BORDER_WIDTH)
                .build();
    }

    /**
     * Left-aligned footer cell spanning one column; null text becomes empty.
     */
    @Nonnull
    protected static TextCell footerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text, @NonNull final Iterable<EBorder> borders) {
        return footerCell(printSetup, font, StringUtils.trimToEmpty(text), borders, HorizontalAlignment.LEFT, 1);
    }

    /**
     * Sides present in borders get the normal width, the others none; duplicate entries do not
     * matter because they are collapsed into a set. The font size comes from the setup's footer
     * size.
     */
    @Nonnull
    protected static TextCell footerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final String text,
            @NonNull final Iterable<EBorder> borders, final HorizontalAlignment horizontalAlignment, final int colSpan) {
        final Set<EBorder> s = ImmutableSet.copyOf(borders);
        final int footerFontSize = printSetup.getFooterFontSize();
        final boolean top = s.contains(EBorder.TOP);
        final boolean left = s.contains(EBorder.LEFT);
        final boolean right = s.contains(EBorder.RIGHT);
        final boolean bottom = s.contains(EBorder.BOTTOM);
        return TextCell.builder()
                .text(StringUtils.trimToEmpty(text))
                .padding(DETAIL_PADDING)
                .horizontalAlignment(horizontalAlignment)
                .borderWidthTop(top ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthLeft(left ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthRight(right ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthBottom(bottom ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .font(font)
                .fontSize(footerFontSize)
                .colSpan(colSpan)
                .build();
    }

    /**
     * Empty cell that only draws borders. Font size, text height and minimum height of 1 keep the
     * row about one unit high, so the borders render as horizontal lines; hLine and its variants
     * build their rows from it.
     */
    @Nonnull
    protected static TextCell borderCell(@NonNull final Iterable<EBorder> borders, final int rowSpan, final int colSpan) {
        final Set<EBorder> s = ImmutableSet.copyOf(borders);
        final boolean top = s.contains(EBorder.TOP);
        final boolean left = s.contains(EBorder.LEFT);
        final boolean right = s.contains(EBorder.RIGHT);
        final boolean bottom = s.contains(EBorder.BOTTOM);
        return TextCell.builder()
                .text("")
                .padding(0)
                .borderWidthTop(top ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthLeft(left ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthRight(right ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthBottom(bottom ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .fontSize(1)
                .textHeight(1f)
                .minHeight(1f)
                .rowSpan(rowSpan)
                .colSpan(colSpan)
                .build();
    }

    /**
     * Cell in the setup's meta font size, used for the page-number row; no font is set here.
     */
    @Nonnull
    protected static TextCell metaCell(
            @NonNull final PrintSetup printSetup, @NonNull final HorizontalAlignment horizontalAlignment, @Nullable final String text,
            @NonNull final Iterable<EBorder> borders) {
        final Set<EBorder> s = ImmutableSet.copyOf(borders);
        final int fontSize = printSetup.getMetaFontSize();
        final boolean top = s.contains(EBorder.TOP);
        final boolean left = s.contains(EBorder.LEFT);
        final boolean right = s.contains(EBorder.RIGHT);
        final boolean bottom = s.contains(EBorder.BOTTOM);
        return TextCell.builder()
                .text(StringUtils.trimToEmpty(text))
                .padding(DETAIL_PADDING)
                .horizontalAlignment(horizontalAlignment)
                .borderWidthTop(top ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthLeft(left ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthRight(right ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthBottom(bottom ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .fontSize(fontSize)
                .build();
    }

    /**
     * Title cell with all four borders at normal width and no row span.
     */
    @Nonnull
    protected static TextCell titleCell(@NonNull final PrintSetup printSetup, @NonNull final PDFont pdFont, @Nullable final String text) {
        return titleCell(printSetup, pdFont, text, defaultBorder(ALL), 1);
    }

    /**
     * Title cell in the regular font of the setup.
     */
    @Nonnull
    protected static TextCell titleCell(@NonNull final PrintSetup printSetup, @Nullable final String text) {
        return titleCell(printSetup, printSetup.getPrintFonts().getRegular(), text);
    }

    /**
     * Centered horizontally and vertically, in the title font size; a side missing from borders
     * gets width 0.
     */
    @Nonnull
    protected static TextCell titleCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont pdFont, @Nullable final String text, @NonNull final Map<EBorder, Float> borders,
            final int rowSpan) {
        final int titleFontSize = printSetup.getTitleFontSize();
        final float top = borders.getOrDefault(EBorder.TOP, 0.0f);
        final float left = borders.getOrDefault(EBorder.LEFT, 0.0f);
        final float right = borders.getOrDefault(EBorder.RIGHT, 0.0f);
        final float bottom = borders.getOrDefault(EBorder.BOTTOM, 0.0f);
        return TextCell.builder()
                .horizontalAlignment(HorizontalAlignment.CENTER)
                .verticalAlignment(VerticalAlignment.MIDDLE)
                .font(pdFont)
                .fontSize(titleFontSize)
                .text(StringUtils.trimToEmpty(text))
                .borderWidthTop(top)
                .borderWidthLeft(left)
                .borderWidthRight(right)
                .borderWidthBottom(bottom)
                .rowSpan(rowSpan)
                .build();
    }

    /**
     * Header cell in the setup's bold font, one column wide and left aligned.
     */
    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @Nullable final String text, @NonNull final Iterable<EBorder> borders) {
        return headerCell(printSetup, printSetup.getPrintFonts().getBold(), text, borders);
    }

    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text,
            @NonNull final Iterable<EBorder> borders) {
        return headerCell(printSetup, font, text, borders, 1, HorizontalAlignment.LEFT);
    }

    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @Nullable final String text, @NonNull final Iterable<EBorder> borders, final int colspan) {
        return headerCell(printSetup, printSetup.getPrintFonts().getBold(), text, borders, colspan, HorizontalAlignment.LEFT);
    }

    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text,
            @NonNull final Iterable<EBorder> borders, final int colspan) {
        return headerCell(printSetup, font, text, borders, colspan, HorizontalAlignment.LEFT);
    }

    /**
     * Turns the border set into a width map with the normal width for each listed side. It then
     * delegates with the bold font, no row span and middle vertical alignment.
     */
    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @Nullable final String text, @NonNull final Iterable<EBorder> borders, final int colspan,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        final Map<EBorder, Float> map = Maps.newHashMap();
        borders.forEach(item -> map.put(item, NORMAL_BORDER_WIDTH));
        return headerCell(printSetup, printSetup.getPrintFonts().getBold(), text, map, colspan, NO_SPAN, horizontalAlignment, VerticalAlignment.MIDDLE);
    }

    /**
     * Same conversion of the border set, with every other setting passed through unchanged.
     */
    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text,
            @NonNull final Iterable<EBorder> borders, final int colspan, final int rowSpan, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final VerticalAlignment verticalAlignment) {
        final Map<EBorder, Float> map = Maps.newHashMap();
        borders.forEach(item -> map.put(item, NORMAL_BORDER_WIDTH));
        return headerCell(printSetup, font, text, map, colspan, rowSpan, horizontalAlignment, verticalAlignment);
    }

    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text,
            @NonNull final Iterable<EBorder> borders, final int colspan, @NonNull final HorizontalAlignment horizontalAlignment) {
        final Map<EBorder, Float> map = Maps.newHashMap();
        borders.forEach(item -> map.put(item, NORMAL_BORDER_WIDTH));
        return headerCell(printSetup, font, text, map, colspan, NO_SPAN, horizontalAlignment, VerticalAlignment.MIDDLE);
    }

    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @Nullable final String text, @NonNull final Map<EBorder, Float> borders,
            final int colspan, @NonNull final HorizontalAlignment horizontalAlignment) {
        return headerCell(printSetup, printSetup.getPrintFonts().getBold(), text, borders, colspan, NO_SPAN, horizontalAlignment, VerticalAlignment.MIDDLE);
    }

    /**
     * Final header builder that every headerCell overload reaches. It uses the header font size
     * and DETAIL_PADDING, and takes border widths from the map with 0 for missing sides; null text
     * becomes empty.
     */
    @Nonnull
    protected static TextCell headerCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text,
            @NonNull final Map<EBorder, Float> borders, final int colspan, final int rowSpan,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final VerticalAlignment verticalAlignment) {
        final int headerFontSize = printSetup.getHeaderFontSize();
        final float top = borders.getOrDefault(EBorder.TOP, 0.0f);
        final float left = borders.getOrDefault(EBorder.LEFT, 0.0f);
        final float right = borders.getOrDefault(EBorder.RIGHT, 0.0f);
        final float bottom = borders.getOrDefault(EBorder.BOTTOM, 0.0f);
        return TextCell.builder()
                .text(StringUtils.trimToEmpty(text))
                .padding(DETAIL_PADDING)
                .colSpan(colspan)
                .rowSpan(rowSpan)
                .horizontalAlignment(horizontalAlignment)
                .verticalAlignment(verticalAlignment)
                .borderWidthTop(top)
                .borderWidthLeft(left)
                .borderWidthRight(right)
                .borderWidthBottom(bottom)
                .font(font)
                .fontSize(headerFontSize)
                .build();
    }

    /**
     * Detail table header cell: bold, one column and one row, left aligned, bordered on all sides.
     */
    @Nonnull
    protected static ValuedTextCell detailHeader(@NonNull final PrintSetup printSetup, @Nullable final String text) {
        return detailHeader(printSetup, printSetup.getPrintFonts().getBold(), text, 1, 1, HorizontalAlignment.LEFT, ALL);
    }

    @Nonnull
    protected static ValuedTextCell detailHeader(@NonNull final PrintSetup printSetup, @Nullable final String text, final int colSpan) {
        return detailHeader(printSetup, printSetup.getPrintFonts().getBold(), text, colSpan, 1, HorizontalAlignment.LEFT, ALL);
    }

    @Nonnull
    protected static ValuedTextCell detailHeader(
            @NonNull final PrintSetup printSetup, @Nullable final String text, final int rowSpan, final Iterable<EBorder> borders) {
        return detailHeader(printSetup, printSetup.getPrintFonts().getBold(), text, 1, rowSpan, HorizontalAlignment.LEFT, borders);
    }

    @Nonnull
    protected static ValuedTextCell detailHeader(
            @NonNull final PrintSetup printSetup, @Nullable final String text, final int colSpan, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Iterable<EBorder> borders) {
        return detailHeader(printSetup, printSetup.getPrintFonts().getBold(), text, colSpan, NO_SPAN, horizontalAlignment, borders);
    }

    /**
     * Builds the header as a ValuedTextCell so it can sit in a detail table. With
     * EValueSource.IGNORE and the placeholder keys it never enters an aggregation; the font size
     * is the header size and the background is white.
     */
    @Nonnull
    protected static ValuedTextCell detailHeader(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text, final int colSpan, final int rowSpan,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Iterable<EBorder> borders) {
        final int headerFontSize = printSetup.getHeaderFontSize();
        final Map<EBorder, Float> map = Maps.newHashMap();
        borders.forEach(item -> map.put(item, NORMAL_BORDER_WIDTH));
        return genericCell(
                font, headerFontSize, NO_ROW_KEY, NO_COLUMN_KEY, text, BigDecimal.ZERO, EValueSource.IGNORE, colSpan, rowSpan,
                DETAIL_TEXT_COLOR, DETAIL_BG_COLOR_HEADER, horizontalAlignment, map);
    }

    /**
     * Empty, borderless cell in the details font size, using Helvetica so no setup font is needed.
     */
    @Nonnull
    protected static ValuedTextCell emptyCell(@NonNull final PrintSetup printSetup) {
        final int fontSize = printSetup.getDetailsFontSize();
        return descriptionCell(EMPTY_PRINT_FONTS, fontSize, StringUtils.trimToEmpty(""), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell emptyCell(final int fontSize) {
        return descriptionCell(EMPTY_PRINT_FONTS, fontSize, StringUtils.trimToEmpty(""), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell emptyCell(@NonNull final PrintSetup printSetup, final int colSpan) {
        final int fontSize = printSetup.getDetailsFontSize();
        return emptyCell(fontSize, colSpan);
    }

    /**
     * Borderless empty cell over colSpan columns; hLine uses it with font size 1 for the gaps in a
     * line.
     */
    @Nonnull
    protected static ValuedTextCell emptyCell(final int fontSize, final int colSpan) {
        return descriptionCell(
                EMPTY_PRINT_FONTS, fontSize, StringUtils.trimToEmpty(""), colSpan, 1, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT,
                ImmutableMap.of());
    }

    /**
     * Description cells all end in genericCell with the placeholder keys, value zero and
     * EValueSource.IGNORE. This variant uses the regular font, the details size, left alignment, a
     * white background and borders on all four sides.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(@NonNull final PrintSetup printSetup, @Nullable final String text) {
        return descriptionCell(printSetup, printSetup.getPrintFonts().getRegular(), text);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @Nullable final String text) {
        final int fontSize = printSetup.getDetailsFontSize();
        return descriptionCell(font, fontSize, StringUtils.trimToEmpty(text), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT);
    }

    /**
     * Colored text in the regular font, without borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final Color textColor, @Nullable final String text) {
        return descriptionCell(printSetup, printSetup.getPrintFonts().getRegular(), textColor, text);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, @Nullable final String text) {
        final int fontSize = printSetup.getDetailsFontSize();
        return descriptionCell(fontSize, font, textColor, text);
    }

    /**
     * Regular font from printFonts at an explicit size, with no borders and a white background.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @NonNull final Color textColor, @Nullable final String text) {
        return genericCell(
                printFonts.getRegular(), fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE, NO_SPAN,
                NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(final int fontSize, @NonNull final PDFont font, @NonNull final Color textColor, @Nullable final String text) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE, NO_SPAN,
                NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    /**
     * Details size, regular font and the chosen alignment, without borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final Color textColor, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                printSetup.getPrintFonts().getRegular(), fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                NO_SPAN, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                NO_SPAN, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    /**
     * Same as the variant below, using the setup's regular font.
     */
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final Color textColor, @NonNull final Color backColor, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        return descriptionCell(printSetup, printSetup.getPrintFonts().getRegular(), textColor, backColor, text, horizontalAlignment);
    }

    /**
     * The only variant taking both a text color and a background color; no borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, @NonNull final Color backColor,
            @Nullable final String text, @NonNull final HorizontalAlignment horizontalAlignment) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                NO_SPAN, NO_SPAN, textColor, backColor, horizontalAlignment, ImmutableMap.of());
    }

    /**
     * Spans colSpan columns, left aligned, in the regular font, without borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final Color textColor, final int colSpan, @Nullable final String text) {
        return descriptionCell(printSetup, printSetup.getPrintFonts().getRegular(), textColor, colSpan, text);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PrintFonts printFonts, @NonNull final Color textColor, final int colSpan, @Nullable final String text) {
        return descriptionCell(fontSize, printFonts.getRegular(), textColor, colSpan, text);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @Nullable final String text) {
        return descriptionCell(printSetup, font, textColor, colSpan, text, HorizontalAlignment.LEFT);
    }

    /**
     * Spans colSpan columns with the chosen alignment; no borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final Color textColor, final int colSpan, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                printSetup.getPrintFonts().getRegular(), fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PrintFonts printFonts, @NonNull final Color textColor, final int colSpan, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        return genericCell(
                printFonts.getRegular(), fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, ImmutableMap.of());
    }

    /**
     * Spans colSpan columns and takes border widths directly from the map, with 0 for missing
     * sides.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Map<EBorder, Float> borders) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, borders);
    }

    /**
     * Single cell with border widths taken from the map.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Color textColor, @Nullable final String text,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Map<EBorder, Float> borders) {
        final int fontSize = printSetup.getDetailsFontSize();
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                NO_SPAN, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, horizontalAlignment, borders);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(final int fontSize, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @Nullable final String text) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    /**
     * The only description variant with a vertical alignment parameter; all others align to the
     * top.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, @NonNull final VerticalAlignment verticalAlignment,
            @Nullable final String text) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, textColor, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, verticalAlignment, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PrintFonts printFonts, @NonNull final Color textColor, final int colSpan, final int rowSpan,
            @Nullable final String text) {
        return descriptionCell(fontSize, printFonts.getRegular(), textColor, colSpan, rowSpan, text);
    }

    /**
     * Spans both columns and rows, left aligned, without borders.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final int fontSize, @NonNull final PDFont font, @NonNull final Color textColor, final int colSpan, final int rowSpan,
            @Nullable final String text) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, StringUtils.trimToEmpty(text), BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, rowSpan, textColor, DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    /**
     * Left aligned without borders. In contrast, the five-argument variants taking a background
     * color add borders on all sides.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(final int fontSize, @NonNull final PDFont font, @Nullable final String text) {
        return descriptionCell(font, fontSize, StringUtils.trimToEmpty(text), DEFAULT_BG_COLOR_DETAILS, HorizontalAlignment.LEFT, ImmutableMap.of());
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @Nullable final String text,
            @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment) {
        return descriptionCell(printFonts.getRegular(), fontSize, StringUtils.trimToEmpty(text), backgroundColor, horizontalAlignment);
    }

    /**
     * Adds normal-width borders on all four sides.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PDFont font, final int fontSize, @Nullable final String text, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment) {
        return descriptionCell(font, fontSize, StringUtils.trimToEmpty(text), backgroundColor, horizontalAlignment, defaultBorder(ALL));
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @Nullable final String text,
            @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Iterable<EBorder> borders) {
        return descriptionCell(printFonts.getRegular(), fontSize, text, backgroundColor, horizontalAlignment, borders);
    }

    /**
     * Turns the border set into normal widths for the listed sides.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PDFont font, final int fontSize, @Nullable final String text, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Iterable<EBorder> borders) {
        final Map<EBorder, Float> defaultBorder = defaultBorder(borders);
        return descriptionCell(
                font, fontSize, text, backgroundColor, horizontalAlignment, defaultBorder);
    }

    /**
     * Black text with the chosen background and border widths, over one column and one row.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final PDFont font, final int fontSize, @Nullable final String text, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Map<EBorder, Float> borders) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, text, BigDecimal.ZERO, EValueSource.IGNORE,
                NO_SPAN, NO_SPAN, DETAIL_TEXT_COLOR, backgroundColor, horizontalAlignment, borders);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @Nullable final String text,
            @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Map<EBorder, Float> borders) {
        return descriptionCell(printFonts.getRegular(), fontSize, text, backgroundColor, horizontalAlignment, borders);
    }

    /**
     * Converts the border set and keeps colSpan and rowSpan.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @Nullable final String text, final int colSpan, final int rowSpan,
            @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Iterable<EBorder> borders) {
        final Map<EBorder, Float> defaultBorder = defaultBorder(borders);
        return descriptionCell(
                printFonts, fontSize, text, colSpan, rowSpan, backgroundColor, horizontalAlignment, defaultBorder);
    }

    /**
     * Most general description variant taking PrintFonts; it uses their regular font.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final PrintFonts printFonts, final int fontSize, @Nullable final String text, final int colSpan, final int rowSpan,
            @NonNull final Color textColor, @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Map<EBorder, Float> borders) {
        return genericCell(
                printFonts.getRegular(), fontSize, NO_ROW_KEY, NO_COLUMN_KEY, text, BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, rowSpan, textColor, backgroundColor, horizontalAlignment, borders);
    }

    @Nonnull
    protected static ValuedTextCell descriptionCell(
            final PDFont font, final int fontSize, @Nullable final String text, final int colSpan, final int rowSpan,
            @NonNull final Color textColor, @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Map<EBorder, Float> borders) {
        return genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, text, BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, rowSpan, textColor, backgroundColor, horizontalAlignment, borders);
    }

    /**
     * Black text with spans, background and border widths.
     */
    @Nonnull
    protected static ValuedTextCell descriptionCell(
            @NonNull final PrintFonts printFonts, final int fontSize, @Nullable final String text, final int colSpan, final int rowSpan,
            @NonNull final Color backgroundColor, @NonNull final HorizontalAlignment horizontalAlignment,
            @NonNull final Map<EBorder, Float> borders) {
        return descriptionCell(printFonts.getRegular(), fontSize, text, colSpan, rowSpan,
                DETAIL_TEXT_COLOR, backgroundColor, horizontalAlignment, borders);
    }

    /**
     * Value cell over one column and one row, on the white detail background.
     */
    @Nonnull
    protected static ValuedTextCell valueCell(
            @NonNull final PDFont font, final int fontSize, @NonNull final String rowKey,
            @NonNull final String columnKey, @Nullable final BigDecimal value, @NonNull final EValueSource source,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Iterable<EBorder> borders,
            @NonNull final Iterable<ECellPrintOption> cellPrintOptions) {
        return valueCell(
                font, fontSize, rowKey, columnKey, value, source, NO_SPAN, NO_SPAN, DEFAULT_BG_COLOR_DETAILS,
                horizontalAlignment, borders, cellPrintOptions);
    }

    /**
     * The text is empty when HIDE_ZERO_VALUE is among the options and the value is null or
     * numerically zero; compareTo treats 0.00 as zero, unlike equals. A null value is stored as
     * zero so aggregation can add it; without the option it still prints as empty text.
     */
    @Nonnull
    protected static ValuedTextCell valueCell(
            @NonNull final PDFont font, final int fontSize, @NonNull final String rowKey,
            @NonNull final String columnKey, @Nullable final BigDecimal value, @NonNull final EValueSource source,
            final int colSpan, final int rowSpan, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Iterable<EBorder> borders,
            @NonNull final Iterable<ECellPrintOption> cellPrintOptions) {
        final boolean hideZeroOption = Iterables.contains(cellPrintOptions, ECellPrintOption.HIDE_ZERO_VALUE);
        final boolean containsZero = null == value || BigDecimal.ZERO.compareTo(value) == 0;
        final boolean hideZero = hideZeroOption && containsZero;
        final String text = hideZero
                ? ""
                : nullSafeString(value);
        final BigDecimal nullSafeValue = MoreObjects.firstNonNull(value, BigDecimal.ZERO);
        final Map<EBorder, Float> defaultBorder = defaultBorder(borders);
        return genericCell(
                font, fontSize, rowKey, columnKey, text, nullSafeValue, source, colSpan,
                rowSpan, DETAIL_TEXT_COLOR, backgroundColor, horizontalAlignment, defaultBorder);
    }

    /**
     * Defaults to top vertical alignment.
     */
    @Nonnull
    protected static ValuedTextCell genericCell(
            @NonNull final PDFont font, final int fontSize, @NonNull final String rowKey, @NonNull final String columnKey,
            @Nullable final String text, @NonNull final BigDecimal value, @NonNull final EValueSource source, final int colSpan,
            final int rowSpan, @NonNull final Color textColor, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final Map<EBorder, Float> borders) {
        return genericCell(
                font, fontSize, rowKey, columnKey, text, value, source, colSpan, rowSpan, textColor,
                backgroundColor, horizontalAlignment, VerticalAlignment.TOP, borders);
    }

    /**
     * Builds every ValuedTextCell with padding 3, line spacing 0.5 and border widths from the map,
     * 0 for missing sides. The text goes through validText, which also turns null into an empty
     * string. The value, the source and the two keys are what aggregationTable reads back.
     */
    @Nonnull
    protected static ValuedTextCell genericCell(
            @NonNull final PDFont font, final int fontSize, @NonNull final String rowKey, @NonNull final String columnKey,
            @Nullable final String text, @NonNull final BigDecimal value, @NonNull final EValueSource source, final int colSpan,
            final int rowSpan, @NonNull final Color textColor, @NonNull final Color backgroundColor,
            @NonNull final HorizontalAlignment horizontalAlignment, @NonNull final VerticalAlignment verticalAlignment,
            @NonNull final Map<EBorder, Float> borders) {
        final float top = borders.getOrDefault(EBorder.TOP, 0.0f);
        final float left = borders.getOrDefault(EBorder.LEFT, 0.0f);
        final float right = borders.getOrDefault(EBorder.RIGHT, 0.0f);
        final float bottom = borders.getOrDefault(EBorder.BOTTOM, 0.0f);
        final String validText = validText(text);
        return ValuedTextCell.builder()
                .font(font)
                .fontSize(fontSize)
                .colSpan(colSpan)
                .rowSpan(rowSpan)
                .padding(3)
                .horizontalAlignment(horizontalAlignment)
                .verticalAlignment(verticalAlignment)
                .value(value)
                .source(source)
                .rowKey(rowKey)
                .columnKey(columnKey)
                .text(validText)
                .textColor(textColor)
                .lineSpacing(0.5f)
                .backgroundColor(backgroundColor)
                .borderWidthTop(top)
                .borderWidthLeft(left)
                .borderWidthRight(right)
                .borderWidthBottom(bottom)
                .build();
    }

    /**
     * Fill-up cell spanning a single column.
     */
    @Nonnull
    private static TextCell fillUpCell(@NonNull final PrintSetup printSetup, @NonNull final Iterable<EBorder> borders) {
        return fillUpCell(printSetup, 1, borders);
    }

    /**
     * Empty cell in Helvetica at the details font size with DETAIL_PADDING, so its height comes
     * from those two settings. Listed sides get black borders of normal width.
     */
    @Nonnull
    private static TextCell fillUpCell(@NonNull final PrintSetup printSetup, final int colSpan, @NonNull final Iterable<EBorder> borders) {
        final int detailsFontSize = printSetup.getDetailsFontSize();
        final Set<EBorder> s = ImmutableSet.copyOf(borders);
        final boolean top = s.contains(EBorder.TOP);
        final boolean left = s.contains(EBorder.LEFT);
        final boolean right = s.contains(EBorder.RIGHT);
        final boolean bottom = s.contains(EBorder.BOTTOM);
        return TextCell.builder()
                .colSpan(colSpan)
                .padding(DETAIL_PADDING)
                .font(EMPTY_PRINT_FONTS.getRegular())
                .fontSize(detailsFontSize)
                .text("")
                .borderColor(DETAIL_FILLUP_BORDER_COLOR)
                .borderWidthTop(top ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthLeft(left ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthRight(right ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .borderWidthBottom(bottom ? NORMAL_BORDER_WIDTH : NO_BORDER_WIDTH)
                .build();
    }

    /**
     * Cuts one table into tables that each fit a page, copying the first rowsToCopy rows (the
     * header) into every piece. The first piece is limited to sizeOnFirstPage and all later ones
     * to sizeOnNextPages, each limit including the header height. Returns an empty list when no
     * rows follow the header; a rowsToCopy larger than the row count fails in subList.
     */
    @Nonnull
    protected static List<Table> splitVertically(
            @NonNull final Table input, final int rowsToCopy, final float sizeOnFirstPage, final float sizeOnNextPages) {
        // collects the resulting tables
        final ImmutableList.Builder<Table> tableListBuilder = ImmutableList.builder();

        // extract columns and rows
        final List<Column> columns = input.getColumns();
        final List<Row> rows = input.getRows();
        // extract headers to repeat
        final List<Row> headers = Lists.newArrayList(rows.subList(0, rowsToCopy));

        // Rows after the header; only these are distributed over the pieces.
        final List<Row> allDetailRows = rows.subList(rowsToCopy, rows.size());
        if (!allDetailRows.isEmpty()) {
            final float headerSize = rowHeight(headers);
            final List<List<Row>> partitions = new ArrayList<>();
            List<Row> currentPartition = new ArrayList<>();
            float currentSize = 0f;
            // copy stack of rows
            final List<Row> stack = Lists.newArrayList(allDetailRows);
            final List<Row> currentBatch = new ArrayList<>();
            while (!stack.isEmpty()) {
                final Row row = stack.get(0);

                // The rows covered by the highest rowSpan in the first row stay together: a cell
                // with rowSpan 3 moves three rows as one group. The stack must still hold that
                // many rows.
                final int maxRowSpan = row.getCells()
                        .stream()
                        .map(AbstractCell::getRowSpan)
                        .max(Ints::compare)
                        .orElse(1);

                final List<Row> selectedRows = stack.subList(0, maxRowSpan);
                currentBatch.addAll(selectedRows);

                // Height of this group only, because currentBatch is emptied at the end of each
                // pass.
                final float rowHeight = currentBatch.stream().map(Row::getHeight).reduce(0f, Float::sum);

                // size available on the first or on any following page
                final float sizeOnPage = partitions.isEmpty()
                        ? sizeOnFirstPage
                        : sizeOnNextPages;
                // check, if we have place left on the page for headers and the current batch
                final float spaceNeeded = headerSize + rowHeight + currentSize;
                // A new piece starts when the header, the rows so far and this group reach the
                // limit. With limit 100, header 20 and rows of 30, the first row needs 50, the
                // second 80 and the third 110, so the first piece holds two rows. An empty piece
                // still takes the group, so a group taller than a page gets a piece of its own.
                if (spaceNeeded >= sizeOnPage) {
                    // not enough space left
                    // store all rows so far
                    if (!currentPartition.isEmpty()) {
                        // Stores a copy, because currentPartition is cleared and reused.
                        partitions.add(Lists.newArrayList(currentPartition));
                    }
                    // reset current partition
                    currentPartition.clear();
                    // reset current partition size
                    currentSize = 0f;
                }
                currentPartition.addAll(currentBatch);
                currentSize += rowHeight;
                // clear batch for next run
                currentBatch.clear();
                // trigger dropping of selected rows
                stack.removeAll(selectedRows);
            }

            // The last piece never reaches the limit inside the loop, so it is stored here.
            if (!currentPartition.isEmpty()) {
                partitions.add(Lists.newArrayList(currentPartition));
            }
            // build one table per partition, repeating the header rows
            for (final List<Row> partition : partitions) {
                // build the selected rows
                final List<Row> allRows = ImmutableList.<Row>builder()
                        .addAll(headers)
                        .addAll(partition)
                        .build();
                // Column widths serve as weights and are rescaled to the input's width, so every
                // piece has the same column layout.
                final List<Float> widths = columns.stream()
                        .map(Column::getWidth)
                        .collect(Collectors.toList());
                final Table.TableBuilder partitionTableBuilder = table(input.getWidth(), widths);
                allRows.forEach(partitionTableBuilder::addRow);
                final Table partitionTable = partitionTableBuilder.build();
                tableListBuilder.add(partitionTable);
            }
        }
        // return partition buffer
        return tableListBuilder.build();
    }

    /**
     * Packs tables onto pages with pagePerTable set to false.
     */
    @Nonnull
    protected static Iterable<Iterable<Table>> splitVertically(
            @NonNull final Iterable<Table> allTables, final int rowsToCopy, final float maxSizeOnPage,
            final float sizeBetweenTables) {
        return splitVertically(allTables, rowsToCopy, maxSizeOnPage, sizeBetweenTables, false);
    }

    /**
     * Distributes several tables over pages, splitting each one so its first piece fills the rest
     * of the current page. Each page is a list of tables in input order, and sizeBetweenTables is
     * subtracted after every table.
     */
    @Nonnull
    protected static Iterable<Iterable<Table>> splitVertically(
            @NonNull final Iterable<Table> allTables, final int rowsToCopy,
            final float maxSizeOnPage, final float sizeBetweenTables, final boolean pagePerTable) {
        // check, whether we can take a shortcut
        boolean everyTableSmallerThanHeight = true;
        // Stops at the first table taller than a page.
        for (final Table allTable : allTables) {
            if (maxSizeOnPage < allTable.getHeight()) {
                everyTableSmallerThanHeight = false;
                break;
            }
        }
        if (pagePerTable && everyTableSmallerThanHeight) {
            return ImmutableList.of(allTables);
        } else {
            final ImmutableList.Builder<Iterable<Table>> allPagesBuilder = ImmutableList.builder();
            // Remaining height on the page being filled; reset to maxSizeOnPage whenever a page is
            // closed.
            float availableSizeOnCurrentPage = maxSizeOnPage;
            final List<Table> currentPageBuilder = Lists.newArrayList();
            for (final Table table : allTables) {
                if (pagePerTable) {
                    // With pagePerTable, each table is split as if a full page were free.
                    availableSizeOnCurrentPage = maxSizeOnPage;
                }
                // split the table so that it fits onto the remaining space of the page
                final List<Table> subTables = splitVertically(table, rowsToCopy, availableSizeOnCurrentPage, maxSizeOnPage);
                for (final Table subTable : subTables) {
                    final float subTableHeight = subTable.getHeight();
                    // A piece that does not fit closes the current page and starts a fresh one; an
                    // empty page is not stored.
                    if (availableSizeOnCurrentPage < subTableHeight) {
                        // store page and clean builder
                        if (!currentPageBuilder.isEmpty()) {
                            allPagesBuilder.add(ImmutableList.copyOf(currentPageBuilder));
                        }
                        currentPageBuilder.clear();
                        availableSizeOnCurrentPage = maxSizeOnPage;
                    }
                    // store table in page builder
                    currentPageBuilder.add(subTable);
                    // decrease size available on this page
                    availableSizeOnCurrentPage -= subTableHeight;
                    // The gap is charged even after the last table on a page.
                    availableSizeOnCurrentPage -= sizeBetweenTables;
                    // check, if we already reached a critical amount of remaining page size
                    if (availableSizeOnCurrentPage < TOO_SMALL_TO_START_TABLE) {
                        // For example, a 600-unit page holding a 585-unit table and a 10-unit gap
                        // has 5 left, below TOO_SMALL_TO_START_TABLE, so the page is closed at
                        // once.
                        allPagesBuilder.add(ImmutableList.copyOf(currentPageBuilder));
                        currentPageBuilder.clear();
                        availableSizeOnCurrentPage = maxSizeOnPage;
                    }
                }
            }
            // store last page
            if (!currentPageBuilder.isEmpty()) {
                allPagesBuilder.add(ImmutableList.copyOf(currentPageBuilder));
            }

            final ImmutableList<Iterable<Table>> allPages = allPagesBuilder.build();
            // Always returns at least one page, an empty one when no table produced a piece.
            return allPages.isEmpty()
                    ? ImmutableList.of(ImmutableList.of())
                    : allPages;
        }
    }

    /**
     * Values print only when the user has the MEASUREMENT__ALL_ATTRIBUTES_VISIBLE privilege and
     * the configuration enables PRINT_OVERALL_VALUE_ENABLED; if either is missing, the result is
     * false.
     */
    protected boolean isValueToBePrinted(@NonNull final PrintConfiguration printConfiguration) {
        // check user privilege before printing actual values
        final boolean hasWagePrivilege = this.userService.hasPrivilege(EPrivilege.MEASUREMENT__ALL_ATTRIBUTES_VISIBLE);
        final Iterable<EBooleanPrintOption> booleanPrintOptions = printConfiguration.getBooleanPrintOptions();
        return hasWagePrivilege && Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_OVERALL_VALUE_ENABLED);
    }

    /**
     * Only the configuration option decides here; no privilege is checked.
     */
    protected boolean isWageToBePrinted(@NonNull final PrintConfiguration printConfiguration) {
        final Iterable<EBooleanPrintOption> booleanPrintOptions = printConfiguration.getBooleanPrintOptions();
        return Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_INTERNAL_WAGE_ENABLED);
    }

    /**
     * True when PRINT_SQUAD_ENABLED is among the configuration's options.
     */
    protected boolean isSquadToBePrinted(@NonNull final PrintConfiguration printConfiguration) {
        final Iterable<EBooleanPrintOption> booleanPrintOptions = printConfiguration.getBooleanPrintOptions();
        return Iterables.contains(booleanPrintOptions, EBooleanPrintOption.PRINT_SQUAD_ENABLED);
    }

    /**
     * One-row table for the page number: three borderless cells weighted 4, 24 and 4, so each
     * outer cell gets an eighth of the usable width. Only the right cell has text, e.g. Seite: 3 /
     * 7 on the third of seven pages.
     */
    @Nonnull
    protected static Table pageSection(
            @NonNull final PrintSetup printSetup, @NonNull final PDRectangle mediaBox,
            final int page, final int maxPages) {
        final float part_4_32 = W_4_32;
        final float part_28_32 = W_24_32;
        final Iterable<Float> partWidth = ImmutableList.of(part_4_32, part_28_32, part_4_32);
        final Table.TableBuilder metaBuilder = table(mediaBox, partWidth);
        final Row metaRow1 = Row.builder()
                .add(metaCell(printSetup, HorizontalAlignment.LEFT, "", ImmutableList.of()))
                .add(metaCell(printSetup, HorizontalAlignment.CENTER, "", ImmutableList.of()))
                .add(metaCell(printSetup, HorizontalAlignment.RIGHT, String.format("Seite: %s / %s", page, maxPages), ImmutableList.of()))
                .build();
        metaBuilder.addRow(metaRow1);
        return metaBuilder.build();
    }

    /**
     * Builds a single total row below a reference table. For each ValuedTextCell whose source is
     * not IGNORE, the supplied function maps the cell to a number, and the numbers are summed per
     * column key. The row holds a name cell spanning colSpan columns, one right-aligned total per
     * key in first-seen order, then a fill-up cell for each extra column. It lines up with the
     * reference when colSpan plus the number of keys equals the reference's column count.
     */
    @Nonnull
    protected static Table aggregationTable(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Table referenceTable, final int colSpan,
            @NonNull final String name, @NonNull final Iterable<Column> fillUpColumns,
            @NonNull final Function<ValuedTextCell, BigDecimal> fn) {
        // fetch font size from print setup
        final int fontSize = printSetup.getAggregationFontSize();
        // extract columns from reference table
        final List<Column> dataColumns = referenceTable.getColumns();
        // extract rows from reference table
        final List<Row> rows = referenceTable.getRows();
        // create list with all columns for later print creation
        final List<Column> allColumns = ImmutableList.<Column>builder()
                .addAll(dataColumns)
                .addAll(fillUpColumns)
                .build();

        // line up amount per column key
        final Set<String> columnKeys = Sets.newLinkedHashSet();
        // Holds the running sums; the LinkedHashSet beside it keeps the key order for output.
        final Map<String, BigDecimal> aggregation = Maps.newHashMap();
        for (final Row row : rows) {
            final List<AbstractCell> cells = row.getCells();
            for (final AbstractCell cell : cells) {
                if (cell instanceof final ValuedTextCell valuedTextCell
                        && EValueSource.IGNORE != valuedTextCell.getSource()) {
                    final String columnKey = valuedTextCell.getColumnKey();

                    final BigDecimal value = fn.apply(valuedTextCell);

                    final BigDecimal existing = aggregation.getOrDefault(columnKey, BigDecimal.ZERO);
                    // BigDecimal addition keeps the larger scale, e.g. 1.5 + 2.25 = 3.75. Cells
                    // holding 2 and 3 in column A and 4 in column B give totals 5 and 4.
                    aggregation.put(columnKey, existing.add(value));
                    columnKeys.add(columnKey);
                }
            }
        }

        // <editor-fold desc="Create row">
        final Table.TableBuilder tableBuilder = Table.builder()
                .columns(allColumns);
        final Row.RowBuilder rowBuilder = Row.builder();
        // add column with name
        final Map<EBorder, Float> defaultBorder = defaultBorder(ALL);
        // Label cell, right aligned with all borders, excluded from aggregation by IGNORE.
        rowBuilder.add(genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, name, BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, DETAIL_TEXT_COLOR, DEFAULT_BG_COLOR_AGGREGATION,
                HorizontalAlignment.RIGHT, defaultBorder));
        for (final String columnKey : columnKeys) {
            final BigDecimal aggregatedValue = aggregation.getOrDefault(columnKey, BigDecimal.ZERO);
            // Totals carry EValueSource.AGGREGATION and no print options, so a total of zero is
            // still printed.
            rowBuilder.add(valueCell(
                    font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, aggregatedValue, EValueSource.AGGREGATION,
                    HorizontalAlignment.RIGHT, ALL, ImmutableList.of()));
        }
        // add missing not needed columns - just for border visual
        for (final Column fillUpColumn : fillUpColumns) {
            // One cell per extra column, drawn with top, right and bottom borders only.
            rowBuilder.add(fillUpCell(printSetup, NO_SPAN, TRB));
        }
        tableBuilder.addRow(rowBuilder.build());
        // </editor-fold desc="Create row">

        return tableBuilder.build();
    }

    /**
     * Variant whose totals come from posProductsPerSPN instead of from cell values. For each cell
     * with source AMOUNT, the total is the sum of all values stored under its column key in the
     * multimap. The layout of the output row is the same as in the other aggregationTable.
     */
    @Nonnull
    protected static Table aggregationTable(
            @NonNull final PrintSetup printSetup, @NonNull final PDFont font, @NonNull final Table referenceTable,
            @NonNull final Multimap<String, BigDecimal> posProductsPerSPN, final int colSpan, @NonNull final String name,
            @NonNull final Iterable<Column> fillUpColumns, @NonNull final Function<ValuedTextCell, BigDecimal> fn) {
        // fetch font size from print setup
        final int fontSize = printSetup.getAggregationFontSize();
        // extract columns from reference table
        final List<Column> dataColumns = referenceTable.getColumns();
        // extract rows from reference table
        final List<Row> rows = referenceTable.getRows();
        // create list with all columns for later print creation
        final List<Column> allColumns = ImmutableList.<Column>builder()
                .addAll(dataColumns)
                .addAll(fillUpColumns)
                .build();

        // line up amounts per column key
        final Set<String> columnKeys = Sets.newLinkedHashSet();
        final Map<String, BigDecimal> aggregation = Maps.newHashMap();
        for (final Row row : rows) {
            final List<AbstractCell> cells = row.getCells();
            for (final AbstractCell cell : cells) {
                if (cell instanceof final ValuedTextCell valuedTextCell
                        && EValueSource.AMOUNT == valuedTextCell.getSource()) {
                    final String columnKey = valuedTextCell.getColumnKey();

                    // Multimap.get returns an empty collection for an unknown key, so such a key
                    // totals zero; values 2 and 3 under one key total 5.
                    final BigDecimal value = posProductsPerSPN.get(columnKey)
                            .stream()
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // The sum depends only on the key, so a repeated key keeps its first,
                    // identical total.
                    if (!aggregation.containsKey(columnKey)) {
                        aggregation.put(columnKey, value);
                    }
                    columnKeys.add(columnKey);
                }
            }
            // Rows without AMOUNT cells, such as header rows, leave the map empty and are passed
            // over; every row after the first contributing one is ignored.
            if (!aggregation.isEmpty()) {
                // if we run into the first row with a number value as SPN - stop
                break;
            }
        }

        // <editor-fold desc="Create row">
        final Table.TableBuilder tableBuilder = Table.builder()
                .columns(allColumns);
        final Row.RowBuilder rowBuilder = Row.builder();
        // add column with name
        final Map<EBorder, Float> defaultBorder = defaultBorder(ALL);
        rowBuilder.add(genericCell(
                font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, name, BigDecimal.ZERO, EValueSource.IGNORE,
                colSpan, NO_SPAN, DETAIL_TEXT_COLOR, DEFAULT_BG_COLOR_AGGREGATION,
                HorizontalAlignment.RIGHT, defaultBorder));
        for (final String columnKey : columnKeys) {
            final BigDecimal aggregatedValue = aggregation.getOrDefault(columnKey, BigDecimal.ZERO);
            rowBuilder.add(valueCell(
                    font, fontSize, NO_ROW_KEY, NO_COLUMN_KEY, aggregatedValue, EValueSource.AGGREGATION,
                    HorizontalAlignment.RIGHT, ALL, ImmutableList.of()));
        }
        // add missing not needed columns - just for border visual
        for (final Column fillUpColumn : fillUpColumns) {
            rowBuilder.add(fillUpCell(printSetup, NO_SPAN, TRB));
        }
        tableBuilder.addRow(rowBuilder.build());
        // </editor-fold desc="Create row">

        return tableBuilder.build();
    }

    /**
     * Adds empty bordered rows below a table until maxDetailsHeight is roughly reached, leaving
     * TOO_SMALL_TO_START_TABLE free. Rows are estimated at the height of the smallest reference
     * row, or at the details font size for a table without rows: limit 600, table 400 and smallest
     * row 12 give round(190 / 12) = 16 rows. When there is no room the count is negative, and no
     * rows are added.
     */
    @Nonnull
    protected static Table fillUpTableBelow(
            @NonNull final PrintSetup printSetup, @NonNull final Table referenceTable, final int colSpan,
            final float maxDetailsHeight) {
        final float tableHeight = referenceTable.getHeight();
        final List<Row> rows = referenceTable.getRows();
        final float rowHeight = rows.stream().map(Row::getHeight).min(Floats::compare).orElse((float) printSetup.getDetailsFontSize());

        final float spaceLeft = maxDetailsHeight - tableHeight - TOO_SMALL_TO_START_TABLE;
        final int neededRows = Math.round(spaceLeft / rowHeight);

        final List<Column> columns = ImmutableList.copyOf(referenceTable.getColumns());
        final int columnAmount = columns.size();
        final Table.TableBuilder tableBuilder = Table.builder()
                .columns(columns);

        for (int i = 0; i < neededRows; i++) {
            // The first cell spans colSpan columns and the rest are single cells; only left, right
            // and bottom borders are drawn, so stacked rows share their lines.
            final Row row = fillUpRow(printSetup, columnAmount, colSpan, LRB);
            tableBuilder.addRow(row);
        }

        return tableBuilder.build();
    }

    /**
     * Extends a table with empty cells to the right edge of the usable width and down to the
     * height limit. The column count is the missing width divided by the first column's width,
     * rounded: 555 usable, 300 present and a 60-unit first column give round(4.25) = 4 columns of
     * 63.75 each. The reference needs at least one column. Each existing row gets a matching row
     * of fill-up cells, then the missing rows follow as in fillUpTableBelow.
     */
    @Nonnull
    protected static Table fillUpTableRight(
            @NonNull final PrintSetup printSetup, @NonNull final Table referenceTable, @NonNull final PDRectangle mediaBox,
            final float maxDetailsHeight) {
        final float tableHeight = referenceTable.getHeight();
        final List<Row> rows = referenceTable.getRows();

        final List<Column> columns = referenceTable.getColumns();

        final float colWidth = columns.get(0).getWidth();
        final float maxWidth = maxWidth(mediaBox);
        final float existingColumnWidth = IterableHelper.sum(columns.stream().map(Column::getWidth).collect(Collectors.toList()));
        final float widthToFill = maxWidth - existingColumnWidth;
        final int colsNeeded = Math.round(widthToFill / colWidth);

        final float rowHeight = rows.stream()
                .map(Row::getHeight)
                .min(Floats::compare)
                .orElse((float) printSetup.getDetailsFontSize());
        final float spaceLeft = maxDetailsHeight - tableHeight - TOO_SMALL_TO_START_TABLE;
        final int rowsNeeded = Math.round(spaceLeft / rowHeight);

        // Equal weights, so the missing width is shared evenly; the value of W_1_12 itself does
        // not matter.
        final List<Float> colsFillUpDefinition = ImmutableList.copyOf(IntStream
                .range(0, colsNeeded)
                .mapToObj(x -> W_1_12)
                .iterator());
        final Table.TableBuilder tableBuilder = table(widthToFill, colsFillUpDefinition);

        // print needed number of cols in the right area of the page
        for (final Row existingRow : rows) {
            // Copies the row height so the fill-up cells line up with the data row beside them.
            final Row.RowBuilder rowBuilder = Row.builder()
                    .height(existingRow.getHeight());
            for (int i = 0; i < colsNeeded; i++) {
                rowBuilder.add(fillUpCell(printSetup, TRB));
            }
            final Row row = rowBuilder.build();
            tableBuilder.addRow(row);
        }

        for (int i = 0; i < rowsNeeded; i++) {
            final Row row = fillUpRow(printSetup, colsNeeded, NO_SPAN, TRB);
            tableBuilder.addRow(row);
        }
        return tableBuilder.build();
    }

    /**
     * Builds one row covering the given number of columns: a first cell over colSpan of them, then
     * single cells for the rest. Six columns with colSpan 2 give 1 + 4 cells; when colSpan is not
     * below the column count, only the first cell is added.
     */
    @Nonnull
    protected static Row fillUpRow(
            @NonNull final PrintSetup printSetup, final int columns, final int colSpan,
            @NonNull final Iterable<EBorder> borders) {
        final Row.RowBuilder rowBuilder = Row.builder();
        rowBuilder.add(fillUpCell(printSetup, colSpan, borders));
        for (int i = colSpan; i < columns; i++) {
            rowBuilder.add(fillUpCell(printSetup, borders));
        }
        return rowBuilder.build();
    }

    /**
     * Draws the footer and the page numbers onto every page currently in the document. The page
     * total is read at call time, so call this after the last page is added, and only once,
     * because each call draws again.
     */
    protected static void writeMeta(@NonNull final PrintSetup printSetup, @NonNull final PDDocument document, @NonNull final Table footer) {
        writeFooter(document, footer);
        writePageNumber(printSetup, document);
    }

    /**
     * Numbers the pages from 1 and uses the current page count as the total. Each content stream
     * appends to the existing content with compression, and resetContext is set so graphics state
     * left by earlier drawing does not affect it.
     */
    protected static void writePageNumber(@NonNull final PrintSetup printSetup, @NonNull final PDDocument document) {
        // The AtomicInteger only serves as a mutable counter for getAndIncrement inside the loop.
        final AtomicInteger currentPage = new AtomicInteger(1);
        final int maxPages = document.getPages().getCount();
        for (final PDPage page : document.getPages()) {
            final PDRectangle mediaBox = page.getMediaBox();
            try (final PDPageContentStream contentStream = new PDPageContentStream(
                    document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                // getAndIncrement passes 1 for the first page and advances the counter for the
                // next one.
                final Table meta = pageSection(printSetup, mediaBox, currentPage.getAndIncrement(), maxPages);
                // startY is the top edge of the row, so adding metaHeight puts the bottom of the
                // row MARGIN_HEADER_TOP above the page's bottom edge.
                final float metaHeight = meta.getHeight();
                TableDrawer.builder()
                        .page(page)
                        .contentStream(contentStream)
                        .startX(MARGIN_LEFT_RIGHT)
                        .startY(MARGIN_HEADER_TOP + metaHeight)
                        .table(meta)
                        .build()
                        .draw();
            } catch (final Exception e) {
                // A failure on one page is printed to standard error and the loop continues; no
                // exception reaches the caller.
                e.printStackTrace();
            }
        }
    }

    /**
     * Stacks aggregation tables upward from aggregationBaseOffset and returns their total height.
     * The first table starts at the base plus the total height, and each next one is drawn below
     * it, so the last ends at the base: base 100 with heights 15 and 20 draws at 135 and 120 and
     * returns 35.
     */
    protected static float writeAggregation(
            @NonNull final PDPage page, @NonNull final PDPageContentStream contentStream, final float aggregationBaseOffset,
            @NonNull final Iterable<Table> aggregationTables) {
        // let rows draw from bottom to top
        final float aggregationsHeight = IterableHelper.stream(aggregationTables)
                .map(Table::getHeight)
                .reduce(0f, Float::sum);
        float baseYOffset = aggregationsHeight + aggregationBaseOffset;
        for (final Table aggregationTable : aggregationTables) {
            TableDrawer.builder()
                    .page(page)
                    .contentStream(contentStream)
                    .startX(MARGIN_LEFT_RIGHT)
                    .startY(baseYOffset)
                    .table(aggregationTable)
                    .build()
                    .draw();
            baseYOffset -= aggregationTable.getHeight();
        }
        return aggregationsHeight;
    }

    /**
     * Draws the same footer on every page, with its bottom edge MARGIN_FOOTER_BOTTOM above the
     * page's bottom; a failing page is printed and skipped, as in writePageNumber.
     */
    protected static void writeFooter(final @NonNull PDDocument document, @NonNull final Table footer) {
        for (final PDPage page : document.getPages()) {
            try (final PDPageContentStream contentStream = new PDPageContentStream(
                    document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                final float footerHeight = footer.getHeight();
                TableDrawer.builder()
                        .page(page)
                        .contentStream(contentStream)
                        .startX(MARGIN_LEFT_RIGHT)
                        .startY(MARGIN_FOOTER_BOTTOM + footerHeight)
                        .table(footer)
                        .build()
                        .draw();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each listed side to the normal width; unlisted sides are absent from the map and count
     * as 0 in the cell builders. A side listed twice makes ImmutableMap.Builder.build throw
     * IllegalArgumentException.
     */
    @Nonnull
    protected static Map<EBorder, Float> defaultBorder(@NonNull final Iterable<EBorder> borders) {
        final ImmutableMap.Builder<EBorder, Float> builder = ImmutableMap.builder();
        borders.forEach(item -> builder.put(item, NORMAL_BORDER_WIDTH));
        return builder.build();
    }

    /**
     * Gives every side a width: TB with 0.75 and 0 yields 0.75 for top and bottom and 0 for left
     * and right.
     */
    @Nonnull
    protected static Map<EBorder, Float> defaultBorder(
            @NonNull final Iterable<EBorder> borders, final float sizePresent, final float sizeNotPresent) {
        final ImmutableMap.Builder<EBorder, Float> builder = ImmutableMap.builder();
        for (final EBorder border : EBorder.values()) {
            if (Iterables.contains(borders, border)) {
                builder.put(border, sizePresent);
            } else {
                builder.put(border, sizeNotPresent);
            }
        }
        return builder.build();
    }

    /**
     * Converts the duration to hours with DurationHelper and formats them with BigDecimalHelper,
     * passing 2 as the extra argument; null gives an empty string.
     */
    @Nonnull
    protected static String formatDuration(@Nullable final Duration duration) {
        if (null != duration) {
            final BigDecimal hours = DurationHelper.hours(duration);
            return BigDecimalHelper.asString(hours, 2);
        }
        return "";
    }

    /**
     * Same hour conversion without the extra formatting argument; the duration must not be null.
     */
    @Nonnull
    protected static String durationAsHourString(@NonNull final Duration duration) {
        return BigDecimalHelper.asString(DurationHelper.hours(duration));
    }

    /**
     * Formats as HH:mm, so 9:05 becomes 09:05; null gives an empty string.
     */
    @Nonnull
    protected static String formatTime(@Nullable final LocalTime localTime) {
        if (null != localTime) {
            return HOUR_MINUTE_FORMATTER.format(localTime);
        }
        return "";
    }

    /**
     * Row color for an attendance report line, based on its day and day type.
     */
    @Nonnull
    protected static Color attendanceBGColor(@NonNull final AttendanceReportPrintStandard attendanceReportPrintStandard, @NonNull final Color rowColor) {
        final EDay day = attendanceReportPrintStandard.getDay();
        final EDayType dayType = attendanceReportPrintStandard.getDayType();
        return attendanceBGColor(rowColor, day, dayType);
    }

    @Nonnull
    protected static Color attendanceBGColor(
            @NonNull final BadWeatherReportPrintStandard printStandard, @NonNull final Color rowColor) {
        final EDay day = printStandard.getDay();
        final EDayType dayType = printStandard.getDayType();
        return attendanceBGColor(rowColor, day, dayType);
    }

    @Nonnull
    protected static Color attendanceBGColor(
            @NonNull final PayrollMonthAttendance payrollMonthAttendance, @NonNull final Color rowColor) {
        final EDay day = payrollMonthAttendance.getDay();
        final EDayType dayType = payrollMonthAttendance.getDayType();
        return attendanceBGColor(rowColor, day, dayType);
    }

    /**
     * A BANKING_HOLIDAY day type wins, then Saturday or Sunday, and otherwise the given row color
     * is used; a holiday on a weekday is shaded too.
     */
    @Nonnull
    private static Color attendanceBGColor(
            @NonNull final Color rowColor, @NonNull final EDay day, @NonNull final EDayType dayType) {
        final boolean highlightDay = HIGHLIGHT_DAY.contains(day);
        final boolean highlightDayType = HIGHLIGHT_DAY_TYPE.contains(dayType);
        return highlightDayType
                ? HIGHLIGHT_BG_COLOR_BANKING_HOLIDAY
                : highlightDay
                  ? HIGHLIGHT_BG_COLOR_WEEKEND
                  : rowColor;
    }

    /**
     * Adds work, vacation, sick, bad weather, bad weather sick, child sick leave and absence.
     * Missing entries count as zero, and other types in the map are ignored.
     */
    @Nonnull
    protected static Duration durationSum(@NonNull final Map<EAggregatedAttendanceDayType, Duration> durationsAggregated) {
        final Duration workingHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_WORK, Duration.ZERO);
        final Duration vacationHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_VACATION, Duration.ZERO);
        final Duration sickHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_SICK, Duration.ZERO);
        final Duration childSickHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_CHILD_SICK_LEAVE, Duration.ZERO);
        final Duration badWeatherHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER, Duration.ZERO);
        final Duration sickBadWeatherHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_BAD_WEATHER_SICK, Duration.ZERO);
        final Duration absentHours = durationsAggregated.getOrDefault(EAggregatedAttendanceDayType.AGG_ABSENT, Duration.ZERO);
        // negative absent time counts as zero, children sick leave time is added on top
        final Duration absentHoursEffective = absentHours.isNegative()
                ? Duration.ZERO
                : absentHours;
        // For example, work 8 h, absence -2 h and child sick 1 h: the absence becomes 0, so the
        // total is 8 + 0 + 1 = 9 h.
        final Duration absentHoursIncludingChild = absentHoursEffective.plus(childSickHours);

        return workingHours
                .plus(vacationHours)
                .plus(sickHours)
                .plus(badWeatherHours)
                .plus(sickBadWeatherHours)
                .plus(absentHoursIncludingChild);
    }

    /**
     * One-unit-high row with a single cell over colSpan columns that draws only its bottom border,
     * forming a horizontal line; colSpan should cover the table's column count.
     */
    @Nonnull
    protected Row hLineB(final int colSpan) {
        return Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .fontSize(1)
                .height(1f)
                .add(borderCell(B, 1, colSpan))
                .build();
    }

    /**
     * Segmented bottom line; see hLine.
     */
    @Nonnull
    protected Row hLineB(@NonNull final Iterable<Pair<Integer, Boolean>> lineConfig) {
        return hLine(lineConfig, B);
    }

    @Nonnull
    protected Row hLineTB(@NonNull final Iterable<Pair<Integer, Boolean>> lineConfig) {
        return hLine(lineConfig, TB);
    }

    /**
     * Builds a one-unit-high row from (colspan, enabled) pairs: enabled parts draw the given
     * borders, and the others are empty cells of font size 1. The pairs (2, true), (1, false), (3,
     * true) draw lines over columns 1-2 and 4-6, with a gap in column 3.
     */
    @Nonnull
    protected Row hLine(final Iterable<Pair<Integer, Boolean>> lineConfig, @NonNull final Iterable<EBorder> borders) {
        final Row.RowBuilder builder = Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .fontSize(1)
                .height(1f);
        for (final Pair<Integer, Boolean> border : lineConfig) {
            final Boolean enabled = border.getRight();
            final Integer colspan = border.getLeft();
            // Identity comparison with Boolean.TRUE; a null flag counts as disabled.
            if (Boolean.TRUE == enabled) {
                builder.add(borderCell(borders, 1, colspan));
            } else {
                builder.add(emptyCell(1, colspan));
            }
        }
        return builder.build();
    }

    /**
     * Line formed by the top border of one cell over colSpan columns.
     */
    @Nonnull
    protected Row hLineT(final int colSpan) {
        return Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .fontSize(1)
                .height(1f)
                .add(borderCell(T, 1, colSpan))
                .build();
    }

    /**
     * Draws both the top and the bottom border of a one-unit-high cell over colSpan columns.
     */
    @Nonnull
    protected Row hlineTB(final int colSpan) {
        return Row.builder()
                .backgroundColor(DETAIL_BG_COLOR_HEADER)
                .fontSize(1)
                .height(1f)
                .add(borderCell(TB, 1, colSpan))
                .build();
    }

    /**
     * Assigns tables to page indexes starting at 0 and returns them per page, in input order, with
     * the margin to leave after each. A table stays on the current page when more than
     * MIN_SPACE_LEFT remains after it. Otherwise it moves to a fresh page if the current one
     * already holds something, or it is split by splitVertically. The first page offers
     * maxDetailsHeightFirstPage, later pages maxDetailsHeightRest.
     */
    @Nonnull
    protected static Multimap<Integer, PrintPlanOutput> printPlan(
            @NonNull final Iterable<PrintPlanInput> printPlanInputs,
            final float maxDetailsHeightFirstPage, final float maxDetailsHeightRest) {
        // tables per page
        final Multimap<Integer, PrintPlanOutput> pagesBuilder = ArrayListMultimap.create();
        int currentPage = 0;
        float availableSizeOnPage = maxDetailsHeightFirstPage;
        for (final PrintPlanInput printPlanInput : printPlanInputs) {
            final Table table = printPlanInput.getTable();
            final int rowsToCopyOnSplit = printPlanInput.getRowsToCopyOnSplit();
            final float marginAfterTable = printPlanInput.getMarginAfterTable();
            final boolean forcePageBreak = printPlanInput.isForcePageBreak();
            final float height = table.getHeight();
            // Measured against the current page only.
            boolean enoughSpace = MIN_SPACE_LEFT < availableSizeOnPage - height;
            final boolean currentPageIsEmpty = pagesBuilder.get(currentPage).isEmpty();
            // if the current page is not empty and we would otherwise need to 'split' after start, then go to next page
            if (!currentPageIsEmpty && (!enoughSpace || forcePageBreak)) {
                // forcePageBreak has no effect on an empty page. enoughSpace is not measured again
                // after the page change, so a table that missed the old page takes the split path
                // below.
                currentPage += 1;
                availableSizeOnPage = maxDetailsHeightRest;
            }
            // if we have enough space left, continue on this page - otherwise split the table across the following pages
            if (enoughSpace) {
                // there is space left - print on this page
                pagesBuilder.put(currentPage, PrintPlanOutput.of(table, marginAfterTable));
                // Both the height and the trailing margin use up the page.
                availableSizeOnPage -= height;
                availableSizeOnPage -= marginAfterTable;
            } else {
                // split the table into parts fitting the pages
                final List<Table> tablesSplitted = splitVertically(
                        table, rowsToCopyOnSplit,
                        availableSizeOnPage,
                        maxDetailsHeightRest);
                // Each piece goes on its own page and currentPage advances past it; the space left
                // after the last piece is carried on to the next table.
                for (final Table currentTableFromSplit : tablesSplitted) {
                    pagesBuilder.put(currentPage, PrintPlanOutput.of(currentTableFromSplit, marginAfterTable));
                    currentPage++;
                    final float currentTableHeight = currentTableFromSplit.getHeight();
                    availableSizeOnPage = currentPage < 2 ? maxDetailsHeightFirstPage : maxDetailsHeightRest;
                    availableSizeOnPage -= currentTableHeight;
                    availableSizeOnPage -= marginAfterTable;
                }
                // With room left, the index steps back onto the last piece's page so the next
                // table can follow it; otherwise the next table starts a new page with full
                // height. Pieces on pages 2 and 3 leave currentPage at 4, which returns to 3 when
                // space remains.
                if (MIN_SPACE_LEFT < availableSizeOnPage) {
                    currentPage--;
                } else {
                    availableSizeOnPage = maxDetailsHeightRest;
                }
            }
        }
        // The immutable copy keeps the page keys and the table order.
        return ImmutableMultimap.copyOf(pagesBuilder);
    }

    /**
     * Five-column footer built from the setup's texts and width weights, scaled to footerMaxWidth.
     * All five weights must be set, since ImmutableList.of rejects null; an empty text still takes
     * its column.
     */
    @Nonnull
    protected Table legalCompanyFooter(@NonNull final PDRectangle mediaBox, @NonNull final PrintSetup printSetup) {
        final int footerFontSize = printSetup.getFooterFontSize();
        final PrintFonts printFonts = printSetup.getPrintFonts();

        final String footerColumn1 = StringUtils.trimToEmpty(printSetup.getFooterColumn1());
        final String footerColumn2 = StringUtils.trimToEmpty(printSetup.getFooterColumn2());
        final String footerColumn3 = StringUtils.trimToEmpty(printSetup.getFooterColumn3());
        final String footerColumn4 = StringUtils.trimToEmpty(printSetup.getFooterColumn4());
        final String footerColumn5 = StringUtils.trimToEmpty(printSetup.getFooterColumn5());
        final Float footerColumn1Width = printSetup.getFooterColumn1Width();
        final Float footerColumn2Width = printSetup.getFooterColumn2Width();
        final Float footerColumn3Width = printSetup.getFooterColumn3Width();
        final Float footerColumn4Width = printSetup.getFooterColumn4Width();
        final Float footerColumn5Width = printSetup.getFooterColumn5Width();

        final Table.TableBuilder footerBuilder = table(
                footerMaxWidth(mediaBox),
                ImmutableList.of(footerColumn1Width, footerColumn2Width, footerColumn3Width, footerColumn4Width, footerColumn5Width));
        footerBuilder.addRow(
                Row.builder()
                        .add(legalCompanyFooterCell(printFonts, footerFontSize, FOOTER_TEXT_COLOR, footerColumn1))
                        .add(legalCompanyFooterCell(printFonts, footerFontSize, FOOTER_TEXT_COLOR, footerColumn2))
                        .add(legalCompanyFooterCell(printFonts, footerFontSize, FOOTER_TEXT_COLOR, footerColumn3))
                        .add(legalCompanyFooterCell(printFonts, footerFontSize, FOOTER_TEXT_COLOR, footerColumn4))
                        .add(legalCompanyFooterCell(printFonts, footerFontSize, FOOTER_TEXT_COLOR, footerColumn5))
                        .build());
        return footerBuilder.build();
    }

    /**
     * Page width minus the wider footer margin on both sides.
     */
    protected static float footerMaxWidth(@NonNull final PDRectangle mediaBox) {
        return mediaBox.getWidth() - 2 * FOOTER_MARGIN_LEFT_RIGHT;
    }

    /**
     * Cell sides; defaultBorder with explicit sizes walks them in this order.
     */
    protected enum EBorder {
        TOP,
        LEFT,
        RIGHT,
        BOTTOM
    }

    /**
     * One table for printPlan to place, with its page-break rule. Lombok generates getters,
     * toString and the static factory of, which takes the fields in declaration order and
     * null-checks name and table.
     */
    @Getter
    @ToString
    @AllArgsConstructor(staticName = "of")
    protected static class PrintPlanInput {
        @NonNull
        private final String name;
        @NonNull
        private final Table table;
        /**
         * When true, printPlan starts a new page before this table unless the current page is
         * empty.
         */
        private final boolean forcePageBreak;
        /**
         * Number of leading rows repeated at the top of each piece when the table is split.
         */
        private final int rowsToCopyOnSplit;
        /**
         * Space subtracted from the page after the table, and after each of its pieces when it is
         * split.
         */
        private final float marginAfterTable;
    }

    /**
     * Result entry of printPlan: a table, or one piece of it, and the margin to leave after it;
     * the factory of null-checks the table.
     */
    @Getter
    @AllArgsConstructor(staticName = "of")
    protected static class PrintPlanOutput {
        @NonNull
        private Table table;
        private float marginAfterTable;
    }
}

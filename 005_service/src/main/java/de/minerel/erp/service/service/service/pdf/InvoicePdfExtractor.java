/*
 * Base class for the invoice extractors that PdfExtractor tries in turn. In canExtract a subclass
 * decides from the text and rows whether it recognises a document, and in extract it builds an
 * InvoicePdfExtraction from the same text and rows. The static helpers give subclasses shared ways
 * to read rows: the value after a row prefix, the rows that contain a substring, and six-digit or
 * three-digit number tokens found anywhere in a text. Each subclass passes its EPdfExtractType to
 * the constructor.
 */
package de.minerel.erp.service.service.service.pdf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.invoice.EPdfExtractType;
import de.minerel.erp.service.model.internal.invoice.InvoicePdfExtraction;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public abstract class InvoicePdfExtractor {


    /**
     * Set once through the constructor and read directly by subclasses.
     */
    protected final EPdfExtractType pdfExtractType;

    /**
     * canExtract also gets the loaded document, so a subclass can inspect more than the text,
     * while extract gets only the text and rows.
     */
    public abstract boolean canExtract(@NonNull final PDDocument document,
                                       @NonNull final String text,
                                       @NonNull final Iterable<String> rows);

    public abstract InvoicePdfExtraction extract(@NonNull final String text,
                                                 @NonNull final Iterable<String> rows);

    @Nonnull
    protected static String extract(@NonNull final Iterable<String> rows,
                                    @NonNull final String prefix) {

        // Returns the first non-blank remainder after a case-insensitive prefix match, or an empty
        // string if there is none. With rows "Invoice No:" and "Invoice No: 4711" and the prefix
        // "invoice no:", the first row leaves nothing and is skipped, so the result is "4711".
        return Streams.stream ( rows )
                .filter ( item -> StringUtils.startsWithIgnoreCase ( item, prefix ) )
                .map ( item -> StringUtils.removeStartIgnoreCase ( item, prefix ) )
                .map ( StringUtils::trimToEmpty )
                .filter ( StringUtils::isNotEmpty )
                .findFirst ()
                .orElse ( "" );
    }

    @Nonnull
    protected static Iterable<String> contains(@NonNull final Iterable<String> rows,
                                               @NonNull final String contains) {

        // Unlike extract, this substring test is case-sensitive; matching rows are trimmed, blank
        // ones are dropped, and all hits are returned in row order.
        return Streams.stream ( rows )
                .filter ( item -> StringUtils.contains ( item, contains ) )
                .map ( StringUtils::trimToEmpty )
                .filter ( StringUtils::isNotEmpty )
                .collect ( ImmutableList.toImmutableList () );
    }

    private static final CharMatcher MEASUREMENT_NUMBER_CM = CharMatcher.anyOf ( "0123456789" ).precomputed ();
    private static final String MEASUREMENT_SEPARATOR_CHAR = " ";
    private static final Splitter MEASUREMENT_NUMBER_SPLITTER = Splitter.on ( MEASUREMENT_SEPARATOR_CHAR )
                                                                        .trimResults ()
                                                                        .omitEmptyStrings ();
    private static final Predicate<String> VALID_MEASUREMENT_NUMBER = value -> null != value && value.matches ( "^\\d{6}$" );

    @VisibleForTesting
    protected static Iterable<String> measurementNumbers(@NonNull final String text) {

        // Every non-digit becomes a space, so any punctuation splits tokens; the splitter drops
        // the blanks, and the predicate keeps only tokens of exactly six digits. The text "Nr.
        // 123456/7890123" gives only "123456", because the seven-digit token fails the check.
        final String cleaned = MEASUREMENT_NUMBER_CM.negate ().replaceFrom ( text, MEASUREMENT_SEPARATOR_CHAR );

        return MEASUREMENT_NUMBER_SPLITTER.splitToList ( cleaned )
                                          .stream ()
                                          .filter ( VALID_MEASUREMENT_NUMBER )
                                          .collect ( ImmutableList.toImmutableList () );
    }

    private static final CharMatcher CC_NUMBER_CM = CharMatcher.anyOf ( "0123456789" ).precomputed ();
    private static final String CC_SEPARATOR_CHAR = " ";
    private static final Splitter CC_NUMBER_SPLITTER = Splitter.on ( CC_SEPARATOR_CHAR )
                                                               .trimResults ()
                                                               .omitEmptyStrings ();
    private static final Predicate<String> VALID_CC_NUMBER = value -> null != value && value.matches ( "^\\d{3}$" );

    @VisibleForTesting
    protected static Iterable<String> costCenters(@NonNull final String text) {

        // Works like measurementNumbers but keeps three-digit tokens: "KST 410-12" splits into
        // "410" and "12" and keeps "410", and duplicates are all kept.
        final String cleaned = CC_NUMBER_CM.negate ().replaceFrom ( text, CC_SEPARATOR_CHAR );

        return CC_NUMBER_SPLITTER.splitToList ( cleaned )
                                 .stream ()
                                 .filter ( VALID_CC_NUMBER )
                                 .collect ( ImmutableList.toImmutableList () );
    }

    protected InvoicePdfExtractor(final EPdfExtractType pdfExtractType) {
        this.pdfExtractType = pdfExtractType;
    }

}

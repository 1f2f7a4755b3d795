/*
 * Static helpers that build Lucene queries against the name of an IndexField: term, prefix,
 * phrase, wildcard, LongPoint range and LongRange contains queries. The combining helpers turn
 * each value into a SHOULD clause of a BooleanQuery, and setMinimumNumberShouldMatch decides how
 * many clauses must match: 1 means any value, and the number of values means all of them.
 * termsQuery and longsQuery return an empty Optional when there are no values, while the other
 * combiners build a query with no clauses. prettyPrint lays out a query's string form with a line
 * break and indentation at each opening bracket.
 */
package de.minerel.erp.service.service.mapper.search;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.search.EIndexEntryType;
import de.minerel.erp.service.model.search.EMeasurementIndexField;
import de.minerel.erp.service.model.search.IndexField;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.LongRange;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

@SuppressWarnings("unused")
public class InternalQueryHelper {

    @Nonnull
    public static TermQuery documentTypeQuery(
            @NonNull final EIndexEntryType entryType
    ) {
        // Matches on the enum constant's name in the _TYPE field.
        return termQuery(EMeasurementIndexField._TYPE, entryType.name());
    }

    @Nonnull
    public static PrefixQuery prefixQuery(
            @NonNull final IndexField field,
            @NonNull final String value
    ) {
        return new PrefixQuery(new Term(field.fieldName(), value));
    }

    @Nonnull
    public static BooleanQuery prefixQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values
    ) {
        final BooleanQuery.Builder booleanClauses = new BooleanQuery.Builder();

        // One matching prefix is enough. For example, values ab and cd give two SHOULD prefix
        // clauses, of which either may match.
        booleanClauses.setMinimumNumberShouldMatch(1);

        values.forEach(value ->
                booleanClauses.add(prefixQuery(field, value), BooleanClause.Occur.SHOULD)
        );

        return booleanClauses.build();
    }

    @Nonnull
    public static PhraseQuery phraseQuery(
            @NonNull final IndexField field,
            @NonNull final String value
    ) {
        // Splits on each whitespace character and omits empty strings, so repeated, leading or
        // trailing spaces produce no empty terms.
        final String[] split = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(value).toArray(new String[0]);
        // The terms are not analyzed, so they must equal the indexed tokens exactly and appear
        // next to each other in this order.
        return new PhraseQuery(field.fieldName(), split);
    }

    @Nonnull
    public static TermQuery termQuery(
            @NonNull final IndexField field,
            @NonNull final String value
    ) {
        // The value is used as a single raw term, with no analysis or lowercasing.
        return new TermQuery(new Term(field.fieldName(), value));
    }

    @Nonnull
    public static BooleanQuery allTermsWildCardQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values
    ) {
        // Iterables.size goes through values once to count them, and the clauses walk them again,
        // so values must be iterable more than once. Requiring every clause means that for ab and
        // cd the field must contain both *ab* and *cd*.
        return allTermsWildCardQuery(field, values, Iterables.size(values));
    }

    @Nonnull
    public static BooleanQuery allTermsWildCardQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values,
            final int minimumMustMatch
    ) {
        final BooleanQuery.Builder booleanClauses = new BooleanQuery.Builder();

        // This overload does not check for empty values, unlike termsQuery.
        booleanClauses.setMinimumNumberShouldMatch(minimumMustMatch);

        values.forEach(value ->
                booleanClauses.add(wildCardQuery(field, value), BooleanClause.Occur.SHOULD)
        );

        return booleanClauses.build();
    }

    @Nonnull
    public static Optional<Query> allTermsQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values
    ) {
        // Setting the minimum to the number of values makes every term required.
        return InternalQueryHelper.termsQuery(field, values, Iterables.size(values));
    }

    @Nonnull
    public static Optional<Query> termsQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values
    ) {
        return InternalQueryHelper.termsQuery(field, values, 1);
    }

    @Nonnull
    public static Optional<Query> termsQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<String> values,
            final int minimumMustMatch
    ) {
        // With no values, no query is built, so a caller can leave the clause out entirely.
        if (!Iterables.isEmpty(values)) {
            final BooleanQuery.Builder booleanClauses = new BooleanQuery.Builder();

            booleanClauses.setMinimumNumberShouldMatch(minimumMustMatch);

            values.forEach(value ->
                    booleanClauses.add(termQuery(field, value), BooleanClause.Occur.SHOULD)
            );

            return Optional.of(booleanClauses.build());
        }

        return Optional.empty();
    }

    @Nonnull
    public static Query wildCardQuery(
            @NonNull final IndexField field,
            @NonNull final String value
    ) {
        // The value is wrapped in * on both sides and not escaped, so any * or ? it contains also
        // acts as a wildcard.
        return new WildcardQuery(new Term(field.fieldName(), "*" + value + "*"));
    }

    @Nonnull
    public static Query numericRangeQuery(
            @NonNull final IndexField field,
            @NonNull final Long lowerValue,
            @NonNull final Long upperValue
    ) {
        // Both bounds are inclusive, and the field must be indexed as a LongPoint.
        return LongPoint.newRangeQuery(field.fieldName(), lowerValue, upperValue);
    }

    @Nonnull
    public static BooleanQuery numericRangesQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<Long> values
    ) {
        final BooleanQuery.Builder booleanClauses = new BooleanQuery.Builder();

        booleanClauses.setMinimumNumberShouldMatch(1);

        // Each value becomes the range [value, value], which is an exact point match; any one
        // value is enough.
        values.forEach(value ->
                booleanClauses.add(numericRangeQuery(field, value, value), BooleanClause.Occur.SHOULD)
        );

        return booleanClauses.build();
    }

    @Nonnull
    public static Query numericQuery(
            @NonNull final IndexField field,
            @NonNull final Long value
    ) {
        // The field must be indexed as a LongRange, unlike numericRangeQuery's LongPoint. A
        // one-dimensional range [value, value] matches documents whose stored range contains
        // value.
        final long[] tmp = new long[]{value};

        return LongRange.newContainsQuery(field.fieldName(), tmp, tmp);
    }

    @Nonnull
    public static Optional<Query> longsQuery(
            @NonNull final IndexField field,
            @NonNull final Iterable<Long> values
    ) {
        if (!Iterables.isEmpty(values)) {
            final BooleanQuery.Builder booleanClauses = new BooleanQuery.Builder();

            // Any single value is enough for a match.
            booleanClauses.setMinimumNumberShouldMatch(1);

            values.forEach(value ->
                    booleanClauses.add(numericQuery(field, value), BooleanClause.Occur.SHOULD)
            );

            return Optional.of(booleanClauses.build());
        }

        return Optional.empty();
    }

    @Nonnull
    public static String prettyPrint(
            @NonNull final Query query
    ) {
        final String notPretty = query.toString();

        // openBrackets tracks the nesting depth, and each '(' starts a new line indented two
        // spaces per level. For example, "+(a b) +c" becomes "+", then a line break, then "  (a b)
        // +c".
        int openBrackets = 0;

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < notPretty.length(); i++) {
            final char c = notPretty.charAt(i);

            if (c == '(') {
                openBrackets++;

                sb.append(System.lineSeparator());
                sb.append(StringUtils.repeat(' ', openBrackets * 2));
                sb.append(c);
            } else if (c == ')') {
                // A closing bracket only lowers the depth and adds no line break.
                openBrackets--;

                sb.append(c);
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}

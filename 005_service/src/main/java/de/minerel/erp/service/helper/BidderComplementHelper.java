/*
 * Splits text marked with {{id|type}} placeholders into BidderComplement entries, one per
 * placeholder. Each entry holds the id, a type matched case-insensitively, and the text up to the
 * next placeholder. bidderComplementPlaceHolder builds the same {{...}} marker that the parser
 * searches for.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.internal.quotation.BidderComplement;
import de.minerel.erp.service.model.internal.quotation.BidderComplement.EBidderComplementType;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class BidderComplementHelper {

    private static final String OPEN = "{{";
    private static final String CLOSE = "}}";
    private static final String SEPARATOR = "|";

    public static final String LINE_SEPARATOR = "\n";

    @Nonnull
    public static Iterable< BidderComplement > bidderComplements( @NonNull final String bidderComplement ) {

        final ImmutableList.Builder<BidderComplement> builder = ImmutableList.builder();
        // substringsBetween gives null when no {{...}} pair is found, so the result is empty. Text
        // before the first marker is never captured.
        final String[] bidderKeys = StringUtils.substringsBetween( bidderComplement, OPEN, CLOSE );

        if ( null != bidderKeys ) {

            for ( int i = 0 ; i < bidderKeys.length ; i++ ) {

                final String bidderKeyCurrent = bidderKeys[ i ];
                // A key with no | uses the whole key as the id and leaves the type empty, which
                // maps to UNKNOWN.
                final String bidderKeyId = StringUtils.trimToEmpty( StringUtils.substringBefore( bidderKeyCurrent, SEPARATOR )  );
                final String bidderKeyType =  StringUtils.trimToEmpty( StringUtils.substringAfter( bidderKeyCurrent, SEPARATOR )  );
                final EBidderComplementType bidderComplementType = type( bidderKeyType );

                if ( i < ( bidderKeys.length - 1 ) ) {
                    final String bidderKeyNext = bidderKeys[ 1 + i ];
                    // Takes the text between this marker and the next, trims it and appends a
                    // newline. For example, "{{7|bidder}} a {{8|OWNER}} b" gives id 7, BIDDER,
                    // "a\n" here.
                    final String content = StringUtils.trimToEmpty( StringUtils.substringBetween( bidderComplement, OPEN + bidderKeyCurrent + CLOSE, OPEN + bidderKeyNext + CLOSE ) ) + LINE_SEPARATOR;
                    builder.add( BidderComplement.of( bidderKeyId, bidderComplementType, content ) );
                } else {
                    // The last entry takes everything after the final occurrence of its marker,
                    // trimmed, without the added newline. In the example above this is id 8,
                    // OWNER, "b".
                    final String content = StringUtils.trimToEmpty( StringUtils.substringAfterLast( bidderComplement, OPEN + bidderKeyCurrent + CLOSE ) );
                    builder.add( BidderComplement.of( bidderKeyId, bidderComplementType, content ) );
                }

            }

        }

        return builder.build();
    }

    @Nonnull
    private static BidderComplement.EBidderComplementType type( @NonNull final String bidderKeyType ) {

        if ( StringUtils.equalsIgnoreCase( bidderKeyType, EBidderComplementType.BIDDER.name() ) ) {
            return EBidderComplementType.BIDDER;
        } else if ( StringUtils.equalsIgnoreCase( bidderKeyType, EBidderComplementType.OWNER.name() ) ) {
            return EBidderComplementType.OWNER;
        } else {
            // Anything other than bidder or owner, including an empty type, becomes UNKNOWN
            // instead of failing.
            return EBidderComplementType.UNKNOWN;
        }

    }

    @Nonnull
    public static String bidderComplementPlaceHolder( @NonNull final String input ) {
        return OPEN + input + CLOSE;
    }

}

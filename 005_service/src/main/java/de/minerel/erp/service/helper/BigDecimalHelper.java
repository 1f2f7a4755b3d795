/*
 * Formats BigDecimal values in German notation, with dot grouping and comma decimals, and parses
 * such text back. It also offers zero checks and null-tolerant rescaling. The asString overloads
 * all end in the two-argument form, which clones the shared pattern before setting fraction
 * digits.
 */
package de.minerel.erp.service.helper;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigDecimalHelper {

    private static final Logger log = LogManager.getLogger( BigDecimalHelper.class );

    /**
     * DecimalFormat is not thread-safe, so asString sets its fraction digits on a per-call copy
     * rather than on this shared instance.
     */
    private static final DecimalFormat NUMBER_FORMAT;

    static {

        // The pattern groups thousands and keeps at least one integer digit. With German symbols,
        // 1234.5 at two digits prints as "1.234,50".
        final DecimalFormat numberFormat = new DecimalFormat("#,##0.000" );
        numberFormat.setDecimalFormatSymbols( new DecimalFormatSymbols( Locale.GERMAN ) );

        NUMBER_FORMAT = numberFormat;

    }

    @Nonnull
    public static String asString( @NonNull BigDecimal bigDecimal ) {

        final int scale = bigDecimal.scale();
        // Scales 2 and 3 are kept and any other scale falls back to 2. So 1.5 (scale 1) prints
        // "1,50" and 1.2345 (scale 4) rounds to "1,23".
        final int safeScale = (scale >= 2 && scale <= 3) ? scale : 2;

        return asString( bigDecimal, safeScale );

    }

    @Nonnull
    public static String asString( @NonNull BigDecimal bigDecimal, int factionDigits ) {

        // Rounded HALF_UP first, so the output does not depend on DecimalFormat's default
        // HALF_EVEN rounding.
        final BigDecimal valueWithScale = bigDecimal.setScale( factionDigits, RoundingMode.HALF_UP );
        final DecimalFormat numberFormat = (DecimalFormat) NUMBER_FORMAT.clone();
        numberFormat.setMinimumFractionDigits( factionDigits );
        numberFormat.setMaximumFractionDigits( factionDigits );

        return numberFormat.format( valueWithScale );

    }

    @Nonnull
    public static String asString( @Nullable final BigDecimal bigDecimal, @NonNull final String fallback, final boolean printZero ) {

        // Null always gives the fallback. A zero value also gives the fallback unless printZero is
        // set, and compareTo makes 0.00 count as zero.
        if ( ( null != bigDecimal ) && ( 0 != bigDecimal.compareTo( BigDecimal.ZERO ) || printZero ) ) {
            return BigDecimalHelper.asString( bigDecimal );
        }

        return fallback;

    }

    public static boolean anyZero(@NonNull final BigDecimal... values ) {

        for ( final BigDecimal value : values ) {
            // compareTo treats 0, 0.0 and 0.00 all as zero, which equals alone would not because
            // it also compares scale.
            if ( ( value.equals( BigDecimal.ZERO ) ) || ( 0 == value.compareTo( BigDecimal.ZERO ) ) ) {
                return true;
            }
        }

        return false;

    }

    public static boolean allZero(@NonNull final Iterable<BigDecimal> values ) {

        for ( final BigDecimal value : values ) {
            // Returns false at the first value that is non-zero under compareTo. An empty iterable
            // gives true.
            if (  ( ! value.equals( BigDecimal.ZERO ) ) && ( 0 != value.compareTo( BigDecimal.ZERO ) ) ) {
                return false;
            }
        }

        return true;

    }

    @Nullable
    public static BigDecimal nullSafeScale( @Nullable final BigDecimal value, int scale ) {
        // Rounds HALF_UP to the requested scale, and null passes through unchanged.
        return ( null != value )
                ? value.setScale( scale, RoundingMode.HALF_UP )
                : null;
    }

    @Nonnull
    @VisibleForTesting
    public static BigDecimal parseGermanCurrency( @NonNull final String valueAsString ) {

        try {

            // DecimalFormat.parse returns a Long for whole values and a Double otherwise. So
            // "1.234,56" becomes 1234.56 by way of a double.
            final Number number = NUMBER_FORMAT.parse( valueAsString );

            if ( number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte ) {
                return BigDecimal.valueOf( number.longValue() );
            } else {
                return BigDecimal.valueOf( number.doubleValue() );
            }

        } catch ( ParseException e ) {
            // Unparseable text gives zero instead of an exception, so callers cannot tell it apart
            // from "0".
            return BigDecimal.ZERO;
        }

    }

}

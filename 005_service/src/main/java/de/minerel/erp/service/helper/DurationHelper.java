/*
 * Converts Durations to "h:mm" text, and converts between Durations and decimal hours held as
 * BigDecimal.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;

import jakarta.persistence.Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Converter
public class DurationHelper {

    @Nonnull
    public static String asTimeWithoutSeconds( @Nullable final Duration duration, final boolean nullsAsZero ) {
        // Null gives empty text unless nullsAsZero is set, in which case it prints "0:00".
        return ( ( null == duration && ! nullsAsZero ) ? StringUtils.EMPTY : DurationHelper.asTimeWithoutSeconds( MoreObjects.firstNonNull( duration, Duration.ZERO ) ) );
    }

    @Nonnull
    public static String asTimeWithoutSeconds( @NonNull final Duration duration ) {

        final long totalSeconds = duration.getSeconds();
        // Seconds are truncated rather than rounded, and hours do not wrap at 24, so 90061 seconds
        // give "25:01".
        final long hours   = ( totalSeconds / 3600 );
        final long minutes = ( ( totalSeconds % 3600 ) / 60 );

        return String.format( "%d:%02d", hours, minutes );

    }

    @Nullable
    public static Duration zeroToNull( @Nullable final Duration duration ) {
        return ( ( null == duration || Duration.ZERO == duration ) ? null : duration );
    }

    @Nonnull
    public static BigDecimal hours( @NonNull final Duration duration ) {

        // Only whole minutes count, divided by 60 to two places with HALF_UP. 90 minutes give 1.50
        // and 100 minutes give 1.67.
        final BigDecimal minutes = BigDecimal.valueOf( duration.toMinutes() ).setScale( 2, RoundingMode.HALF_UP );
        return minutes.divide( BigDecimal.valueOf( 60 ), 2, RoundingMode.HALF_UP );

    }

    @Nonnull
    public static Duration hours( @NonNull final BigDecimal value ) {

        final BigDecimal multiply = value.multiply( BigDecimal.valueOf( 60 ) );
        // longValue truncates fractional minutes, so 1.25 hours give 75 minutes and 0.01 hours
        // (0.6 minutes) give zero.
        return Duration.ofMinutes( multiply.longValue() );

    }

}

/*
 * Shared date bounds, a space splitter and static helpers that wrap database functions as typed
 * Criteria expressions.
 */
package de.minerel.erp.service.repository;

import com.google.common.base.Splitter;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;

import java.time.LocalDate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.hibernate.query.sqm.TemporalUnit;
import org.hibernate.query.sqm.internal.SqmCriteriaNodeBuilder;

public interface BaseRepository {

    static final LocalDate MIN_DATE         = LocalDate.of(1900, 01, 01);
    static final LocalDate MAX_DATE         = LocalDate.of(2100, 01, 01);

    /**
     * Behaves like the splitter in AddressRepository: it splits on single spaces only and drops
     * empty pieces.
     */
    static final Splitter SEARCH_SPLITTER = Splitter.on(' ').omitEmptyStrings();

    @Nonnull
    static Expression<LocalDate> truncToMonth(@NonNull final CriteriaBuilder builder,
                                              @NonNull final Path<LocalDate> datePath) {
        // The cast requires the CriteriaBuilder to be Hibernate's SqmCriteriaNodeBuilder; any
        // other implementation throws ClassCastException. Truncating to the month gives the first
        // day of that date's month.
        return ((SqmCriteriaNodeBuilder) builder).truncate(datePath, TemporalUnit.MONTH);
    }

    @Nonnull
    static Expression<String> replace(@NonNull final CriteriaBuilder builder,
                                      @NonNull final Path<String> path,
                                      @NonNull String first,
                                      @NonNull String second) {
        // Calls the database REPLACE function, which substitutes every occurrence of first with
        // second in the column value; both strings are passed as literals.
        return builder.function("REPLACE", String.class, new Expression[]{path, builder.literal(first), builder.literal(second)});
    }

    @Nonnull
    static Expression<String> upper(@NonNull final CriteriaBuilder builder,
                                    @NonNull final Path<String> stringPath) {
        return builder.function("UPPER", String.class, new Expression[]{stringPath});
    }

    @Nonnull
    static Expression<String> lower(@NonNull final CriteriaBuilder builder,
                                    @NonNull final Path<String> stringPath) {
        return builder.function("LOWER", String.class, new Expression[]{stringPath});
    }

}

package de.minerel.erp.service.service.service.csv;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.csv.ECsvExportType;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Export service
 */
public abstract class MeasurementCsvExportWriter {

    /**
     * Joiner for rows
     */
    private static final Joiner ROW_JOINER = Joiner.on(System.lineSeparator())
            .skipNulls();

    /**
     * SvExport Type
     *
     * @return ECsvExportType
     */
    public abstract ECsvExportType svExportType();

    /**
     * Function applied to each cell value
     *
     * @return Function
     */
    public abstract Function<String, String> colCharFn();


    /**
     * Joiner to join cells
     *
     * @return Joiner
     */
    public abstract Joiner colJoiner();


    /**
     * Prepares the export
     *
     * @param measurement Measurement
     * @return Stream of ordered iterables
     */
    @Nonnull
    public abstract Stream<Iterable<String>> prepare(@NonNull final Measurement measurement);


    /**
     * Generate CSV String
     *
     * @param measurement to write
     * @return CSV String
     */
    @Nonnull
    public String generate(@NonNull final Measurement measurement) {
        // Template method: the subclass supplies the rows, the cell transform and the column
        // joiner.
        final Stream<Iterable<String>> prepare = prepare(measurement);

        final Joiner colJoiner = this.colJoiner();
        final Function<String, String> stringStringFunction = this.colCharFn();

        final Iterable<String> rows = prepare
                .map((row) -> {

                    // The cell function runs before trimming, so a value quoted by the Telekom
                    // writer keeps its inner whitespace but loses outer whitespace only outside
                    // the quotes.
                    final Iterable<String> safeRow = Streams.stream(row)
                            .map(stringStringFunction)
                            .map(StringUtils::trimToEmpty)
                            .collect(ImmutableList.toImmutableList());

                    return colJoiner.join(safeRow);
                })
                .collect(Collectors.toList());

        // Rows are separated by the platform line separator, so output differs between Windows and
        // Unix hosts; there is no trailing newline.
        return ROW_JOINER.join(rows);
    }
}

/*
 * Dispatches CSV generation for a measurement to the writer bean registered for the requested
 * export type. Spring injects every MeasurementCsvExportWriter, the constructor indexes them once
 * by their svExportType, and generate looks up the requested type and delegates to that writer's
 * generate.
 */
package de.minerel.erp.service.service.service.csv;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.model.internal.csv.ECsvExportType;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CsvExportService {

    /**
     * CSV writers by export type
     */
    private final Map<ECsvExportType, MeasurementCsvExportWriter> measurementCsvExportWritersMap;

    /**
     * Constructor for Autowiring
     *
     * @param measurementCsvExportWriters Autowired Writers
     */
    @Autowired
    public CsvExportService(@NonNull final List<MeasurementCsvExportWriter> measurementCsvExportWriters) {
        // Guava's toImmutableMap rejects duplicate keys, so two writers reporting the same export
        // type make construction fail with IllegalArgumentException.
        this.measurementCsvExportWritersMap = measurementCsvExportWriters.stream()
                .collect(ImmutableMap.toImmutableMap(MeasurementCsvExportWriter::svExportType, (item) -> item));
    }

    /**
     * Generate CSV from measurement
     *
     * @param csvExportType Dispatcher
     * @param measurement   Measurement
     * @return CSV Document as String
     */
    @Nonnull
    public String generate(@NonNull final ECsvExportType csvExportType, @NonNull final Measurement measurement) {
        if (measurementCsvExportWritersMap.containsKey(csvExportType)) {
            MeasurementCsvExportWriter measurementCsvExportWriter = measurementCsvExportWritersMap.get(csvExportType);

            return measurementCsvExportWriter.generate(measurement);
        } else {
            // Reached when no injected writer declared this export type.
            throw new IllegalArgumentException("CSV Writer not found");
        }
    }

}

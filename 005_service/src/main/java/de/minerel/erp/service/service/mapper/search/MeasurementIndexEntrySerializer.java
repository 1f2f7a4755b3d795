/*
 * Converts measurement search index entries to and from JSON with the injected Jackson
 * ObjectMapper. A write failure is thrown to the caller, and a read failure is logged and reported
 * as an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.MeasurementIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MeasurementIndexEntrySerializer {

    private static final Logger log = LogManager.getLogger(MeasurementIndexEntrySerializer.class);

    private final ObjectMapper objectMapper;

    @VisibleForTesting
    @NonNull
    public String serialize(@NonNull final MeasurementIndexEntry item) throws JsonProcessingException {
        return this.objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<MeasurementIndexEntry> unSerialize(@NonNull final String json) {
        try {
            final MeasurementIndexEntry measurementIndexEntry = this.objectMapper.readValue(json, MeasurementIndexEntry.class);
            return Optional.of(measurementIndexEntry);
        } catch (JsonProcessingException e) {
            // Text that is empty, not valid JSON, or not bindable to the entry type lands here.
            // The log records the full input and only the exception message.
            log.error("Cannot Unserialize MeasurementIndexEntry from value: {}, Error: {}", json, e.getMessage());
        }
        return Optional.empty();
    }
}

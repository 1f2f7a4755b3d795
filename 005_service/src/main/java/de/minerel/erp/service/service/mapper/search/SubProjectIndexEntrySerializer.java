/*
 * Maps sub-project search index entries to JSON text and back using the injected Jackson
 * ObjectMapper. Writing errors are thrown to the caller, and reading errors are logged and
 * returned as an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.SubProjectIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SubProjectIndexEntrySerializer {

    private final static Logger log = LogManager.getLogger(SubProjectIndexEntrySerializer.class);

    private final ObjectMapper objectMapper;

    /**
     * A null item triggers Lombok's NullPointerException check before the mapper is called.
     */
    @VisibleForTesting
    @NonNull
    public String serialize(@NonNull final SubProjectIndexEntry item) throws JsonProcessingException {
        return this.objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<SubProjectIndexEntry> unSerialize(@NonNull final String json) {
        try {
            final SubProjectIndexEntry subProjectIndexEntry = this.objectMapper.readValue(json, SubProjectIndexEntry.class);
            return Optional.of(subProjectIndexEntry);
        } catch (JsonProcessingException e) {
            // Any parse or binding failure, including an empty string, comes here. The log shows
            // the complete input and the exception message only.
            log.error("Cannot Unserialize SubProjectIndexEntry from value: {}, Error: {}", json, e.getMessage());
        }
        return Optional.empty();
    }
}

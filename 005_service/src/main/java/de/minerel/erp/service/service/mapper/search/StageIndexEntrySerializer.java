/*
 * Turns stage search index entries into JSON and back with the injected Jackson ObjectMapper.
 * Serialization errors propagate, while parse errors are logged and give an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.StageIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StageIndexEntrySerializer {

    private static final Logger log = LogManager.getLogger(StageIndexEntrySerializer.class);

    private final ObjectMapper objectMapper;

    @VisibleForTesting
    @NonNull
    public String serialize(@NonNull final StageIndexEntry item) throws JsonProcessingException {
        return this.objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<StageIndexEntry> unSerialize(@NonNull final String json) {
        try {
            final StageIndexEntry stageIndexEntry = this.objectMapper.readValue(json, StageIndexEntry.class);
            return Optional.of(stageIndexEntry);
        } catch (JsonProcessingException e) {
            // Reached for empty, malformed or unbindable input. The whole JSON text is logged
            // together with the exception message, but not the stack trace.
            log.error("Cannot Unserialize StageIndexEntry from value: {}, Error: {}", json, e.getMessage());
        }
        return Optional.empty();
    }
}

/*
 * Converts user search index entries to and from JSON through the injected Jackson ObjectMapper. A
 * failed write is thrown, and a failed read is logged and returned as an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.UserIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UserIndexEntrySerializer {

    private final static Logger log = LogManager.getLogger(UserIndexEntrySerializer.class);

    private final ObjectMapper objectMapper;

    @VisibleForTesting
    @NonNull
    public String serialize(@NonNull final UserIndexEntry item) throws JsonProcessingException {
        return this.objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<UserIndexEntry> unSerialize(@NonNull final String json) {
        try {
            final UserIndexEntry userIndexEntry = this.objectMapper.readValue(json, UserIndexEntry.class);
            return Optional.of(userIndexEntry);
        } catch (JsonProcessingException e) {
            // Empty, malformed or unbindable JSON lands here. The full input and the exception
            // message are logged, without the stack trace.
            log.error("Cannot Unserialize UserIndexEntry from value: {}, Error: {}", json, e.getMessage());
        }
        return Optional.empty();
    }
}

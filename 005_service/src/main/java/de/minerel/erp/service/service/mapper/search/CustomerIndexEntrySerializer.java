/*
 * Converts CustomerIndexEntry objects to and from JSON with the injected Jackson ObjectMapper.
 * Writing passes any JsonProcessingException on to the caller, while reading logs the failure and
 * returns an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.CustomerIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class CustomerIndexEntrySerializer {

    private final ObjectMapper objectMapper;

    @NonNull
    @VisibleForTesting
    public String serialize(
            @NonNull
            final CustomerIndexEntry item
    ) throws JsonProcessingException {
        // The checked JsonProcessingException is passed to the caller unchanged.
        return objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<CustomerIndexEntry> unSerialize(
            @NonNull
            final String json
    ) {
        try {
            // Only JsonProcessingException is caught; other runtime exceptions reach the caller.
            return Optional.of(objectMapper.readValue(json, CustomerIndexEntry.class));
        } catch (JsonProcessingException e) {
            // The whole input and the exception message are logged, without the stack trace.
            log.error("Cannot Unserialize CustomerIndexEntry from value: {}, Error: {}", json, e.getMessage());
            return Optional.empty();
        }
    }
}

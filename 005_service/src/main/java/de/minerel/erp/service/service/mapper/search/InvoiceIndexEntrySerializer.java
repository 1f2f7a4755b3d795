/*
 * Converts invoice search index entries to and from JSON through the injected Jackson
 * ObjectMapper. Writing passes mapper failures on to the caller, while reading logs them and
 * returns an empty Optional.
 */
package de.minerel.erp.service.service.mapper.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.search.InvoiceIndexEntry;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InvoiceIndexEntrySerializer {

    private static final Logger log = LogManager.getLogger(InvoiceIndexEntrySerializer.class);

    private final ObjectMapper objectMapper;

    @VisibleForTesting
    @NonNull
    public String serialize(@NonNull final InvoiceIndexEntry item) throws JsonProcessingException {
        return this.objectMapper.writeValueAsString(item);
    }

    @Nonnull
    public Optional<InvoiceIndexEntry> unSerialize(@NonNull final String json) {
        try {
            final InvoiceIndexEntry invoiceIndexEntry = this.objectMapper.readValue(json, InvoiceIndexEntry.class);
            return Optional.of(invoiceIndexEntry);
        } catch (JsonProcessingException e) {
            // Empty text, malformed JSON or JSON the mapper cannot bind to the entry type all end
            // here. The log keeps the whole input but only the exception message, without its
            // stack trace.
            log.error("Cannot Unserialize InvoiceIndexEntry from value: {}, Error: {}", json, e.getMessage());
        }
        return Optional.empty();
    }
}

/*
 * Stands in for the Jackson mapper factory of the shared library de.lanneria.common, which can't be had here.
 */
package de.lanneria.common.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.annotation.Nonnull;

public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    /**
     * Mapper with java.time and Optional support, dates as ISO text and unknown properties ignored.
     */
    @Nonnull
    public static ObjectMapper createDefaultObjectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}

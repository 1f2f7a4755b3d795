/*
 * Sets up Jackson so that LocalDateTime values are written as text shifted from one time zone to
 * another. The objectMapper bean registers LDTSerializer, built from the two injected zones, on a
 * mapper from ObjectMapperFactory. The serializer reads each value as wall-clock time in the
 * source zone, moves it to the same instant in the destination zone and prints it with
 * DATE_TIME_FORMAT. A separate customizer sets the java.util.Date format on Spring Boot's Jackson
 * builder.
 */
package de.minerel.erp.service.configuration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import de.lanneria.common.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SerializerConfig {

	private final ZoneId sourceZoneId;

	private final ZoneId destinationZoneId;

	@Autowired
	public SerializerConfig(@Qualifier("sourceZoneId") final ZoneId sourceZoneId, @Qualifier("destinationZoneId") final ZoneId destinationZoneId) {
		this.sourceZoneId = sourceZoneId;
		this.destinationZoneId = destinationZoneId;
	}

	@Bean
	public ObjectMapper objectMapper() {
		SimpleModule module = new SimpleModule();
		module.addSerializer(LocalDateTime.class, new LDTSerializer(sourceZoneId, destinationZoneId));
		return ObjectMapperFactory.createDefaultObjectMapper().registerModule(module);
	}

	/**
	 * Applies only to mappers made through Spring Boot's Jackson2ObjectMapperBuilder, not to the
	 * one objectMapper() returns, which comes straight from ObjectMapperFactory.
	 */
	@Bean
	public Jackson2ObjectMapperBuilderCustomizer customize() {
		return builder -> {
			builder.dateFormat(dateFormat());
		};
	}

	@Nonnull
	private static StdDateFormat dateFormat() {
		// With the colon option, StdDateFormat writes offsets as +01:00 rather than +0100.
		return new StdDateFormat().withColonInTimeZone(true);
	}

	/**
	 * Prints yyyy-MM-dd'T'HH:mm:ss with no fraction and no offset, and years of more than four
	 * digits get a leading plus sign. The optional seconds section is still always printed,
	 * because a LocalDateTime always has seconds, so 9:05 comes out as 09:05:00.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMAT = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
			.appendLiteral('-')
			.appendValue(ChronoField.MONTH_OF_YEAR, 2)
			.appendLiteral('-')
			.appendValue(ChronoField.DAY_OF_MONTH, 2)
			.appendLiteral('T')
			.appendValue(ChronoField.HOUR_OF_DAY, 2)
			.appendLiteral(':')
			.appendValue(ChronoField.MINUTE_OF_HOUR, 2)
			.optionalStart()
			.appendLiteral(':')
			.appendValue(ChronoField.SECOND_OF_MINUTE, 2)
			.toFormatter();

	public static class LDTSerializer extends StdSerializer<LocalDateTime> {

		private final ZoneId sourceZone;

		private final ZoneId destinationZone;

		public LDTSerializer(@NonNull final ZoneId sourceZone,
							 @NonNull final ZoneId destinationZone) {
			this(LocalDateTime.class, sourceZone, destinationZone);
		}

		public LDTSerializer(@NonNull final Class<LocalDateTime> t,
							 @NonNull final ZoneId sourceZone,
							 @NonNull final ZoneId destinationZone) {
			super(t);
			this.sourceZone = sourceZone;
			this.destinationZone = destinationZone;
		}

		@Override
		public void serialize(@Nullable final LocalDateTime value,
							  @NonNull final JsonGenerator jgen,
							  @NonNull final SerializerProvider provider) throws IOException {
			if(null != value) {
				// A local time in a daylight-saving gap of the source zone is pushed forward by
				// the gap, and one in an overlap takes the earlier offset. With source UTC and
				// destination +02:00, 10:30:15.5 becomes 12:30:15, since the formatter drops the
				// fraction.
				final ZonedDateTime sourceZonedDateTime = ZonedDateTime.of(value, sourceZone);
				final ZonedDateTime destinationZonedDateTime = sourceZonedDateTime.withZoneSameInstant(destinationZone);
				final LocalDateTime destinationDateTime = destinationZonedDateTime.toLocalDateTime();
				final String format = DATE_TIME_FORMAT.format(destinationDateTime);
				jgen.writeString(format);
			}else{
				jgen.writeNull();
			}
		}
	}
}

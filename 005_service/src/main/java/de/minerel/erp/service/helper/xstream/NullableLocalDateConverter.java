/*
 * XStream single-value converter between LocalDate and its ISO text, used when dates are read and
 * written.
 */
package de.minerel.erp.service.helper.xstream;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

/**
 * ISO date (yyyy-MM-dd) of a GAEB element; an empty element reads as null.
 */
public class NullableLocalDateConverter extends AbstractSingleValueConverter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") final Class type) {
        return LocalDate.class.equals(type);
    }

    @Override
    public Object fromString(final String str) {
        // Whitespace-only text is null too; any other text must be ISO yyyy-MM-dd, or
        // LocalDate.parse throws DateTimeParseException.
        final String trimmed = StringUtils.trimToNull(str);
        return null == trimmed ? null : LocalDate.parse(trimmed);
    }

    @Override
    public String toString(final Object obj) {
        return null == obj ? null : obj.toString();
    }
}

package de.minerel.erp.service.helper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * converts null to an empty string and trims; non-breaking spaces and tabs are written as plain spaces
 */
@Converter
public class NullStringConverter implements
        AttributeConverter<String, String>
{
    /**
     * Non-breaking spaces and tabs become plain spaces before trimming. Only the outer ones are
     * removed; inner ones stay as single spaces.
     */
    @Override
    public String convertToDatabaseColumn(@Nullable final String value)
    {
        return StringUtils.trimToEmpty(StringUtils.replaceChars(StringUtils.replaceChars(value, '\u00A0', ' '), '\t', ' '));
    }

    @Override
    public String convertToEntityAttribute(@Nullable final String value)
    {
        // On read only trimming happens; null becomes an empty string.
        return StringUtils.trimToEmpty(value);
    }
}

/*
 * JPA attribute converter that replaces a null integer with zero, both when writing to the column
 * and when reading it back, so neither side ends up with null.
 */
package de.minerel.erp.service.helper;

import com.google.common.base.MoreObjects;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import javax.annotation.Nullable;

@Converter
public class NullIntegerConverter implements
        AttributeConverter<Integer, Integer>
{
    @Override
    public Integer convertToDatabaseColumn(@Nullable final Integer value)
    {
        // Non-null values, including zero and negatives, pass through unchanged.
        return MoreObjects.firstNonNull(value, 0);
    }

    @Override
    public Integer convertToEntityAttribute(@Nullable final Integer value)
    {
        return MoreObjects.firstNonNull(value, 0);
    }
}

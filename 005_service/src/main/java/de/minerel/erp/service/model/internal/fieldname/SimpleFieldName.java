package de.minerel.erp.service.model.internal.fieldname;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Value object rendering a single field as its path, e.g. "rowVersion".
 */
@Value(staticConstructor = "of")
@NonFinal
@EqualsAndHashCode
@ToString
public class SimpleFieldName
        implements FieldName {
    private final EField field;

    @Override
    public String path() {
        // The path is the value string of the field, not the enum constant name.
        return this.field.getValue();
    }
}

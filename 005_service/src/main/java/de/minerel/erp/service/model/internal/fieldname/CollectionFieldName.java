/*
 * Refers to a field inside an indexed collection by pairing an EField with a position.
 */
package de.minerel.erp.service.model.internal.fieldname;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value(staticConstructor = "of")
@NonFinal
@EqualsAndHashCode
@ToString
public class CollectionFieldName
        implements FieldName {
    private final EField field;
    private final int    position;

    @Override
    public String path() {
        // For example, MEASUREMENT_POSITIONS at position 3 yields "measurementPositions[3]".
        return String.format("%s[%s]", this.field.getValue(), this.position);
    }
}

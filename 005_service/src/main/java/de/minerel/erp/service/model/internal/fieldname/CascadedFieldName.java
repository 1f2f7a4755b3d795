/*
 * Field name made of other field names, rendered as their paths joined with dots; entries may be
 * cascaded names themselves, so paths nest.
 */
package de.minerel.erp.service.model.internal.fieldname;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Value object joining nested field names with dots, e.g. "measurementPositions[2].positionFactor1".
 */
@Value(staticConstructor = "of")
@NonFinal
@EqualsAndHashCode
@ToString
public class CascadedFieldName
        implements FieldName {
    private static final Joiner PATH_JOINER = Joiner.on('.');

    private final ImmutableList<FieldName> fieldNames;

    @Override
    public String path() {
        // An empty list yields "", and Guava's Joiner throws NullPointerException if any entry's
        // path is null.
        return PATH_JOINER.join(this.fieldNames.stream().map(FieldName::path).iterator());
    }
}

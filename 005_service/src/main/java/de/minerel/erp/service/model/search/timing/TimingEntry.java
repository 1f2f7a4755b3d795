package de.minerel.erp.service.model.search.timing;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Generates a static factory of(category, timing, duration) and getters for the three final
 * fields.
 */
@Data(staticConstructor = "of")
@EqualsAndHashCode
@ToString
public class TimingEntry {

    private final ETimingCategory category;
    // time including previous
    private final long            timing;
    // time just for this operation, ergo calculated to the previous entry
    private final long            duration;

}

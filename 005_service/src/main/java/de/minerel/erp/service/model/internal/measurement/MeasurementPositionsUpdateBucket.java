/*
 * Mutable holder for one measurement's position update buckets, the quotation positions they may
 * use and the assigned user.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.QuotationPosition;
import de.minerel.erp.service.model.jpa.user.User;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The positions of one measurement update, with the quotation positions they may refer to.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class MeasurementPositionsUpdateBucket {

    private Measurement                               measurement;
    private Iterable<QuotationPosition>               quotationPositions;
    private User                                      assignedUser;
    /**
     * No field is null-checked, so an instance from the no-argument constructor has all four
     * fields null until they are set.
     */
    private Iterable<MeasurementPositionUpdateBucket> measurementPositionUpdateBuckets;

}

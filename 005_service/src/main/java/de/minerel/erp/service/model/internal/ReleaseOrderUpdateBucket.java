/*
 * Immutable carrier of the release order values resolved for one measurement; of builds it from
 * all nine fields in declaration order.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.internal.psx.PsxBucket;
import de.minerel.erp.service.model.jpa.measurement.EReleaseOrderOrigin;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.PssReleaseOrder;
import de.minerel.erp.service.model.jpa.measurement.ReleaseOrder;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The values resolved for the release order of one measurement, to be merged into the entity.
 */
@Value
@AllArgsConstructor(staticName = "of")
public class ReleaseOrderUpdateBucket {

    String              name;
    String              orderNumber;
    String              referenceId;
    Measurement         measurement;
    Quotation           stage;
    ReleaseOrder        releaseOrder;
    EReleaseOrderOrigin origin;
    /**
     * Only the PSS release order is marked nullable, but no field gets a null check, so of accepts
     * null for any of them.
     */
    @Nullable
    PssReleaseOrder     pssReleaseOrder;
    PsxBucket           psxBucket;

}

package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A measurement whose type and state block further measurements on its release order (query projection).
 */
@Data
@AllArgsConstructor
public class PsxRelevantMeasurementState {

    /**
     * The all-args constructor takes values in field order, so a query projection must pass them
     * in this order.
     */
    private Long              measurementId;

    private String            measurementNumber;

    private EMeasurementType  measurementType;

    private EMeasurementState measurementState;

    private String            releaseOrderReferenceId;
}

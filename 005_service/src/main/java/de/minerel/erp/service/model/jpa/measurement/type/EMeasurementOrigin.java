package de.minerel.erp.service.model.jpa.measurement.type;

import lombok.Getter;

/**
 * Where a measurement was created or last changed: migrated from the first version or written by
 * the current one.
 */
public enum EMeasurementOrigin {
    /**
     * Each value equals the constant name, so getValue() and name() give the same string.
     */
    UNKNOWN("UNKNOWN"),
    QUANTE_V1("QUANTE_V1"),
    QUANTE_V2("QUANTE_V2");

    @Getter
    private final String value;

    EMeasurementOrigin(final String value) {
        this.value = value;
    }
}

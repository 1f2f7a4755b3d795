package de.minerel.erp.service.model.jpa.quotation;

/**
 * Origin of a stage record: migrated from the first version of the application or created by the
 * current one.
 */
public enum EStageOrigin {
    /**
     * Same constants as EMeasurementOrigin, but without a value string.
     */
    UNKNOWN,
    QUANTE_V1,
    QUANTE_V2
}

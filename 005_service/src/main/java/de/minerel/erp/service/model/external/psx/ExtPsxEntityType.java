package de.minerel.erp.service.model.external.psx;

/**
 * Enumeration of PSX entity types.
 */
public enum ExtPsxEntityType {
    /**
     * Names one kind of PSX entity; constant order fixes ordinal values.
     */
    RELEASE_ORDER,
    CONSTRUCTION_SITE,
    TRAFFIC_REGULATION_ORDER
}

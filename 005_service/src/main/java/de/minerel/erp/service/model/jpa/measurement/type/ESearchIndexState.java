/*
 * Lists three search index states: unknown, not indexed, or indexed.
 */
package de.minerel.erp.service.model.jpa.measurement.type;

public enum ESearchIndexState {
    UNKNOWN,
    NOT_INDEXED,
    INDEXED
}

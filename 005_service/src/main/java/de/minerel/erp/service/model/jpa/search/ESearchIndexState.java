/*
 * Enumerates three named states: UNKNOWN, NOT_INDEXED and INDEXED.
 */
package de.minerel.erp.service.model.jpa.search;

public enum ESearchIndexState {

    UNKNOWN,
    NOT_INDEXED,
    INDEXED
}

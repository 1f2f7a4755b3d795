/*
 * Two-step processing state: an item is either unprocessed or processed.
 */
package de.minerel.erp.service.model.jpa.queue;

public enum EProcessingState {

    UNPROCESSED,
    PROCESSED;

}

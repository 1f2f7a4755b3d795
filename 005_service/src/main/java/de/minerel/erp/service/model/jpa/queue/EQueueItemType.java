/*
 * Kind of change a queue item records: creation, update or deletion.
 */
package de.minerel.erp.service.model.jpa.queue;

public enum EQueueItemType {

    CREATED,
    UPDATED,
    DELETED

}

package de.minerel.erp.service.model.internal.sharepoint;

/**
 * Sync state of a customer's SharePoint folder; stored by name.
 */
public enum ESharepointState {

    /**
     * Stored by name, so renaming a constant breaks existing rows.
     */
    UNKNOWN,
    NOT_SYNCED,
    SYNCED,
    SKIPPED
}

package de.minerel.erp.service.model.jpa;

/**
 * Whether the latest change of an entity has been announced to PSX.
 */
public enum EPsxNotifyState {
    /**
     * NOT_NOTIFIED means the latest change has still to be announced to PSX.
     */
    NOT_NOTIFIED,
    NOTIFIED
}

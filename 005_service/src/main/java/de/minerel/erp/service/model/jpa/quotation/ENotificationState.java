package de.minerel.erp.service.model.jpa.quotation;

/**
 * a state or status of a notification
 * <ul>
 *     <li>UNKNOWN - unknown state</li>
 *     <li>NOT_NOTIFIED - no notification has been made (yet)</li>
 *     <li>NOTIFIED - the user has been notified</li>
 * </ul>
 */
public enum ENotificationState
{
    /**
     * Notification still pending.
     */
    UNKNOWN,
    NOT_NOTIFIED,
    NOTIFIED
}

/*
 * Contract for handlers that receive a ChangeMessage subtype and report a boolean.
 */
package de.minerel.erp.service.service;

import de.minerel.erp.service.model.internal.eventbus.ChangeMessage;

import lombok.NonNull;

public interface EventListener<T extends ChangeMessage> {

    boolean subscribe(@NonNull final T changeMessage);

}

/*
 * Base for the typed change events: it keeps the changed entity, exposed through a generated
 * public getEntity, next to the source that ApplicationEvent holds.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.EntityBase;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

import org.springframework.context.ApplicationEvent;

@Getter(value = AccessLevel.PUBLIC)
public abstract class ChangeMessage<T extends EntityBase> extends ApplicationEvent {

    @NonNull
    private final T entity;

    protected ChangeMessage(@NonNull final Object source, @NonNull final T entity) {
        // ApplicationEvent itself refuses a null source and records the creation time.
        super(source);
        this.entity = entity;
    }

}

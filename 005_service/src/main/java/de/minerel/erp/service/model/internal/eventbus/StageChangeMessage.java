/*
 * Carries a changed Quotation as a Spring application event; callers must use of, since the
 * constructor is private, and neither argument may be null.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class StageChangeMessage extends ChangeMessage<Quotation> {

    private StageChangeMessage(@NonNull final Object source, @NonNull final Quotation entity) {
        super(source, entity);
    }

    @Nonnull
    public static StageChangeMessage of(@NonNull final Object source, @NonNull final Quotation entity) {

        return new StageChangeMessage(source, entity);
    }

}

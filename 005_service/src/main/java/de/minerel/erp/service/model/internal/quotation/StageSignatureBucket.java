package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.service.model.jpa.quotation.Quotation;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Pairs a quotation with the signing user, plus an optional operation ID.
 */
@SuppressWarnings("JavadocLinkAsPlainText")
public class StageSignatureBucket {

    /**
     * ID of the operation or null if the operation did something outside the database (e.g. PDF rendering), or
     * the worker database action is not completed yet (async)
     */
    @Nullable
    private Long id;

    @NonNull
    private Quotation quotation;

    @NonNull
    private User user;

    private StageSignatureBucket(@Nullable final Long id, @NonNull final Quotation quotation, @NonNull final User user) {
        this.id = id;
        this.quotation = quotation;
        this.user = user;
    }

    /**
     * A null quotation or user is rejected by the Lombok null checks, and a null id is allowed.
     */
    public static StageSignatureBucket of(@Nullable final Long id, @NonNull final Quotation quotation, @NonNull final User user) {
        return new StageSignatureBucket(id, quotation, user);
    }

    @Nullable
    public Long getId() {
        return this.id;
    }

    @NonNull
    public Quotation getQuotation() {
        return this.quotation;
    }

    @NonNull
    public User getUser() {
        return this.user;
    }
}

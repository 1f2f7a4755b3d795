package de.minerel.erp.service.model.internal.user;

/**
 * The user fields autocomplete filters, scores and sorts by.
 */
public interface AutoCompleteUser {

    /**
     * Boxed return types, so implementations may return null.
     */
    Long getId();

    String getFirstName();

    String getLastName();

    String getFullName();

    Integer getPersonalNumber();
}

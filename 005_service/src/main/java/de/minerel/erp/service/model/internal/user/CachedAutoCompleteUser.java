/*
 * Mutable Lombok @Data bean whose generated getters fulfil AutoCompleteUser; beyond the five
 * interface fields it carries the squad leader's id, personal number and full name.
 */
package de.minerel.erp.service.model.internal.user;

import lombok.Data;

/**
 * The reduced user kept in the autocomplete cache.
 */
@Data
public class CachedAutoCompleteUser implements AutoCompleteUser {

    private Long id;
    private String firstName;
    private String lastName;
    private String fullName;
    private Integer personalNumber;
    private Long squadLeaderUserId;
    private Integer squadLeaderPersonalNumber;
    private String squadLeaderFullName;
}

package de.minerel.erp.service.model.internal.print;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Name and contact details of a user as printed on a document.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class UserPrintInfo {

    private final String firstName;
    private final String lastName;
    /**
     * The full name is stored on its own, not built here from the first and last name.
     */
    private final String fullName;
    private final String authorityToSign;
    private final String phone;
    private final String cellular;
    private final String email;
}

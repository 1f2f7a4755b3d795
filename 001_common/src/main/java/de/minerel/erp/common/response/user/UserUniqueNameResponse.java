/*
 * Pairs a requested first and last name with a username, echoing the inputs alongside the result.
 * Every field is marked READ_ONLY, so the type appears only in response schemas. Outside the
 * class, the static of factory is the only way to create an instance, and setters allow later
 * changes. The Size and NotBlank constraints are declarative; nothing in this class enforces them.
 */
package de.minerel.erp.common.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

@SuppressWarnings("unused")
@Schema(description = "response of unique attribute check")
public class UserUniqueNameResponse {

    /**
     * Nullable, unlike the three string fields, which NotBlank requires to hold at least one
     * non-whitespace character.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "the requested Id of the current User")
    @Nullable
    private Long requestedId;

    /**
     * Size(max = 50) counts characters, so a 51-character first name fails validation; a null
     * passes Size but is caught by NotBlank.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "the requested firstname to be used for generation")
    @Size(max = 50)
    @NotBlank
    private String requestedFirstName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "the requested lastname to be used for generation")
    @Size(max = 50)
    @NotBlank
    private String requestedLastName;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "Username of the Employee")
    @Size(max = 50)
    @NotBlank
    private String username;

    private UserUniqueNameResponse() {
    }

    /**
     * Arguments are stored as given with no checks. First name comes before last name in both this
     * constructor and of, so swapping them at a call site silently produces a wrong response.
     */
    private UserUniqueNameResponse(@Nullable final Long requestedId,
                                   final String requestedFirstName,
                                   final String requestedLastName,
                                   final String username) {
        super();
        this.requestedId = requestedId;
        this.requestedFirstName = requestedFirstName;
        this.requestedLastName = requestedLastName;
        this.username = username;
    }

    public static UserUniqueNameResponse of(@Nullable final Long requestedId,
                                            final String requestedFirstName,
                                            final String requestedLastName,
                                            final String username) {
        return new UserUniqueNameResponse(requestedId, requestedFirstName, requestedLastName, username);
    }

    @Nullable
    public Long getRequestedId() {
        return this.requestedId;
    }

    public String getRequestedFirstName() {
        return this.requestedFirstName;
    }

    public String getRequestedLastName() {
        return this.requestedLastName;
    }

    public String getUsername() {
        return this.username;
    }

    public void setRequestedId(@Nullable final Long requestedId) {
        this.requestedId = requestedId;
    }

    public void setRequestedFirstName(final String requestedFirstName) {
        this.requestedFirstName = requestedFirstName;
    }

    public void setRequestedLastName(final String requestedLastName) {
        this.requestedLastName = requestedLastName;
    }

    public void setUsername(final String username) {
        this.username = username;
    }
}

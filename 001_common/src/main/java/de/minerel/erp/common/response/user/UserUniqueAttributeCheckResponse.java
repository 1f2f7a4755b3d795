/*
 * Carries the result of a uniqueness check for one user attribute value. The three requested
 * fields echo the question: which user, which attribute and which value. The other three fields
 * give the answer, and usedById and usedByFullName are meant to be filled only when available is
 * false. Instances come from the static of factory, which copies its six arguments into the
 * private constructor unchanged. The setters let any field be replaced afterwards.
 */
package de.minerel.erp.common.response.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import javax.annotation.Nullable;

@SuppressWarnings("unused")
@Schema(description = "response of unique attribute check")
public class UserUniqueAttributeCheckResponse {

    /**
     * Null when the checked user has no id yet. READ_WRITE puts the field in both the request and
     * the response schema, unlike the READ_ONLY result fields below.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "the Id of the current User, if already persisted")
    @Nullable
    private Long requestedId;

    /**
     * NotBlank rejects null, empty and whitespace-only values, but only when a Bean Validation
     * validator runs on the object; of performs no checks itself.
     */
    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "the attribute to validate")
    @NotBlank
    private String requestedAttribute;

    @Schema(accessMode = Schema.AccessMode.READ_WRITE,
            description = "the value of the attribute to validate for uniqueness")
    @NotBlank
    private String requestedValue;

    /**
     * Primitive, so it defaults to false when never set, and a response built through the
     * no-argument constructor therefore reads as not available.
     */
    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "true: if the value is unique, false otherwise (see also usedBy* attributes)")
    private boolean available;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "if value is non-unique, the id of the user using it")
    @Nullable
    private Long usedById;

    @Schema(accessMode = Schema.AccessMode.READ_ONLY,
            description = "if value is non-unique, the fullname of the user using it")
    @Nullable
    private String usedByFullName;

    /**
     * Leaves every field at its default (nulls and false); code outside the class must create
     * instances through of.
     */
    private UserUniqueAttributeCheckResponse() {
    }

    private UserUniqueAttributeCheckResponse(@Nullable final Long requestedId,
                                             final String requestedAttribute,
                                             final String requestedValue,
                                             final boolean available,
                                             @Nullable final Long usedById,
                                             @Nullable final String usedByFullName) {
        super();
        this.requestedId = requestedId;
        this.requestedAttribute = requestedAttribute;
        this.requestedValue = requestedValue;
        this.available = available;
        this.usedById = usedById;
        this.usedByFullName = usedByFullName;
    }

    /**
     * Arguments follow the field order. For example, of(null, "username", "abc", false, 7L, "A B")
     * describes a user not yet persisted whose requested value is already held by user 7.
     */
    public static UserUniqueAttributeCheckResponse of(@Nullable final Long requestedId,
                                                      final String requestedAttribute,
                                                      final String requestedValue,
                                                      final boolean available,
                                                      @Nullable final Long usedById,
                                                      @Nullable final String usedByFullName) {
        return new UserUniqueAttributeCheckResponse(
                requestedId,
                requestedAttribute,
                requestedValue,
                available,
                usedById,
                usedByFullName
        );
    }

    @Nullable
    public Long getRequestedId() {
        return this.requestedId;
    }

    public String getRequestedAttribute() {
        return this.requestedAttribute;
    }

    public String getRequestedValue() {
        return this.requestedValue;
    }

    public boolean isAvailable() {
        return this.available;
    }

    @Nullable
    public Long getUsedById() {
        return this.usedById;
    }

    @Nullable
    public String getUsedByFullName() {
        return this.usedByFullName;
    }

    public void setRequestedId(@Nullable final Long requestedId) {
        this.requestedId = requestedId;
    }

    public void setRequestedAttribute(final String requestedAttribute) {
        this.requestedAttribute = requestedAttribute;
    }

    public void setRequestedValue(final String requestedValue) {
        this.requestedValue = requestedValue;
    }

    public void setAvailable(final boolean available) {
        this.available = available;
    }

    public void setUsedById(@Nullable final Long usedById) {
        this.usedById = usedById;
    }

    public void setUsedByFullName(@Nullable final String usedByFullName) {
        this.usedByFullName = usedByFullName;
    }
}

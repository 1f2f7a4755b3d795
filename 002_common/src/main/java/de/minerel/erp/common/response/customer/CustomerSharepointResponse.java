/*
 * Carries a customer id together with that customer's Sharepoint sync state and browser URL. Both
 * constructors are private, so callers create instances only through the static factory, while
 * Lombok's @Data adds accessors, equals, hashCode and toString.
 */
package de.minerel.erp.common.response.customer;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Customer Sharepoint Response
 */
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CustomerSharepointResponse {

    /**
     * A primitive long, so it is never null and defaults to 0; unlike the two strings it has no
     * schema or validation annotations.
     */
    long customerId;

    /**
     * The Sharepoint Connection State
     *
     * @see CustomerSharepointResponse#sharepointState
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Sync State")
    @Size(min = 0, max = 50)
    @NotNull String sharepointState;

    /**
     * The Sharepoint Browser URL
     *
     * @see CustomerSharepointResponse#sharepointUrl
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, accessMode = Schema.AccessMode.READ_ONLY,
            description = "The Sharepoint Browser URL")
    @Size(min = 0, max = 500)
    @NotNull String sharepointUrl;

    public static CustomerSharepointResponse of(final long customerId, final String sharepointState,
                                                final String sharepointUrl) {
        return new CustomerSharepointResponse(customerId, sharepointState, sharepointUrl);
    }
}

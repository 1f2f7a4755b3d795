package de.minerel.erp.service.model.internal.authentication;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * The access and refresh token of one sign-in or refresh.
 */
@Getter
@ToString
@Builder(setterPrefix = "with")
public class JwtToken {

    /**
     * Neither part is null-checked here, unlike the three fields inside each part.
     */
    private final JwtTokenPart accessToken;

    private final JwtTokenPart refreshToken;

    /**
     * One signed token with the times it was issued and expires (UTC).
     */
    @Getter
    @ToString
    @AllArgsConstructor(staticName = "of")
    public static class JwtTokenPart {

        @NonNull
        private final LocalDateTime createdOn;

        /**
         * LocalDateTime carries no zone, so compare these times only with other UTC values.
         */
        @NonNull
        private final LocalDateTime validUntil;

        @NonNull
        private final String token;
    }
}

/*
 * Converts an internal JwtToken into the JWTTokenResponse returned to clients. For the access part
 * and the refresh part separately, it copies the token string and the creation and expiry times,
 * with both times passed through DateTimeHelper.truncate.
 */
package de.minerel.erp.service.service.mapper;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.response.user.JWTTokenResponse;
import de.minerel.erp.service.model.internal.authentication.JwtToken;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class JwtTokenMapper {

    @Nonnull
    public JWTTokenResponse map(@NonNull final JwtToken jwtToken) {

        final JWTTokenResponse jwtTokenResponse = new JWTTokenResponse();

        final JwtToken.JwtTokenPart accessToken = jwtToken.getAccessToken();
        if (null != accessToken) {
            jwtTokenResponse.setAccessTokenCreatedOn(DateTimeHelper.truncate(accessToken.getCreatedOn()));
            jwtTokenResponse.setAccessTokenValidUntil(DateTimeHelper.truncate(accessToken.getValidUntil()));
            jwtTokenResponse.setAccessToken(accessToken.getToken());
        }

        final JwtToken.JwtTokenPart refreshToken = jwtToken.getRefreshToken();
        if (null != refreshToken) {
            jwtTokenResponse.setRefreshTokenCreatedOn(DateTimeHelper.truncate(refreshToken.getCreatedOn()));
            jwtTokenResponse.setRefreshTokenValidUntil(DateTimeHelper.truncate(refreshToken.getValidUntil()));
            jwtTokenResponse.setRefreshToken(refreshToken.getToken());
        }

        // A new response is returned on every call, even when both parts are null and every field
        // stays at its default.
        return jwtTokenResponse;
    }
}

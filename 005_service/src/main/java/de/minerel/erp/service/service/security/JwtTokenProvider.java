/*
 * Issues and checks HS256-signed JWTs. signInToken builds an access token and a refresh token. The
 * access token's "auth" claim is a SHA-256 hash of the user's sorted authority names; the refresh
 * token's "auth" claim is a list holding the refresh authority. Incoming tokens are cut from an
 * "Authorization: Bearer" value on HTTP requests or websocket messages and verified with the
 * configured secret. On success the user is loaded by the token subject and placed into
 * SecurityContextHolder. Only tokens whose "auth" claim is a string pass authenticate, so a
 * refresh token cannot stand in for an access token.
 */
package de.minerel.erp.service.service.security;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import de.lanneria.common.helper.DateTimeHelper;
import de.minerel.erp.common.websocket.request.RequestMessage;
import de.minerel.erp.service.configuration.ApplicationConfig;
import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.model.internal.authentication.JwtToken;
import de.minerel.erp.service.model.jpa.user.Role;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenProvider {

    private final ApplicationConfig     applicationConfig;
    private final UserDetailsService    userDetailsService;

    /**
     * Joins the sorted authority names with "|" before hashing in claimAuth; changing the
     * separator changes every resulting hash.
     */
    public static final Joiner          AUTH_JOINER = Joiner.on( "|" );

    @Nonnull
    public JwtToken signInToken( @NonNull final String username, @NonNull final Iterable<Role> roles ) {

        final JwtToken.JwtTokenPart accessToken = this.createAccessToken( username, roles );
        final JwtToken.JwtTokenPart refreshToken = this.createRefreshToken( username );

        return JwtToken.builder()
                       .withAccessToken( accessToken )
                       .withRefreshToken( refreshToken )
                       .build();
    }

    /**
     * Only the access part is rebuilt. The given refresh part is passed through unchanged, so its
     * expiry is not extended, and it is not checked here.
     */
    @Nonnull
    public JwtToken refreshToken( @NonNull final JwtToken.JwtTokenPart refreshToken, @NonNull final String username, @NonNull final Iterable<Role> roles ) {

        final JwtToken.JwtTokenPart accessToken = this.createAccessToken( username, roles );

        return JwtToken.builder()
                       .withAccessToken( accessToken )
                       .withRefreshToken( refreshToken )
                       .build();
    }

    @Nonnull
    private JwtToken.JwtTokenPart createAccessToken( @NonNull final String username, @NonNull final Iterable<Role> roles ) {

        // The "auth" claim holds a digest rather than the role names, and its String type is what
        // authenticate looks for.
        final String hashCodeAsString = claimAuth( roles );

        final Claims claims = Jwts.claims().setSubject( username );
        claims.put( "auth", hashCodeAsString );

        final long accessTokenValidityInSeconds = this.applicationConfig.getAccessTokenValidityInSeconds();
        final String secretKey = this.applicationConfig.getSecretKey();

        final LocalDateTime now = DateTimeHelper.truncate( DateTimeHelper.now() );
        // validUntil is now plus the configured validity and goes through the same truncation.
        // With 900 seconds, a token issued at 10:00:00 expires at 10:15:00.
        final LocalDateTime validUntil = DateTimeHelper.truncate( now.plus( accessTokenValidityInSeconds, ChronoUnit.SECONDS ) );

        // The LocalDateTime values are read as UTC when converted to Date for the iat and exp
        // claims.
        final Date dateCreated = Date.from( now.toInstant( ZoneOffset.UTC ) );
        final Date dateValid = Date.from( validUntil.toInstant( ZoneOffset.UTC ) );

        final String accessToken = Jwts.builder()
                                       .setId( UUID.randomUUID().toString() )
                                       .setClaims( claims )
                                       .setIssuedAt( dateCreated )
                                       .setExpiration( dateValid )
                                       .signWith( SignatureAlgorithm.HS256, secretKey )
                                       .compact();

        // The returned part carries the same issue and expiry times as the signed token, so
        // callers need not parse it.
        return JwtToken.JwtTokenPart.of( now, validUntil, accessToken );
    }

    @Nonnull
    private JwtToken.JwtTokenPart createRefreshToken( @NonNull final String username ) {

        final Claims claims = Jwts.claims().setSubject( username );
        // This claim is a list, not a String, so authenticate rejects refresh tokens even though
        // their signature is valid.
        claims.put( "auth", ImmutableList.of( new SimpleGrantedAuthority( "ROLE_REFRESH_TOKEN" ) ) );

        final long refreshTokenValidityInSeconds = this.applicationConfig.getRefreshTokenValidityInSeconds();
        final String secretKey = this.applicationConfig.getSecretKey();

        final LocalDateTime now = DateTimeHelper.truncate( DateTimeHelper.now() );
        final LocalDateTime validUntil = DateTimeHelper.truncate( now.plus( refreshTokenValidityInSeconds, ChronoUnit.SECONDS ) );

        final Date dateCreated = Date.from( now.toInstant( ZoneOffset.UTC ) );
        final Date dateValid = Date.from( validUntil.toInstant( ZoneOffset.UTC ) );

        final String accessToken = Jwts.builder()
                                       .setId( UUID.randomUUID().toString() )
                                       .setClaims( claims )
                                       .setIssuedAt( dateCreated )
                                       .setExpiration( dateValid )
                                       .signWith( SignatureAlgorithm.HS256, secretKey )
                                       .compact();

        return JwtToken.JwtTokenPart.of( now, validUntil, accessToken );
    }

    @Nonnull
    public Authentication getAuthentication( @NonNull final String token ) {

        // The user and authorities are reloaded from UserDetailsService by the subject name; roles
        // are not taken from the token.
        UserDetails userDetails = this.userDetailsService.loadUserByUsername( getUsername( token ) );
        // An empty string is passed as credentials because the token has already been checked.
        return new UsernamePasswordAuthenticationToken( userDetails, "", userDetails.getAuthorities() );
    }

    @Nonnull
    public String getUsername( @NonNull final String token ) {

        return this.claims( token ).getSubject();
    }

    @Nonnull
    public Claims claims( @NonNull final String token ) {

        final String secretKey = this.applicationConfig.getSecretKey();
        // parseClaimsJws checks both the signature and the expiry and throws if either fails, so
        // claims come only from valid tokens.
        return Jwts.parser().setSigningKey( secretKey ).parseClaimsJws( token ).getBody();
    }

    @Nullable
    public String resolveToken( @NonNull final HttpServletRequest req ) {

        final String bearerToken = req.getHeader( "Authorization" );
        if ( bearerToken != null && bearerToken.startsWith( "Bearer " ) ) {
            // 7 is the length of "Bearer ", so "Bearer abc" yields "abc". The prefix match is
            // case-sensitive, and any other scheme yields null.
            return bearerToken.substring( 7 );
        }
        return null;
    }

    @Nullable
    public String resolveToken( @NonNull final RequestMessage message ) {

        final String bearerToken = message.getAuthorization();
        if ( bearerToken != null && bearerToken.startsWith( "Bearer " ) ) {
            return bearerToken.substring( 7 );
        }
        return null;
    }

    public boolean authenticate( @NonNull final RequestMessage requestMessage ) {

        final String token = this.resolveToken( requestMessage );
        return authenticate( token );
    }

    public boolean authenticate( @Nullable final String token ) {

        // The checks run in order: null, then signature and expiry, then the claim type. The token
        // is parsed once in validateToken, again here, and a third time in getAuthentication. An
        // invalid token makes validateToken throw, so control leaves before the context is
        // cleared.
        if ( token != null && this.validateToken( token ) && this.claims( token ).get( "auth" ) instanceof String ) {
            // set the user in the security context
            final Authentication auth = this.getAuthentication( token );
            SecurityContextHolder.getContext().setAuthentication( auth );

            return true;
        }

        // A missing token or one with a non-String "auth" claim clears the thread's context, so no
        // earlier authentication stays in place.
        SecurityContextHolder.clearContext();

        return false;
    }

    /**
     * Returns true or throws JwtTokenException; it never returns false. Parse failures and illegal
     * arguments are reported with one message.
     */
    public boolean validateToken( @NonNull final String token ) {

        final String secretKey = this.applicationConfig.getSecretKey();
        try {
            Jwts.parser().setSigningKey( secretKey ).parseClaimsJws( token );
            return true;
        }
        catch ( JwtException | IllegalArgumentException e ) {

            throw new JwtTokenException( "Expired or invalid JWT token" );
        }
    }

    @Nonnull
    private String claimAuth( @NonNull final Iterable<Role> roles ) {

        final Iterable<GrantedAuthority> grantedAuthorities = UserHelper.grantedAuthorities( roles );

        // Sorting makes the hash independent of role order, and blank names are dropped.
        // Duplicates are kept, so a repeated authority changes the hash. Example: "USER" and
        // "ADMIN" become "ADMIN|USER".
        final ImmutableList<String> strings = ImmutableList.sortedCopyOf( Streams.stream(
                grantedAuthorities ).map( GrantedAuthority::getAuthority ).filter( StringUtils::isNotBlank ).collect( Collectors.toList() ) );

        final String allPrivilegesString = JwtTokenProvider.AUTH_JOINER.join( strings );

        final HashCode hashCode = Hashing.sha256().hashString( allPrivilegesString, StandardCharsets.UTF_8 );

        // HashCode.toString gives lowercase hex, 64 characters for SHA-256.
        return hashCode.toString();
    }

    public JwtTokenProvider( final ApplicationConfig applicationConfig,
                             final UserDetailsService userDetailsService ) {

        this.applicationConfig = applicationConfig;
        this.userDetailsService = userDetailsService;
    }

}

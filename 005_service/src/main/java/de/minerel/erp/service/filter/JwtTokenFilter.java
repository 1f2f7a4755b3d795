/*
 * Servlet filter that, for requests accepted by the request matcher, reads a token through
 * JwtTokenProvider and either stores its authentication in the Spring Security context or clears
 * the context, then continues the filter chain. Requests the matcher rejects skip token handling
 * and pass straight on. A JwtTokenException raised while validating or reading the token ends the
 * request with a 401 carrying the exception message, and the chain is not continued.
 */
package de.minerel.erp.service.filter;

import de.minerel.erp.service.model.exception.request.JwtTokenException;
import de.minerel.erp.service.service.security.JwtTokenProvider;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Instances come from the static factory of(requestMatcher, jwtTokenProvider), and Lombok's null
 * checks reject a null for either field with a NullPointerException.
 */
@RequiredArgsConstructor( staticName = "of" )
public class JwtTokenFilter extends OncePerRequestFilter {

    @NonNull private final RequestMatcher requestMatcher;
    @NonNull
    private final JwtTokenProvider jwtTokenProvider;

    @Override
    protected void doFilterInternal(@Nullable final HttpServletRequest httpServletRequest,
                                    @Nullable final HttpServletResponse httpServletResponse,
                                    @Nullable final FilterChain filterChain) throws ServletException, IOException {

        // A non-matching request keeps whatever authentication the context already holds.
        if (this.requestMatcher.matches(httpServletRequest)) {

            final String token = this.jwtTokenProvider.resolveToken(httpServletRequest);

            try {

                // A missing or invalid token, or a refresh token (its "auth" claim is no string),
                // clears the context rather than rejecting the request,
                // so later filters decide whether anonymous access is allowed.
                if (token != null && this.jwtTokenProvider.validateToken(token) && this.jwtTokenProvider.claims(token).get("auth") instanceof String) {
                    final Authentication auth = this.jwtTokenProvider.getAuthentication(token);
                    // Stored on the thread-bound context so later filters and handlers see this
                    // principal for the rest of the request.
                    SecurityContextHolder.getContext().setAuthentication(auth);
                } else {
                    SecurityContextHolder.clearContext();
                }

            } catch (final JwtTokenException ex) {
                // Cleared so that no authentication set earlier in the request stays alongside the
                // error response.
                SecurityContextHolder.clearContext();
                httpServletResponse.sendError(
                        HttpStatus.UNAUTHORIZED.value(),
                        ex.getMessage());
                // Returning here skips filterChain.doFilter, so no later filter or controller runs
                // for this request.
                return;
            }

        }

        //run rest of filters
        filterChain.doFilter(httpServletRequest, httpServletResponse);
    }
}

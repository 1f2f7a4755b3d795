/*
 * Hooks into Spring's AbstractRequestLoggingFilter. The base class builds the message texts, and
 * this subclass decides whether to log and writes both messages to the class logger.
 */
package de.minerel.erp.service.filter;

import jakarta.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * Logs each request (method, URI with query string, client) before and after it is handled, at
 * debug level.
 */
public class AppQRequestLoggingFilter extends AbstractRequestLoggingFilter {

    private static final Logger log = LogManager.getLogger(AppQRequestLoggingFilter.class);

    public AppQRequestLoggingFilter() {
        super();
        // Adds the query string and the client details to each built message.
        this.setIncludeQueryString(true);
        this.setIncludeClientInfo(true);
    }

    @Override
    protected boolean shouldLog(@NonNull final HttpServletRequest request) {
        // Ties logging to the debug level, so with debug off the base class neither builds nor
        // passes on any message.
        return log.isDebugEnabled();
    }

    @Override
    protected void beforeRequest(@NonNull final HttpServletRequest request, @NonNull final String message) {
        log.debug(message);
    }

    @Override
    protected void afterRequest(@NonNull final HttpServletRequest request, @NonNull final String message) {
        log.debug(message);
    }
}

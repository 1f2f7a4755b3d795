/*
 * Base for the PSX client services: it holds the PsxClientService that subclasses send requests
 * through, and supplies the auth context and two string helpers.
 */
package de.minerel.erp.service.service.psx;

import com.google.common.base.Joiner;

import de.minerel.erp.service.model.external.psx.PsxAuthContext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

public abstract class PsxBaseClientService {

    /**
     * Joins with commas and skips null elements. An empty iterable gives an empty string, and
     * ["7", null, "9"] gives "7,9".
     */
    public static final Joiner REF_ID_JOINER = Joiner.on(",").skipNulls();
    @Getter
    protected final PsxClientService clientService;

    @Nonnull
    protected PsxAuthContext authContext() {
        return this.clientService.validateAndGet();
    }

    @Nonnull
    protected String encode(@NonNull final String text) {
        // Form-encodes as UTF-8, so a space becomes "+" and "a&b" becomes "a%26b".
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    protected PsxBaseClientService(final PsxClientService clientService) {
        this.clientService = clientService;
    }
}

/*
 * Stands in for the connection part of the SharePoint (Microsoft Graph) client library de.lanneria.sharepoint, which
 * can't be had here. Instead of signing in to Graph it resolves the local folder that holds the drives.
 */
package de.lanneria.sharepoint.service;

import de.lanneria.sharepoint.model.SharepointConfig;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class SharepointClientService {

    private static final String DEFAULT_ROOT = "data/sharepoint";

    @NonNull
    private final SharepointConfig config;

    /**
     * The folder named by the graph URI ("file:" prefix optional); an http(s) URI can't be served by this replacement.
     */
    @Nonnull
    public Path root() {
        final String graphUri = StringUtils.trimToEmpty(config.getGraphUri());
        if (graphUri.contains("://") && !graphUri.startsWith("file:")) {
            throw new IllegalStateException("sharepoint.graph.baseUri must name a local folder (file:<path>), not " + graphUri);
        }
        final String folder = StringUtils.removeStart(StringUtils.removeStart(graphUri, "file:"), "//");
        return Path.of(StringUtils.defaultIfBlank(folder, DEFAULT_ROOT)).toAbsolutePath().normalize();
    }
}

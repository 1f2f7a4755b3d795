/*
 * Stands in for the drive client of the SharePoint (Microsoft Graph) client library de.lanneria.sharepoint, which
 * can't be had here. The drive is a local folder: <root>/<driveId>/..., root as resolved by SharepointClientService.
 * Only the calls the service makes are here.
 */
package de.lanneria.sharepoint.service;

import com.google.common.collect.ImmutableList;

import de.lanneria.sharepoint.model.SharepointConfig;
import de.lanneria.sharepoint.response.SharepointDriveItemResponse;
import de.lanneria.sharepoint.response.SharepointSitesResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
@RequiredArgsConstructor
public class SharepointDriveClientService {

    @NonNull
    private final SharepointConfig config;

    @NonNull
    private final SharepointClientService clientService;

    /**
     * The folders directly below the root folder.
     */
    @Nonnull
    public SharepointSitesResponse sites() {
        final Path root = clientService.root();
        if (!Files.isDirectory(root)) {
            return SharepointSitesResponse.of(ImmutableList.of());
        }
        try (Stream<Path> children = Files.list(root)) {
            return SharepointSitesResponse.of(children.filter(Files::isDirectory)
                    .sorted()
                    .map(p -> SharepointSitesResponse.Site.of(root.relativize(p).toString(), p.getFileName().toString(), p.toUri().toString()))
                    .collect(ImmutableList.toImmutableList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the folder name below path (and any missing parent folder); an existing folder is kept.
     */
    @Nonnull
    public SharepointDriveItemResponse createFolder(@NonNull final String driveId, @NonNull final Iterable<String> path, @NonNull final String name) {
        final Path folder = resolve(driveId, ImmutableList.<String>builder().addAll(path).add(name).build());
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("Sharepoint folder ready: {}", folder);
        return item(folder);
    }

    /**
     * The existing item at path; fails when there is none.
     */
    @Nonnull
    public SharepointDriveItemResponse driveItemByPath(@NonNull final String driveId, @NonNull final Iterable<String> path) {
        final Path item = resolve(driveId, path);
        if (!Files.exists(item)) {
            throw new UncheckedIOException(new NoSuchFileException(item.toString()));
        }
        return item(item);
    }

    @Nonnull
    private Path resolve(final String driveId, final Iterable<String> path) {
        // A name may hold several folders ("a/b"), as a Graph path does; nothing may lead out of the root folder.
        Path result = clientService.root();
        for (final String name : ImmutableList.<String>builder().add(StringUtils.trimToEmpty(driveId)).addAll(path).build()) {
            for (final String segment : StringUtils.split(name, '/')) {
                if (StringUtils.isBlank(segment) || ".".equals(segment) || "..".equals(segment) || segment.contains("\\")) {
                    throw new IllegalArgumentException("Invalid folder name: '" + name + "'");
                }
                result = result.resolve(segment);
            }
        }
        return result;
    }

    @Nonnull
    private SharepointDriveItemResponse item(final Path path) {
        final String id = clientService.root().relativize(path).toString().replace('\\', '/');
        return SharepointDriveItemResponse.of(id, path.toUri().toString());
    }
}

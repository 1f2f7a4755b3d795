package de.minerel.erp.service.helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Reading of files shipped on the classpath.
 */
public final class FileHelper {

    /**
     * Opens a classpath resource (e.g. "/xls/Template.xlsx") relative to the given class; the caller
     * closes the stream.
     *
     * @throws FileNotFoundException if there is no such resource
     */
    @Nonnull
    public static InputStream fisFromResource(@NonNull final Class<?> clazz, @NonNull final String path) throws IOException {
        // A path starting with "/" resolves from the classpath root; otherwise it is relative to
        // the package of clazz.
        final InputStream inputStream = clazz.getResourceAsStream(path);
        // A missing resource gives null here; the exception keeps the return value non-null.
        if (null == inputStream) {
            throw new FileNotFoundException(String.format("Resource not found: %s", path));
        }
        return inputStream;
    }

    private FileHelper() {
    }
}

package de.minerel.erp.service.helper;

import de.minerel.erp.service.model.jpa.filestore.FileStore;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class FileStoreHelper {

  /**
   * Loads the bytes of a {@link FileStore}, returns an empty {@link Optional} in case the data
   * is not present.
   *
   * @param fileStore a {@link FileStore}
   * @return a non-empty {@link Optional} of a byte-array, if any data was present
   */
  @Nonnull
  public static Optional<byte[]> fetchBytes(@NonNull final FileStore fileStore) {
    // The returned Optional is empty for a null blob, a zero length or a null result from the
    // driver.
    final Blob blob = fileStore.getData();

    if (null != blob) {
      try {
        // The cast assumes the blob fits an int; JDBC blob positions start at 1, hence the offset
        // passed next.
        final int length = (int) blob.length();

        if (length > 0) {
          final byte[] data = blob.getBytes(1L, length);

          if (null != data) {
            return Optional.of(data);
          }
        }
      } catch (final SQLException e) {
        // SQLException is checked, so it is wrapped to let callers use this helper inside streams
        // and lambdas.
        throw new RuntimeException(e);
      }
    }

    return Optional.empty();
  }

}

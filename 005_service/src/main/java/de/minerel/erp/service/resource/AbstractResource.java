/*
 * Base class for REST resources that sends a named byte payload as an inline HTTP download, with
 * the file name reduced to a safe character set.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.CharMatcher;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractResource {

  /**
   * Letters, digits, dot and hyphen only; every other character is replaced one by one, so "Report
   * März 1.pdf" becomes "Report_M_rz_1.pdf".
   */
  final static CharMatcher ALLOWED_FILE_CHAR = CharMatcher
    .inRange('0', '9')
    .or(CharMatcher.inRange('a', 'z'))
    .or(CharMatcher.inRange('A', 'Z'))
    .or(CharMatcher.anyOf(".-"))
    .precomputed();

  protected static void writeToStream(
    final @NonNull HttpServletResponse response,
    final @NonNull Pair<String, byte[]> content,
    final @NonNull String contentType
  ) throws IOException {
    final ServletOutputStream outputStream = response.getOutputStream();

    String name = content.getLeft();
    byte[] contents = content.getRight();

    String cleanedFileName = ALLOWED_FILE_CHAR.negate().replaceFrom(name, "_");

    response.setContentType(contentType);
    response.setHeader(
      "Content-Disposition",
      String.format("inline; filename=%s", cleanedFileName)
    );
    // The length comes from the byte array, so the header matches exactly what is written below.
    response.setContentLength(contents.length);

    outputStream.write(contents);
    outputStream.flush();
    // Closing commits the response; nothing more can be written to it afterwards.
    outputStream.close();
  }
}

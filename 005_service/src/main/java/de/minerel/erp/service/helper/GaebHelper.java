/*
 * Converts GAEB text data into service values: a flag string becomes an alternative position type,
 * and a nested paragraph structure is flattened into a list of trimmed text pieces.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.external.gaeb.generic.Paragraph;
import de.minerel.erp.service.model.external.gaeb.generic.Span;
import de.minerel.erp.service.model.external.gaeb.generic.TextComplement;
import de.minerel.erp.service.model.jpa.shared.EAlternativePositionType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class GaebHelper {

  /**
   * Null or blank input counts as no alternative; "WithTotal" and "WithoutTotal" match
   * case-insensitively, and any other text gives UNKNOWN rather than failing.
   */
  @Nonnull
  public static EAlternativePositionType alternatePositionType(@Nullable final String value) {
    if (StringUtils.isBlank(value)) {
      return EAlternativePositionType.NO;
    }

    if (StringUtils.equalsIgnoreCase(value, "WithTotal")) {
      return EAlternativePositionType.YES__INCLUDE_IN_CALCULATION;
    }

    if (StringUtils.equalsIgnoreCase(value, "WithoutTotal")) {
      return EAlternativePositionType.YES__EXCLUDE_FROM_CALCULATION;
    }

    return EAlternativePositionType.UNKNOWN;
  }

  /**
   * Walks the structure depth-first, so the pieces keep document order. A paragraph with no
   * objects gives an empty list.
   */
  @Nonnull
  public static List<String> asString(@NonNull final Object object) {
    if (object instanceof Paragraph) {
      final Paragraph paragraph = (Paragraph) object;
      final List<Object> objects = paragraph.getObjects();

      return objects
          .stream()
          .flatMap(item -> asString(item).stream())
          .collect(ImmutableList.toImmutableList());
    } else if (object instanceof Span) {
      final Span span = (Span) object;
      // A span with null content gives one empty string, so each span still adds exactly one
      // entry.
      final String content = StringUtils.trimToEmpty(span.getContent());

      return ImmutableList.of(content);
    } else if (object instanceof TextComplement) {
      final TextComplement textComplement = (TextComplement) object;
      final String content = "TODO TextComplement";

      return ImmutableList.of(content);
    } else if (object instanceof String) {
      final String content = StringUtils.trimToEmpty((String) object);

      return ImmutableList.of(content);
    }

    System.out.println("object = " + object);
    throw new NotImplementedException("TODO");
  }

}
